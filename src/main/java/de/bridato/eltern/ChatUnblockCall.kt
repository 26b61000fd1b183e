/*
 * Sends an unblock request through Api.rawCall and decodes the reply into EmptyResponse, throwing
 * ApiException when decoding fails.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Private Chat: Entsperren. Leere Antwort wird als {} gelesen. */
private suspend fun chatUnblockCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Api.json's configuration decides how unknown or missing fields in the reply are handled.
        Api.json.decodeFromString(EmptyResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
