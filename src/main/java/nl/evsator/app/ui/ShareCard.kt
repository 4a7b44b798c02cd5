/*
 * Renders a 1080x1350 PNG share card on an off-screen canvas and hands it to the Android share
 * chooser. Each public entry point does the same steps in order. It loads an optional image on the
 * IO dispatcher. It draws the card on the Default dispatcher, starting from the gradient base and
 * adding text, the image and the footer. It writes the PNG to the cache and exposes it through
 * FileProvider, then starts the chooser. If any step throws, the share falls back to plain text
 * through Links.share.
 */
package nl.evsator.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.evsator.app.i18n.L

/**
 * Maakt share-kaarten (1080x1350) voor sociale media:
 *  - "Nu aan het luisteren": hoesje + titel + zender + link
 *  - "Station ontdekken": logo + naam + grote QR
 *
 * De kaart wordt als PNG gedeeld via de Android share-sheet.
 */
object ShareCard {
    private const val W = 1080
    private const val H = 1350

    /**
     * Returns null for a null or blank url, a failed request, or a result that is not a
     * BitmapDrawable. Hardware bitmaps are turned off so the result is a normal bitmap that can be
     * scaled and drawn onto the software canvas.
     */
    private suspend fun load(context: Context, url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        val loader = Coil.imageLoader(context)
        val req = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .size(800)
            .build()
        val result = (loader.execute(req) as? SuccessResult)?.drawable as? BitmapDrawable
        return result?.bitmap
    }

    /**
     * Each call creates a new bitmap, so the two cards never share pixels. The gradient runs
     * diagonally from the top-left corner to the bottom-right corner.
     */
    private fun base(): Pair<Bitmap, Canvas> {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val g = Paint().apply {
            shader = LinearGradient(0f, 0f, W.toFloat(), H.toFloat(),
                Color.parseColor("#0F172A"), Color.parseColor("#134E4A"), Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), g)
        return bmp to c
    }

    /**
     * The y value is the text baseline, and the text is centred on x = 540. Text wider than maxW
     * is cut with an ellipsis. The default of 960 leaves a 60 px margin on each side.
     */
    private fun text(c: Canvas, s: String, y: Float, size: Float, color: Int, bold: Boolean = false, maxW: Float = W - 120f) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = size; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        val safe = TextUtils.ellipsize(s, TextPaint(p), maxW, TextUtils.TruncateAt.END).toString()
        c.drawText(safe, W / 2f, y, p)
    }

    /**
     * The bitmap is scaled to exactly the rect size so the shader maps it 1:1. The shader is
     * anchored at the canvas origin, so the canvas is translated to the rect's corner before
     * drawing at (0,0). save/restore undoes the translate for later drawing.
     */
    private fun drawRounded(c: Canvas, src: Bitmap, rect: RectF, radius: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(
                Bitmap.createScaledBitmap(src, rect.width().toInt(), rect.height().toInt(), true),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
            )
        }
        c.save()
        c.translate(rect.left, rect.top)
        c.drawRoundRect(RectF(0f, 0f, rect.width(), rect.height()), radius, radius, p)
        c.restore()
    }

    private fun footer(c: Canvas, link: String) {
        text(c, "EvsaTor", H - 110f, 44f, Color.parseColor("#5EEAD4"), bold = true)
        text(c, link.removePrefix("https://").removePrefix("http://"), H - 55f, 32f, Color.parseColor("#94A3B8"))
    }

    /**
     * A fixed name means each share of the same kind overwrites the previous file. The authority
     * must match a FileProvider registered for the app, or getUriForFile throws and the caller
     * falls back to text.
     */
    private fun save(context: Context, bmp: Bitmap, name: String): Uri {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, name)
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    private fun send(context: Context, uri: Uri, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // The read grant from the flag applies to URIs in clipData, so the stream uri is also
            // placed there.
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is needed because the context is not guaranteed to be an Activity.
        context.startActivity(Intent.createChooser(send, L.t("Delen")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Deel: wat je nu aan het luisteren bent. */
    suspend fun shareNowPlaying(context: Context, art: String?, station: String, song: String?, link: String, text: String) {
        // A failed cover load is caught on its own and only switches to the placeholder. Any other
        // failure shares the text without an image.
        runCatching {
            val cover = withContext(Dispatchers.IO) { runCatching { load(context, art) }.getOrNull() }
            val uri = withContext(Dispatchers.Default) {
                val (bmp, c) = base()
                text(c, L.t("🎧 Nu aan het luisteren"), 130f, 46f, Color.parseColor("#CBD5E1"))
                // A 700x700 square: x runs from 190 to 890 and y from 200 to 900.
                val box = RectF(190f, 200f, W - 190f, 200f + (W - 380f))
                if (cover != null) drawRounded(c, cover, box, 48f) else {
                    c.drawRoundRect(box, 48f, 48f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E293B") })
                    // The baseline is at 550 + 90 = 640, which roughly centres the emoji in the
                    // box.
                    text(c, "📻", box.centerY() + 90f, 260f, Color.WHITE)
                }
                // Starts at 900 + 110 = 1010. With a song, the station line drops to 1090.
                var y = box.bottom + 110f
                if (!song.isNullOrBlank()) {
                    text(c, song, y, 58f, Color.WHITE, bold = true); y += 80f
                    text(c, station, y, 44f, Color.parseColor("#94A3B8"))
                } else {
                    text(c, station, y, 60f, Color.WHITE, bold = true)
                }
                footer(c, link)
                save(context, bmp, "nu-speelt.png")
            }
            send(context, uri, text)
        }.onFailure { Links.share(context, text) }
    }

    /** Deel: ontdekken van een nieuw station (QR om te joinen). */
    suspend fun shareStationQr(context: Context, logo: String?, station: String, link: String) {
        runCatching {
            val logoBmp = withContext(Dispatchers.IO) { runCatching { load(context, logo) }.getOrNull() }
            val uri = withContext(Dispatchers.Default) {
                val (bmp, c) = base()
                // Without a logo the title baseline is 170. With the 180 px logo (y 110 to 290) it
                // moves to 370.
                var y = 150f
                if (logoBmp != null) {
                    drawRounded(c, logoBmp, RectF(W / 2f - 90f, 110f, W / 2f + 90f, 290f), 36f)
                    y = 350f
                }
                text(c, station, y + 20f, 62f, Color.WHITE, bold = true)
                text(c, L.t("Scan en luister mee"), y + 90f, 42f, Color.parseColor("#CBD5E1"))
                val qr = Qr.bitmap(link, 640)
                // The QR is 640 px wide, from x 220 to 860. With a logo (y = 350) it spans y 490
                // to 1130, and its white backing ends at 1160, above the footer at 1240.
                val qrRect = RectF((W - 640f) / 2f, y + 140f, (W + 640f) / 2f, y + 780f)
                c.drawRoundRect(RectF(qrRect.left - 30, qrRect.top - 30, qrRect.right + 30, qrRect.bottom + 30), 36f, 36f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
                // A null source rect draws the whole QR bitmap scaled into qrRect.
                c.drawBitmap(qr, null, qrRect, Paint())
                footer(c, link)
                save(context, bmp, "station-qr.png")
            }
            send(context, uri, L.t("📻 {0} — luister mee via EvsaTor: {1}", station, link))
        }.onFailure { Links.share(context, L.t("📻 {0} — luister mee via EvsaTor: {1}", station, link)) }
    }
}
