/*
 * Turns a per-row contentType function into an index-based one by passing it the row found at that
 * index.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Badge

public class BadgesTabItemsContentType(
  private val contentType: Function1<List<Badge>, Any?>,
  private val items: List<List<Badge>>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items.get(index))
}
