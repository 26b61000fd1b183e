/*
 * Two composables that turn an image reference into a cropped image, falling back to a plain
 * field-coloured box. RemoteImage decodes `data:` sources itself during composition and passes any
 * other source through ImageSource.resolve to Coil's AsyncImage. TokenImage fetches bytes with
 * Api.rawData inside produceState, and a (bitmap, failed) pair picks between the image, a failure
 * icon and a spinner.
 */
package de.bridato.eltern

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Renders a remote image or an inline `data:` image, with a plain placeholder when nothing can be shown. */
@Composable
fun RemoteImage(source: String?, modifier: Modifier = Modifier) {
    // data: URI → decode the base64 payload after the comma to a bitmap
    if (source != null && source.startsWith("data:")) {
        val bitmap: Bitmap? = try {
            val comma = source.indexOf(',')
            // After the `data:` prefix the comma cannot sit at index 0, so this only catches a
            // missing comma (-1), which yields the placeholder.
            if (comma <= 0) null else {
                val b64 = source.substring(comma + 1)
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (_: Exception) { null }
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
        } else {
            Box(modifier.background(SD.fieldBG))
        }
        // Returning here keeps `data:` sources away from ImageSource.resolve and Coil.
        return
    }

    ImageSource.resolve(source)?.let {
        AsyncImage(model = it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } ?: Box(modifier.background(SD.fieldBG))
}

/** Loads image bytes through [Api.rawData] and decodes them, showing a spinner while loading and an icon on failure. */
@Composable
fun TokenImage(path: String, modifier: Modifier = Modifier) {
    // Keyed on path, so a new path restarts the load; the initial (null, false) shows the spinner
    // until a result arrives.
    val state = produceState<Pair<Bitmap?, Boolean>>(initialValue = Pair(null, false), path) {
        value = try {
            val bytes = Api.rawData(path)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // Bytes that do not decode give (null, true), which shows the failure icon rather than
            // spinning forever.
            Pair(bmp, bmp == null)
        } catch (_: Exception) {
            Pair(null, true)
        }
    }.value
    val (bitmap, failed) = state
    when {
        bitmap != null ->
            Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
        failed ->
            Box(modifier.background(SD.fieldBG), contentAlignment = Alignment.Center) {
                Text("🖼", color = SD.mut)
            }
        else ->
            Box(modifier.background(SD.fieldBG), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = SD.teal3, strokeWidth = 2.dp)
            }
    }
}
