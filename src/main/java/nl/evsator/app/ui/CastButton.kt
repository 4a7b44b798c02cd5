/*
 * Compose wrapper that shows a 48 dp Cast media-route button backed by an Android view.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

@Composable
fun CastButton(modifier: Modifier = Modifier) {
    // Any exception from the Cast setup is caught and ignored, so the button is still shown.
    AndroidView(
        factory = { ctx ->
            MediaRouteButton(ctx).also { btn ->
                runCatching { CastButtonFactory.setUpMediaRouteButton(ctx.applicationContext, btn) }
            }
        },
        modifier = modifier.size(48.dp),
    )
}
