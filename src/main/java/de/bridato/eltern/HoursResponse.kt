/*
 * Maps a serialized payload onto four values decoded through FlexNumSerializer, plus optional
 * lists of HoursTask and HoursEntry.
 */
package de.bridato.eltern

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits any key still decodes.
 */
@Serializable
data class HoursResponse(
    @Serializable(with = FlexNumSerializer::class) val target: FlexNum? = null,
    @Serializable(with = FlexNumSerializer::class) val done: FlexNum? = null,
    @Serializable(with = FlexNumSerializer::class) val open: FlexNum? = null,
    @Serializable(with = FlexNumSerializer::class) val pending: FlexNum? = null,
    val available_tasks: List<HoursTask>? = null,
    val entries: List<HoursEntry>? = null,
)
