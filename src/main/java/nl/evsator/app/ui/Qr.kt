package nl.evsator.app.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Lightweight QR → Bitmap. Gebruikt ZXing QRCodeWriter om de
 * matrix te encoderen en rasteren we naar een ARGB_8888 Bitmap. Gebruik
 * [bitmap] om een QR (standaard 600×600) voor `text` terug te krijgen.
 */
object Qr {
    fun bitmap(
        text: String,
        size: Int = 600,
        dark: Int = AndroidColor.BLACK,
        light: Int = AndroidColor.WHITE
    ): Bitmap {
        val writer = QRCodeWriter()
        // A margin of 1 keeps a one-module quiet zone. Level M recovers about 15% damage, and
        // UTF-8 allows non-ASCII text.
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // The matrix can be larger than size when the code needs more modules, so the pixel sizes
        // come from the matrix.
        val matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Row-major order, e.g. with width 600, point (5, 2) lands at index 1205.
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) dark else light
            }
        }
        val bmp = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        return bmp
    }
}
