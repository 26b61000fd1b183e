/*
 * Serializable wrapper for an optional list of blocked entries; blocked stays null when the key is
 * absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class BlockedResponse(
    val blocked: List<BlockedEntry>? = null
)
