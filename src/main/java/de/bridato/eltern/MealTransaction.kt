/*
 * Deserialized meal transaction record; any field missing from the input becomes null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class MealTransaction(
    val date: String? = null,
    val type: String? = null,
    val amount: FlexNum? = null,
)
