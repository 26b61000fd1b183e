/*
 * Serializable reply of a health check, with optional status text.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String? = null
)
