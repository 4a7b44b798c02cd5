/*
 * Maps a list index to whatever key returns for the row stored at that index.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Badge

public class BadgesTabItemsKey(
  private val key: Function1<List<Badge>, Any?>,
  private val items: List<List<Badge>>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key(items.get(index))
}
