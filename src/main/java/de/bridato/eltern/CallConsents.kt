/*
 * Performs a request via Api.rawCall and parses the returned text into ConsentsResponse using
 * Api.json.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callConsents(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ConsentsResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        Api.json.decodeFromString(ConsentsResponse.serializer(), body)
    } catch (e: Exception) {
        // The caught exception is not attached, so parse details are lost.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
