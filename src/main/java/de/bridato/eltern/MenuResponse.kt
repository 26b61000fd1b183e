/*
 * Menu payload whose fields all default to null; menu day values use MenuDaySerializer.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class MenuResponse(
    val menu: Map<String, @Serializable(with = MenuDaySerializer::class) MenuDay>? = null,
    val dishes: Map<String, Dish>? = null,
    val child_allergies: String? = null,
)
