/*
 * Sends the request through Api.rawCall and decodes its reply as EmptyResponse; unreadable replies
 * become ApiException.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callDeleteInbox(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    // Errors thrown here are not caught below and propagate unwrapped.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        Api.json.decodeFromString(EmptyResponse.serializer(), body)
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
