package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Ungelesenes je Bereich; die Namen sind auch die Bereiche für [Api.markSeen]. */
@Serializable
data class Unread(
    val board: Int? = null,
    val chat: Int? = null,
    val messages: Int? = null,
    val portfolio: Int? = null,
    val polls: Int? = null,
    val hours: Int? = null,
)
