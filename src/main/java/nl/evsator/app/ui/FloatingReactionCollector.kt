/*
 * Turns each emitted emoji string into a floating reaction with a new id and random horizontal
 * position, appended to the shared list.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import kotlin.random.Random

internal class FloatingReactionCollector(
  private val items: SnapshotStateList<FloatingReactionItem>,
  private val n: Ref.LongRef,
) : kotlinx.coroutines.flow.FlowCollector<String> {
  override suspend fun emit(value: String) {
    // While 30 items are showing, new emissions are dropped, not queued.
    if (items.size < 30) {
      // x falls in 0.05 up to 0.85; the shared counter is post-incremented, so the first id is its
      // current value.
      items.add(FloatingReactionItem(n.element++, value, 0.05f + Random.nextFloat() * 0.8f))
    }
  }
}
