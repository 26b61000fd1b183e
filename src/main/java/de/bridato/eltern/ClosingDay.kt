/*
 * Holds one closing day: a required date string and an optional name, null when absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ClosingDay(
    val date: String,
    val name: String? = null
)
