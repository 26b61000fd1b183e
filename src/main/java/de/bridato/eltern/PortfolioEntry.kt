/*
 * Serializable portfolio entry: the id goes through FlexIDSerializer, while title, date, text and
 * photos default to null when absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioEntry(
    @Serializable(with = FlexIDSerializer::class)
    val id: FlexID,
    val title: String? = null,
    val date: String? = null,
    val text: String? = null,
    val photos: List<String>? = null
)
