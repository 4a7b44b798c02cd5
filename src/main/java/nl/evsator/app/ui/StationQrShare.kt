/*
 * Forwards to ShareCard's QR sharing, replacing a null name with an empty string.
 */
package nl.evsator.app.ui

import android.content.Context

internal suspend fun shareStationQr(context: Context, logo: String?, name: String?, url: String) {
    ShareCard.shareStationQr(context, logo, name.orEmpty(), url)
}
