/*
 * Holds one chat group's data for kotlinx serialization; only the id is required.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null via the defaults, but input without an id fails to decode.
 */
@Serializable
data class ChatGroup(
    @Serializable(with = FlexIDSerializer::class)
    val id: FlexID,
    val type: String? = null,
    val name: String? = null,
    val members: List<ChatMember>? = null,
    val member_count: Int? = null,
    val last_at: String? = null,
    val last_preview: String? = null,
    val deletable: Boolean? = null
)
