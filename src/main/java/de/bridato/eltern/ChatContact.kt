/*
 * Serializable chat contact whose child_id is handled by FlexIDSerializer; name defaults to null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ChatContact(
    @Serializable(with = FlexIDSerializer::class)
    val child_id: FlexID,
    val name: String? = null,
)
