/*
 * A click action that opens the given photo by storing it in the viewer state.
 */
package de.bridato.eltern

import androidx.compose.runtime.MutableState

internal class SelectAlbumPhotoAction(
    private val photo: AlbumPhoto,
    private val viewer: MutableState<AlbumPhoto?>,
) : () -> Unit {
    override fun invoke() { viewer.value = photo }
}
