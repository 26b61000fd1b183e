/*
 * Wraps a list of DailyEntry records; a missing entries field decodes as null, not empty.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class DailyResponse(
    val entries: List<DailyEntry>? = null
)
