/*
 * Serializable chat member with an optional name and child ID, decoded through FlexIDSerializer.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ChatMember(
    @Serializable(with = FlexIDSerializer::class) val child_id: FlexID? = null,
    val name: String? = null
)
