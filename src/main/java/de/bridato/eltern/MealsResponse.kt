/*
 * Models a decoded meal-account reply, with its money figures, payment option and transaction
 * history.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a reply missing any key still decodes.
 */
@Serializable
data class MealsResponse(
    val balance: FlexNum? = null,
    val meal_price: FlexNum? = null,
    val paypal_enabled: Boolean? = null,
    val transactions: List<MealTransaction>? = null,
)
