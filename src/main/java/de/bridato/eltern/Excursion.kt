package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Ein Ausflug. */
@Serializable
data class Excursion(
    val id: FlexID,
    val date: String,
    val title: String? = null,
    val note: String? = null,
)
