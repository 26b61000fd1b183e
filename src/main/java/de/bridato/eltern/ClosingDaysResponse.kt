/*
 * Pairs closing-day and excursion lists; either stays null when its field is absent on decoding.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ClosingDaysResponse(
    val closing_days: List<ClosingDay>? = null,
    val excursions: List<Excursion>? = null
)
