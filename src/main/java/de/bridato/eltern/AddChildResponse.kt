/*
 * Serializable holder for an optional child name, which is null when absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class AddChildResponse(val child_name: String? = null)
