package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Zahlenwert mit eigenem Serializer. */
@Serializable(with = FlexNumSerializer::class)
data class FlexNum(val value: Double)
