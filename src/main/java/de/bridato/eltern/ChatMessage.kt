/*
 * Declares a serializable chat message record in which only id is required; every other field is
 * nullable and defaults to null, so decoding accepts input that leaves any of them out.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable data class ChatMessage(
    val id: FlexID,
    val mine: Boolean? = null,
    val sender_name: String? = null,
    val sender_kind: String? = null,
    val kind: String? = null,
    val image_id: FlexID? = null,
    val audio_id: FlexID? = null,
    val duration: Int? = null,
    // Einmalansehen: { view_once:true, …, viewed }
    val view_once: Boolean? = null,
    val viewed: Boolean? = null,
    val text: String? = null,
    val created_at: String? = null,
    val read: Boolean? = null,
    val read_count: Int? = null,
    val recipient_count: Int? = null,
)
