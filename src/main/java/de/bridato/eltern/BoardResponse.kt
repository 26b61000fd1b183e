/*
 * Serializable wrapper for a list of board posts; a missing list decodes as null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class BoardResponse(
    val posts: List<BoardPost>? = null,
)
