package nl.evsator.app.ui

import android.content.Context

import nl.evsator.app.data.ManageData
import nl.evsator.app.data.Station

// Shares the station QR card, preferring the edited logo and the stream's own name.
internal class ShareStationQrAction(
    private val context: Context,
    private val data: ManageData,
    private val station: Station?,
    private val name: String,
    private val url: String,
) {
    suspend fun run() {
        // The logo from data.edit wins over the station's logo, and null passes through when both
        // are missing.
        val logoUrl = data.edit?.logoUrl ?: station?.logoUrl
        // Falls back to the passed name when there is no stream or it has no name.
        val naam = data.stream?.name ?: name
        ShareCard.shareStationQr(context, logoUrl, naam, url)
    }
}
