package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Eine Antwortmöglichkeit einer Umfrage. */
@Serializable
data class PollOption(val id: FlexID, val text: String? = null)
