/*
 * Holds one task record for kotlinx.serialization, where only id is required and every other field
 * defaults to null.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Serialized keys equal property names, so image_id must match its incoming key exactly.
 */
@Serializable
data class HoursTask(
    val id: FlexID,
    val title: String? = null,
    val description: String? = null,
    val hours: FlexNum? = null,
    val image_id: FlexID? = null,
    val date: String? = null,
    val location: String? = null,
    val free: Int? = null
)
