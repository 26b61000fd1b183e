package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Gruppen, die bei einer Aufnahmeanfrage wählbar sind. */
@Serializable
data class SignupGroupsResponse(val groups: List<String>? = null)
