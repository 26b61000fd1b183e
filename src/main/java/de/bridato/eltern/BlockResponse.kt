/*
 * Serializable reply whose success flag and blockiert text may be absent.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class BlockResponse(
    val success: Boolean? = null,
    val blockiert: String? = null,
)
