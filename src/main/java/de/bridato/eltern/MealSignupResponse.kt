/*
 * Deserialized meal signup reply: billing mode, monthly amount and days, each null when the input
 * omits it.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class MealSignupResponse(
    val billing_mode: String? = null,
    val monthly_amount: FlexNum? = null,
    val days: List<MealSignupDay>? = null,
)
