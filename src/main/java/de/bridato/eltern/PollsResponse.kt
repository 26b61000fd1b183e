package de.bridato.eltern

import kotlinx.serialization.Serializable

@Serializable
data class PollsResponse(val polls: List<Poll>? = null)
