/*
 * Draws one lazy list row, the indexed element inside a Card.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

private class ItemsContent20(private val items: List<Any?>) {
      @Composable
      fun LazyItemScope.invoke(index: Int) {
        // Throws if the element is null or not a JsonObject.
        val item = items[index] as JsonObject
        Card {
          AppStatsCard8Content(item)
        }
      }
    }
