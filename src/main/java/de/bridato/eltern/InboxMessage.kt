/*
 * Describes one inbox message for kotlinx.serialization; fields other than id default to null when
 * the key is absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class InboxMessage(
    @Serializable(with = FlexIDSerializer::class)
    val id: FlexID,
    val from: String? = null,
    val subject: String? = null,
    val text: String? = null,
    val created_at: String? = null,
    val read: Boolean? = null
)
