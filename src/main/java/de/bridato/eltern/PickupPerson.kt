/*
 * Serializable value holding two optional strings, a name and a relation.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Both default to null, so absent keys decode without error.
 */
@Serializable
data class PickupPerson(
    val name: String? = null,
    val relation: String? = null
)
