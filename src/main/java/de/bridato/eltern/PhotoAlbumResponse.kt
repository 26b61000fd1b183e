/*
 * Holds a serializable album reply whose photo list is null when missing from the input.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class PhotoAlbumResponse(
    val photos: List<AlbumPhoto>? = null
)
