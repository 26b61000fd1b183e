/*
 * Serializable reply with a liked flag and a count; either field decodes to null when missing.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class LikeResponse(val liked: Boolean? = null, val like_count: Int? = null)
