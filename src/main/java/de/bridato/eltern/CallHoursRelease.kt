/*
 * Forwards the call to Api.rawCall with the body serialized to text and parses the answer as
 * EmptyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callHoursRelease(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    // The try covers only parsing, not the request itself.
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        Api.json.decodeFromString(EmptyResponse.serializer(), body)
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
