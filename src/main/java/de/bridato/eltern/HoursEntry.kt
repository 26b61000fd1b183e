package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * A single hours entry.
 */
@Serializable
data class HoursEntry(
    val id: FlexID,
    val title: String? = null,
    val hours: FlexNum? = null,
    val status: String? = null,
    val confirmed_at: String? = null,
)
