/*
 * Sends a request through Api.rawCall with the optional JSON body as text, then decodes the reply
 * into ClosingDaysResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callClosingDays(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ClosingDaysResponse {
    // Runs outside the try, so its exceptions reach the caller unwrapped.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        Api.json.decodeFromString(ClosingDaysResponse.serializer(), body)
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
