/*
 * Serializable response holding the photo consent flag and the list of portfolio entries, each
 * null when missing.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioResponse(
    val photo_consent: Boolean? = null,
    val entries: List<PortfolioEntry>? = null
)
