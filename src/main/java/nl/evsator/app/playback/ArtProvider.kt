package nl.evsator.app.playback

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serves per-station artwork through `content://<pkg>.art/station/<id>` URIs. `openFile`
 * loads the station's logo via Coil, caches it as a PNG and returns a read-only descriptor.
 */
class ArtProvider : ContentProvider() {

    companion object {
        private const val PREFS = "art_urls"

        // Current logo URL per station id, mirrored to SharedPreferences so that a process
        // which never called `uriFor` can still resolve it.
        private val urls = ConcurrentHashMap<Int, String>()

        fun authority(c: Context) = "${c.packageName}.art"

        /**
         * The content URI for a station's artwork, or null when there is no http(s) logo URL.
         * The `v` query parameter is the hash of the current logo URL, so the URI changes
         * whenever the logo does; `openFile` only reads the path segments.
         */
        fun uriFor(c: Context, stationId: Int, logoUrl: String?): Uri? {
            if (logoUrl.isNullOrBlank() || !logoUrl.startsWith("http")) return null
            // put returns the previous value, so a first or changed URL is persisted and a
            // repeated one is not.
            if (urls.put(stationId, logoUrl) != logoUrl) {
                // Persist only when the URL actually changed.
                runCatching {
                    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(stationId.toString(), logoUrl).apply()
                }
            }
            // Hex of a possibly negative hash, e.g. -1 gives "ffffffff".
            val vh = Integer.toHexString(logoUrl.hashCode())
            return Uri.Builder().scheme("content").authority(authority(c))
                .appendPath("station").appendPath(stationId.toString())
                .appendQueryParameter("v", vh)
                .build()
        }
    }

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val c = context ?: return null
        // The path is station/<id>; a missing or non-numeric id serves nothing.
        val id = uri.pathSegments.getOrNull(1)?.toIntOrNull() ?: return null
        // In-memory URL first, then the persisted copy.
        val logoUrl = urls[id]
            ?: c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id.toString(), null)
            ?: return null
        // Per-URL cache file so a changed logo never reuses the old bitmap on disk.
        val cacheDir = File(c.cacheDir, "art").apply { mkdirs() }
        // Station 7 with hash 0x1a2b gives "s7-1a2b.png".
        val cached = File(cacheDir, "s$id-${Integer.toHexString(logoUrl.hashCode())}.png")

        // An empty file counts as missing and is fetched again.
        if (!cached.isFile || cached.length() == 0L) {
            // Load through Coil, giving up after 8 seconds.
            val bitmap = runBlocking {
                // Blocks the calling thread; a timeout yields null and nothing is served.
                withTimeoutOrNull(8000) {
                    val loader = Coil.imageLoader(c)
                    // 256 px, as a software bitmap, since hardware bitmaps allow no direct pixel
                    // access.
                    val req = ImageRequest.Builder(c).data(logoUrl).size(256).allowHardware(false).build()
                    // A failed load or a drawable that is not a BitmapDrawable gives null.
                    val drawable = (loader.execute(req) as? SuccessResult)?.drawable
                    (drawable as? BitmapDrawable)?.bitmap
                }
            } ?: return null
            runCatching {
                // Written to a temp file then renamed, so the cached name never holds a
                // half-written PNG; errors are swallowed and caught by the check below.
                val tmp = File(cacheDir, "${cached.name}.tmp")
                FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                tmp.renameTo(cached)
            }
            if (!cached.isFile) return null
        }
        // Always read-only, whatever mode was requested.
        return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "image/png"

    // Artwork is only served through openFile; the data operations do nothing.
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?): Int = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int = 0
}
