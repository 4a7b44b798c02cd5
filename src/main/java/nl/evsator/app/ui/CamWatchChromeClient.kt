package nl.evsator.app.ui

import android.graphics.Bitmap
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

internal class CamWatchChromeClient : WebChromeClient() {
    // leeg 1x1-plaatje als standaard-videoposter
    override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    // sta alleen protected-media (DRM) toe, weiger de rest
    override fun onPermissionRequest(req: PermissionRequest) {
        // Only the protected-media resource is kept; every other requested resource is left out.
        val mine = req.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
        // A request that contains no protected-media resource is denied as a whole.
        if (mine.isEmpty()) req.deny() else req.grant(mine.toTypedArray())
    }
}
