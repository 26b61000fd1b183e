/*
 * Serializable reply whose three fields all default to null when absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class ReportResponse(
    val success: Boolean? = null,
    val id: FlexID? = null,
    val hinweis: String? = null
)
