/*
 * Keeps home-screen widgets that each show one chosen station. Each widget's state lives in
 * SharedPreferences under keys "w<id>_sid|name|sub|online", with logo and backdrop images stored
 * as files named by widget id. configure and updateFromList write that state, and render builds
 * the RemoteViews from it alone, reading play status from the separate "radio_widget" prefs. The
 * prefs and files must be written before render runs, because render never touches the network.
 * onDeleted removes the keys and files of removed widgets.
 */
package nl.evsator.app.playback

import android.app.PendingIntent
import nl.evsator.app.data.StreamTopApi
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.widget.RemoteViews

import androidx.media3.session.MediaButtonReceiver

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

// Home-screen-widget voor één gekozen station. Per widget worden station-id,
// naam, sub en online-status in SharedPreferences bewaard; logo en achtergrond
// staan als bestanden in filesDir/widget.
class StationWidget : AppWidgetProvider() {

    /**
     * All state is kept in prefs and files, so these helpers need only a Context and no provider
     * instance.
     */
    companion object {
        /**
         * A sid of 0 (also the getInt default) means no station is chosen yet, and render treats
         * that as the unconfigured widget.
         */
        private const val PREFS = "station_widget"   // prefs: w<id>_sid|name|sub|online

        private fun prefs(c: Context) =
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * mkdirs runs on every call, so the widget directory exists before any write or read; the
         * file name depends only on the widget id.
         */
        private fun logoFile(c: Context, id: Int): File =
            File(File(c.filesDir, "widget").apply { mkdirs() }, "w$id.png")

        /** Achtergrondafbeelding per widget. */
        private fun bgFile(c: Context, id: Int): File =
            File(File(c.filesDir, "widget").apply { mkdirs() }, "w${id}_bg.jpg")

        /** Placeer-flow-entrypoint na een station-keuze. */
        suspend fun configure(context: Context, widgetId: Int, s: Station) {
            // apply writes to disk asynchronously but updates the in-memory prefs at once, so the
            // render call below already sees these values.
            prefs(context).edit()
                .putInt("w${widgetId}_sid", s.id)
                .putString("w${widgetId}_name", s.name)
                .putString("w${widgetId}_sub", s.nowPlaying)
                .putBoolean("w${widgetId}_online", s.isOnline)
                .apply()
            // Both image downloads are awaited before render, so the widget shows the new station
            // only after its images are loaded or have failed.
            saveLogo(context, widgetId, s.logoUrl)
            saveBackdrop(context, widgetId, s.id, s.logoUrl)
            render(context, AppWidgetManager.getInstance(context), widgetId)
        }

        private suspend fun saveLogo(context: Context, widgetId: Int, logoUrl: String?) {
            val out = logoFile(context, widgetId)
            // With no logo URL the old file is removed, so render falls back to the launcher icon.
            if (logoUrl.isNullOrBlank()) { out.delete(); return }
            try {
                val loader = Coil.imageLoader(context)
                val req = ImageRequest.Builder(context)
                    .data(logoUrl).size(160).allowHardware(false).build()
                // A failed request or a drawable that is not a BitmapDrawable gives null here, and
                // the early return keeps any earlier logo file.
                val bmp = ((loader.execute(req) as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
                    ?: return  // laden mislukte → oud bestand laten staan
                // PNG is lossless, so the quality value has no effect.
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (_: Throwable) {
                // laden of schrijven mislukte: negeren
            }
        }

        /**
         * Station-achtergrond: de station-banner van de server, of bij
         * ontbreken het logo. Center-crop op 900x500 met een donkere laag,
         * zwaarder over het logo dan over de banner.
         */
        suspend fun saveBackdrop(context: Context, widgetId: Int, stationId: Int, logoUrl: String?) {
            // Nothing is written until a source image has loaded, so a failed load keeps the
            // previous backdrop unless both sources fail.
            val out = bgFile(context, widgetId)
            // Station-banner van de server.
            val heroBmp = loadBackdrop(context, "${StreamTopApi.get(context).baseUrl}/assets/uploads/bg/station-$stationId.jpg")
            val src = heroBmp ?: loadBackdrop(context, logoUrl)
            // With neither banner nor logo the old backdrop is deleted, and render then hides the
            // background view.
            if (src == null) { out.delete(); return }
            try {
                // Example: an 800x800 logo gives s = max(900/800, 500/800) = 1.125, so dw = 800
                // and dh ≈ 444.4. With sx = 0 and sy ≈ 177.8, the source rect (0,177,800,622) is
                // stretched to the full 900x500.
                val w = 900; val h = 500
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmp)
                // center-crop vullen (object-fit: cover)
                val s = maxOf(w / src.width.toFloat(), h / src.height.toFloat())
                val dw = w / s; val dh = h / s
                val sx = (src.width - dw) / 2f; val sy = (src.height - dh) / 2f
                c.drawBitmap(src,
                    Rect(sx.toInt(), sy.toInt(), (sx + dw).toInt(), (sy + dh).toInt()),
                    Rect(0, 0, w, h),
                    Paint(Paint.FILTER_BITMAP_FLAG))
                // Donkere laag: lichter over de banner, zwaarder over het logo.
                c.drawColor(if (heroBmp != null) 0x8C080D18.toInt() else 0xB3080D18.toInt())
                // The canvas is fully covered, so JPEG without alpha loses nothing.
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            } catch (_: Throwable) {
                // tekenen of schrijven mislukte: negeren
            }
        }

        /** Afbeelding als bitmap voor het achtergrond-pad; null bij elke fout. */
        private suspend fun loadBackdrop(context: Context, url: String?): Bitmap? {
            // A null or blank URL never reaches Coil.
            if (url.isNullOrBlank()) return null
            return try {
                // allowHardware(false) gives a software bitmap, which a software Canvas needs in
                // order to draw it.
                val req = ImageRequest.Builder(context)
                    .data(url).size(800).allowHardware(false).build()
                ((Coil.imageLoader(context).execute(req) as? SuccessResult)
                    ?.drawable as? BitmapDrawable)?.bitmap
            } catch (_: Throwable) {
                null
            }
        }

        /** Na een station-lijst-refresh: ververs naam, sub en online-status per
         *  widget, en laad achtergronden voor widgets die er nog geen hebben. */
        fun updateFromList(context: Context, stations: List<Station>) {
            // Only widgets of this provider are touched. A widget whose stored sid is 0 or missing
            // from the list keeps its old text.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, StationWidget::class.java))
            if (ids.isEmpty()) return
            // If the list has duplicate ids, the last station with that id wins.
            val byId = stations.associateBy { it.id }
            val edit = prefs(context).edit()
            ids.forEach { id ->
                val s = byId[prefs(context).getInt("w${id}_sid", 0)] ?: return@forEach
                edit.putString("w${id}_name", s.name)
                    .putString("w${id}_sub", s.nowPlaying)
                    .putBoolean("w${id}_online", s.isOnline)
            }
            // One apply commits the changes for every widget together.
            edit.apply()
            // Text is refreshed at once, before any backdrop downloads.
            refresh(context)
            // This also picks up unconfigured widgets, but the sid lookup below skips them.
            val missing = ids.filter { !bgFile(context, it).isFile }
            if (missing.isNotEmpty()) {
                // Runs in a new scope on the IO dispatcher, apart from the caller, and renders
                // every widget again once all missing backdrops are attempted.
                CoroutineScope(Dispatchers.IO).launch {
                    missing.forEach { id ->
                        val s = byId[prefs(context).getInt("w${id}_sid", 0)] ?: return@forEach
                        saveBackdrop(context, id, s.id, s.logoUrl)
                    }
                    refresh(context)
                }
            }
        }

        /**
         * Re-renders every placed instance of this widget from its stored state.
         */
        fun refresh(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, StationWidget::class.java))
            ids.forEach { render(context, appWidgetManager, it) }
        }

        /** KEYCODE_MEDIA_PLAY_PAUSE gericht op MediaButtonReceiver, zoals een
         *  fysieke mediaknop; vanaf API 26 laat die alleen play-toetsen door, en
         *  de knop staat hier alleen terwijl het station speelt, dus hij pauzeert. */
        private fun pauseKey(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 71000,
            Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(context, MediaButtonReceiver::class.java)
                .putExtra(Intent.EXTRA_KEY_EVENT,
                    KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /**
         * Builds the whole view from prefs, the "radio_widget" prefs and the image files, then
         * pushes it.
         */
        private fun render(context: Context, mgr: AppWidgetManager, widgetId: Int) {
            val p = prefs(context)
            val sid = p.getInt("w${widgetId}_sid", 0)
            val name = p.getString("w${widgetId}_name", null)
            var sub = p.getString("w${widgetId}_sub", null)
            val online = p.getBoolean("w${widgetId}_online", false)

            val radioPrefs = context.getSharedPreferences("radio_widget", Context.MODE_PRIVATE)

            // Speelt dit station nu? Vergelijkt de naam met de afspeelstatus
            // in de radio_widget-prefs.
            val active = sid != 0
                && radioPrefs.getBoolean("playing", false)
                && radioPrefs.getString("station", null) == name
            // Grote layout vanaf een minimale hoogte van 100 dp.
            val big = (mgr.getAppWidgetOptions(widgetId)
                ?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0) >= 100
            // The big layout is used when the minimum height is 100 dp or more, for example 110
            // dp. At 80 dp the small layout is used.
            val rv = RemoteViews(context.packageName,
                if (big) R.layout.widget_station_big else R.layout.widget_station)
            val bg = bgFile(context, widgetId)
            // A corrupt or unreadable file decodes to null and is handled like a missing backdrop.
            val bgBmp = if (bg.isFile) BitmapFactory.decodeFile(bg.path) else null
            if (bgBmp != null) {
                rv.setImageViewBitmap(R.id.widget_bg_img, bgBmp)
                rv.setViewVisibility(R.id.widget_bg_img, android.view.View.VISIBLE)
            } else {
                rv.setViewVisibility(R.id.widget_bg_img, android.view.View.GONE)
            }
            rv.setTextViewText(R.id.widget_title, name ?: L.t("Kies een station"))
            // The order of the branches matters. An unconfigured widget always gets the pick
            // prompt, and a playing station shows its song even if it is stored as offline.
            // Example: sid 5, playing, no song and sub "Jazz" gives "♪ Jazz". The same widget not
            // playing but online gives "● Jazz".
            sub = when {
                sid == 0 -> L.t("Tik om een station te kiezen")
                active -> "\u266a " + (radioPrefs.getString("song", null) ?: sub
                    ?: L.t("Speelt nu"))
                !online -> L.t("Offline")
                !sub.isNullOrBlank() -> "\u25cf $sub"
                else -> L.t("\u25cf Live")
            }
            rv.setTextViewText(R.id.widget_sub, sub)
            // A missing logo file shows the launcher icon. A file that fails to decode leaves the
            // layout's default image.
            val lf = logoFile(context, widgetId)
            if (lf.isFile) {
                BitmapFactory.decodeFile(lf.path)?.let { rv.setImageViewBitmap(R.id.widget_icon, it) }
            } else {
                rv.setImageViewResource(R.id.widget_icon, R.mipmap.ic_launcher)
            }
            rv.setImageViewResource(R.id.widget_play,
                if (active) android.R.drawable.ic_media_pause
                else android.R.drawable.ic_media_play)

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // changed sid takes effect.
            val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // Zonder gekozen station opent elke tik de keuze-flow; speelt het
            // station, dan pauzeert de play-knop via de mediaknop-broadcast.
            val playable = sid != 0
            val action = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Adding widgetId to the request code gives each widget its own PendingIntent.
            // Otherwise equal intents would share one, along with its extras.
            val openAction =
                PendingIntent.getActivity(context, 72000 + widgetId,
                    Intent(action).putExtra("play_station", sid), flag)
            // The config activity gets the widget id, which configure later uses to write that
            // widget's prefs.
            val configure = PendingIntent.getActivity(context, 73000 + widgetId,
                Intent(context, StationWidgetConfigActivity::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flag)
            // An unconfigured widget opens the pick flow, a playing station sends the pause key,
            // and any other state starts the station in MainActivity.
            rv.setOnClickPendingIntent(R.id.widget_play,
                when {
                    !playable -> configure   // open de keuze-flow in plaats van openAction
                    active -> pauseKey(context)
                    else -> openAction
                })
            // A tap on the body opens the station with "open_station", while the play button uses
            // "play_station".
            rv.setOnClickPendingIntent(R.id.widget_root,
                if (playable) PendingIntent.getActivity(context, 74000 + widgetId,
                    Intent(action).putExtra("open_station", sid), flag)
                else configure)

            // The full RemoteViews replaces the widget's previous view.
            mgr.updateAppWidget(widgetId, rv)
        }
    }

    /**
     * System update requests only re-render from stored state and load no images.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { render(context, manager, it) }
    }

    // Opnieuw tekenen bij resize: de layout hangt af van de minimale hoogte.
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager,
        widgetId: Int, newOptions: Bundle) = render(context, manager, widgetId)

    /**
     * All key removals for all deleted widgets go into one edit, and each widget's logo and
     * backdrop files are removed with them.
     */
    override fun onDeleted(context: Context, ids: IntArray) {
        val p = prefs(context).edit()
        ids.forEach { id ->
            listOf("sid", "name", "sub", "online").forEach { p.remove("w${id}_$it") }
            logoFile(context, id).delete()
            bgFile(context, id).delete()
        }
        p.apply()
    }
}
