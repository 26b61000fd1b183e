/*
 * Serializable entry with optional fields and a key derived from kind and ref.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class BlockedEntry(
    val kind: String? = null,
    val ref: String? = null,
    val name: String? = null,
    val seit: String? = null,
) {
    /**
     * Not serialized since it has no backing field; nulls become empty text, so kind "a" with null
     * ref gives "a|".
     */
    val schluessel: String get() = "${kind ?: ""}|${ref ?: ""}"
}
