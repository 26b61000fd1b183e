package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Antwort auf Anmeldung und Registrierung. */
@Serializable
data class AuthResponse(val token: String)
