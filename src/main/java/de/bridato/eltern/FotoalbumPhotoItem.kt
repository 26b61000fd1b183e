/*
 * Draws one photo tile in a lazy grid by taking the photo at the given index from the shared list
 * and handing it, with the viewer state, to a click action. The image fills a fixed-height rounded
 * tile, and a download badge and title strip are layered over it only when the photo's fields call
 * for them.
 */
package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid cell of the photo album: a tap opens the photo in the viewer.
@Composable
internal fun LazyGridItemScope.FotoalbumPhotoItem(
    items: List<AlbumPhoto>,
    index: Int,
    viewer: MutableState<AlbumPhoto?>
) {
    // items[index] throws when index is outside the list, so the index must come from the same
    // list the grid is built from.
    val photo = items[index]
    // Keying remember on photo reuses one click handler while the photo stays equal and builds a
    // new one when it changes.
    Box(
        Modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = remember(photo) { SelectAlbumPhotoAction(photo, viewer) })
    ) {
        RemoteImage(photo.image, Modifier.fillMaxSize())
        // Comparing to true treats a null flag like false, so the badge shows only when the field
        // is explicitly true.
        if (photo.allow_download == true) {
            Box(Modifier.fillMaxSize().padding(6.dp), contentAlignment = Alignment.TopEnd) {
                Icon(Icons.Outlined.Download, null, modifier = Modifier.size(16.dp), tint = Color.White)
            }
        }
        // A null, empty or whitespace-only title such as "  " produces no strip at all.
        photo.title?.takeIf { it.isNotBlank() }?.let { title ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))
                        )
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(title, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }
        }
    }
}
