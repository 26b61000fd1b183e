package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Consent flags. All fields nullable; null = no value recorded.
 */
@Serializable
data class ConsentFlags(
    val photo_internal: Boolean? = null,
    val photo_public: Boolean? = null,
    val photo_press: Boolean? = null,
    val excursions: Boolean? = null,
    val emergency_medication: Boolean? = null,
    val walk_home_alone: Boolean? = null,
    val data_sharing: Boolean? = null,
)
