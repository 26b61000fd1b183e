package de.bridato.eltern

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

// MARK: - Fotoalbum

/** Raster der Album-Fotos; ein Tipp öffnet das Foto im Vollbild. */
@Composable
fun FotoalbumScreen() {
    val album = remember { mutableStateOf<List<AlbumPhoto>?>(null) }
    val err = remember { mutableStateOf("") }
    val viewer = remember { mutableStateOf<AlbumPhoto?>(null) }
    LaunchedEffect(Unit) {
        try { album.value = Api.photoAlbum().photos ?: emptyList() } catch (e: Exception) { err.value = e.friendlyError() }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.album_titel))
        ErrorBox(err.value)
        val photos = album.value
        if (photos == null) { if (err.value.isEmpty()) SDEmpty(T(R.string.allg_laedt)) }
        else if (photos.isEmpty()) SDEmpty(T(R.string.album_leer))
        else LazyVerticalGrid(GridCells.Fixed(3), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(photos.size, contentType = FotoalbumItemContentType(FotoalbumNoContentType, photos)) { i ->
                FotoalbumPhotoItem(photos, i, viewer)
            }
        }
    }
    viewer.value?.let { AlbumPhotoViewer(it) { viewer.value = null } }
}

// Vollbild: Zoom (Pinch, Doppeltipp), Verschieben, Speichern nur wo erlaubt
@Composable
private fun AlbumPhotoViewer(photo: AlbumPhoto, schliessen: () -> Unit) {
    val scale = remember { mutableStateOf(1f) }
    val offX = remember { mutableStateOf(0f) }
    val offY = remember { mutableStateOf(0f) }
    val hinweis = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    VollbildBlatt(photo.title ?: "", schliessen) {
        Box(Modifier.fillMaxSize().clipToBounds()) {
            AsyncImage(
                model = ImageSource.resolve(photo.image), contentDescription = photo.title,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
                    .pointerInput(photo) { albumPhotoViewerTapGestures(scale, offX, offY) }
                    .pointerInput(photo) { albumPhotoViewerTransformGestures(scale, offX, offY) }
                    .graphicsLayer {
                        scaleX = scale.value; scaleY = scale.value
                        translationX = offX.value; translationY = offY.value
                    },
            )
            Column(Modifier.align(Alignment.BottomCenter).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                hinweis.value?.let { Text(it, color = SD.ink, style = sd(13, FontWeight.Bold), modifier = Modifier.sdCard(12.dp)) }
                if (photo.allow_download == true) {
                    SDPrimaryButton(T(R.string.album_in_galerie), enabled = hinweis.value != T(R.string.album_wird_gespeichert)) {
                        hinweis.value = T(R.string.album_wird_gespeichert)
                        scope.launch { hinweis.value = T(saveAlbumPhoto(context, photo)) }
                    }
                }
            }
        }
    }
}

/** Lädt das Foto und legt es als JPEG in der Galerie ab; liefert den Hinweistext. */
private suspend fun saveAlbumPhoto(context: Context, photo: AlbumPhoto): Int = withContext(Dispatchers.IO) {
    val bild: Bitmap = try {
        val url = ImageSource.resolve(photo.image) ?: return@withContext R.string.album_bild_fehler
        val bytes = Api.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) return@withContext R.string.album_bild_fehler
            r.body?.bytes() ?: ByteArray(0)
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) { null } ?: return@withContext R.string.album_bild_fehler
    try {
        val werte = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "kita-${photo.id.value}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, werte)!!
        context.contentResolver.openOutputStream(uri)!!.use { bild.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        R.string.album_gespeichert
    } catch (_: Exception) { R.string.album_nicht_gespeichert }
}
