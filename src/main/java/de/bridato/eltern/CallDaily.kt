/*
 * Passes method, path, auth flag and stringified body to Api.rawCall and decodes the answer as
 * DailyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callDaily(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): DailyResponse {
    // A null jsonBody sends a null body instead of the text "null".
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        Api.json.decodeFromString(DailyResponse.serializer(), body)
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
