package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Defaults let the JSON omit every field except id; omitted fields decode as null.
 */
@Serializable
data class AlbumPhoto(
    val id: FlexID,
    val image: String? = null,
    val title: String? = null,
    val date: String? = null,    // kann null sein
    val allow_download: Boolean? = null // kann null sein
)
