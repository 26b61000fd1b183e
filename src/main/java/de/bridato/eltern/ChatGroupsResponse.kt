/*
 * Serializable wrapper for a chat group list; an absent groups field decodes to null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ChatGroupsResponse(val groups: List<ChatGroup>? = null)
