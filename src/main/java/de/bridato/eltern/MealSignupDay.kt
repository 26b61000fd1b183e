/*
 * Serializable record of one date string and an optional participation flag, null when absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class MealSignupDay(
    val date: String,
    val participating: Boolean? = null,
)
