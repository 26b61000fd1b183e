/*
 * Serializable holder for an optional error detail string, which is null when absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class APIErrorDetail(val detail: String? = null)
