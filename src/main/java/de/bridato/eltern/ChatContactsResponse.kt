/*
 * Serializable wrapper for a list of chat contacts; a missing list decodes as null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ChatContactsResponse(
    val contacts: List<ChatContact>? = null,
)
