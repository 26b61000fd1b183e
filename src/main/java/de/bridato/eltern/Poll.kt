/*
 * Maps a poll to and from JSON with kotlinx.serialization; every field except id may be missing
 * from the input and then stays null.
 */
package de.bridato.eltern

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName fixes the JSON key, so renaming a Kotlin property leaves the wire format
 * unchanged.
 */
@Serializable
data class Poll(
    @SerialName("id") val id: FlexID,
    @SerialName("question") val question: String? = null,
    @SerialName("open") val open: Boolean? = null,
    @SerialName("ends_at") val ends_at: String? = null,
    @SerialName("multi") val multi: Boolean? = null,
    @SerialName("options") val options: List<PollOption>? = null,
    @SerialName("counts") val counts: Map<String, Int>? = null,
    @SerialName("total_votes") val total_votes: Int? = null,
    @SerialName("my_vote") val my_vote: List<FlexID>? = null,
)
