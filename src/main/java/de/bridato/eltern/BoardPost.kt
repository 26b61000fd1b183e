/*
 * Serializable board post in which every field except id defaults to null when missing from the
 * input.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class BoardPost(
    @Serializable(with = FlexIDSerializer::class)
    val id: FlexID,
    val title: String? = null,
    val text: String? = null,
    val image: String? = null,
    val created_at: String? = null,
    val author_name: String? = null,
    val like_count: Int? = null,
    val liked: Boolean? = null
)
