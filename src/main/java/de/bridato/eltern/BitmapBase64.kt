package de.bridato.eltern

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

private fun Bitmap.jpeg(qualitaet: Int): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, qualitaet, it) }.toByteArray()

/** JPEG in Base64 ohne Zeilenumbrüche. */
fun Bitmap.toJpegBase64(): String = Base64.encodeToString(jpeg(85), Base64.NO_WRAP)

/** JPEG in Base64, mit sinkender Qualität und Größe verkleinert, bis es höchstens [maxBytes] Zeichen hat. */
fun Bitmap.sdCompressedJpegBase64(maxBytes: Int): String {
    var bild = this
    var qualitaet = 85
    while (true) {
        val b64 = Base64.encodeToString(bild.jpeg(qualitaet), Base64.NO_WRAP)
        if (b64.length <= maxBytes || bild.width < 64) return b64
        if (qualitaet > 50) qualitaet -= 15
        else bild = Bitmap.createScaledBitmap(bild, bild.width * 3 / 4, bild.height * 3 / 4, true)
    }
}
