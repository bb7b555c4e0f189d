// Stand-in for QRGen's Android module (net.glxn.qrgen.android), which the registry doesn't
// serve. The code is encoded with ZXing core.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A QR code of [text], drawn black on white. */
class QRCode private constructor(private val text: String) {

    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, SIZE, SIZE, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height) { i ->
            if (matrix.get(i % width, i / width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private const val SIZE = 250

        @JvmStatic
        fun from(text: String): QRCode = QRCode(text)
    }
}
