package de.bridato.eltern

import kotlinx.serialization.Serializable

/** Leere Antwort ohne Felder. */
@Serializable
class EmptyResponse
