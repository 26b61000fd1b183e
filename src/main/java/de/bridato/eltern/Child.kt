package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Ein Kind des Elternkontos; gender "w" oder "m". */
@Serializable
data class Child(
    val id: FlexID,
    val first_name: String? = null,
    val last_name: String? = null,
    val photo: String? = null,
    val group: String? = null,
    val gender: String? = null,
    val birthdate: String? = null,
    val start_date: String? = null,
    val allergies: String? = null,
)
