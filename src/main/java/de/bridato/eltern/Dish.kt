package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Ein Gericht des Speiseplans. */
@Serializable
data class Dish(
    val name: String? = null,
    val allergens: String? = null,
    val image: String? = null,
)
