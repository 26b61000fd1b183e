/*
 * Holds one day's record as optional text fields for kotlinx serialization; any field missing from
 * the input decodes as null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class DailyEntry(
    val date: String? = null,
    val meals: String? = null,
    val mood: String? = null,
    val sleep_from: String? = null,
    val sleep_to: String? = null,
    val diaper: String? = null,
    val activities: String? = null,
    val note: String? = null
)
