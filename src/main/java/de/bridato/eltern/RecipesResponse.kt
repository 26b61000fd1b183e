/*
 * Wraps a list of Recipe objects; a missing recipes key leaves it null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class RecipesResponse(
	val recipes: List<Recipe>? = null
)
