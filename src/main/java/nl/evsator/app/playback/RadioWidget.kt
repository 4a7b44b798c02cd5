package nl.evsator.app.playback

import android.content.Context

/**
 * Afspeelstatus voor de widget: PlaybackService schrijft station, nummer en of er gespeeld wordt
 * in de prefs "radio_widget", die StationWidget bij het tekenen leest.
 */
object RadioWidget {
    fun save(ctx: Context, station: String?, song: String?, playing: Boolean) {
        ctx.getSharedPreferences("radio_widget", Context.MODE_PRIVATE).edit()
            .putString("station", station)
            .putString("song", song)
            .putBoolean("playing", playing)
            .apply()
        StationWidget.refresh(ctx)
    }
}
