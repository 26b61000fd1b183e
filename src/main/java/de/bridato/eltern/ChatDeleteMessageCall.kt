/*
 * Sends one delete request through Api.rawCall and decodes the reply text into EmptyResponse,
 * turning any decoding failure into ApiException.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Private Chat: Nachricht loeschen. Leere Antwort wird als {} gelesen. */
private suspend fun chatDeleteMessageCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Only decoding is inside the try, so errors from rawCall itself propagate unchanged.
        Api.json.decodeFromString(EmptyResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
