/*
 * Performs a chat request through Api.rawCall and decodes the reply into ChatMessagesResponse, or
 * throws ApiException if decoding fails.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Chat: Nachrichten laden. Leere Antwort wird als {} gelesen. */
private suspend fun chatMessagesCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ChatMessagesResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(ChatMessagesResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        // Any exception raised while decoding, whatever its type, is reported as this same
        // ApiException.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
