/*
 * Models one recipe for kotlinx.serialization, with every field except id held as text.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Absent keys become null, so only id is required.
 */
@Serializable
data class Recipe(
	@Serializable(with = FlexIDSerializer::class)
	val id: FlexID,
	val name: String? = null,
	val description: String? = null,
	val servings: String? = null,
	val image: String? = null,
	val ingredients: String? = null,
	val preparation: String? = null,
	val allergens: String? = null
)
