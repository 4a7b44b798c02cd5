/*
 * Animates a reaction's progress value to 1 over 2.6 seconds at constant speed, then removes that
 * same reaction from the shared list.
 */
package nl.evsator.app.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun removeFloatingReaction(
  p: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  items: SnapshotStateList<FloatingReactionItem>,
  item: FloatingReactionItem,
) {
  p.animateTo(
    targetValue = 1f,
    animationSpec = tween(durationMillis = 2600, easing = LinearEasing),
  )
  // Reached only when animateTo returns normally; if the coroutine is cancelled mid-animation, the
  // item stays listed.
  items.remove(item)
}
