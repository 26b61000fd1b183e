package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Heutige Check-in- und Check-out-Zeit, je optional. */
@Serializable
data class TodayTimes(
    val check_in: String? = null,
    val check_out: String? = null,
)
