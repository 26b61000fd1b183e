/*
 * Sends a voice message request through Api.rawCall and decodes the reply into EmptyResponse,
 * throwing ApiException when decoding fails.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Sprachnachricht senden. Leere Antwort wird als {} gelesen. */
private suspend fun chatSendAudioCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    // ifBlank also catches whitespace-only text, so a reply of "   " is decoded as "{}".
    return try {
        Api.json.decodeFromString(EmptyResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
