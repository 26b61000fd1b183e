/*
 * Calls Api.rawCall with the given method, path and auth flag and decodes the text reply into
 * HoursResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callHours(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): HoursResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        Api.json.decodeFromString(HoursResponse.serializer(), body)
    } catch (e: Exception) {
        // Any decoding exception becomes the same ApiException.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
