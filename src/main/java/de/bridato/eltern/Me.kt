/*
 * Serializable record of an account, its children, the current child's id, today's times and a
 * meal balance.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input decode without error.
 */
@Serializable
data class Me(
    val account: ParentAccount? = null,
    val child: Child? = null,
    val children: List<Child>? = null,
    @Serializable(with = FlexIDSerializer::class)
    val current_child_id: FlexID? = null,
    val today: TodayTimes? = null,
    @Serializable(with = FlexNumSerializer::class)
    val meal_balance: FlexNum? = null,
)
