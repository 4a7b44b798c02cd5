/*
 * Draws a blurred, cropped image that fills its container from an optional art string, and draws
 * nothing when that string is null.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class PlayerFallbackArt(private val art: String?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null art string emits no composable at all.
        art?.let {
            AsyncImage(
                model = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(14.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}
