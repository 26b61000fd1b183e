/*
 * Holds a serializable parent name and email, each null when missing from the input.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ParentAccount(
    val name: String? = null,
    val email: String? = null,
)
