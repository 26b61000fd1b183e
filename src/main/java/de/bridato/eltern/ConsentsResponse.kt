/*
 * Serializable consent data: photo consent with its date, consent flags and pickup persons.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept missing keys.
 */
@Serializable
data class ConsentsResponse(
    val photo_consent: Boolean? = null,
    val photo_consent_date: String? = null,
    val consents: ConsentFlags? = null,
    val pickup_persons: List<PickupPerson>? = null
)
