/*
 * Sends a chat message request through Api.rawCall and decodes the reply into EmptyResponse,
 * throwing ApiException when decoding fails.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Private Chat: Nachricht senden. Leere Antwort wird als {} gelesen. */
private suspend fun chatSendCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(EmptyResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        // Both malformed JSON and a reply that does not match EmptyResponse end here.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
