/*
 * Sends the request via Api.rawCall and decodes the reply with Api.json into EmptyResponse,
 * turning unreadable replies into ApiException.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend inline fun callHoursClaim(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Leere Antwort wird als leeres JSON-Objekt gelesen
        val body = if (raw.isBlank()) "{}" else raw
        // Decoding rules come from the shared Api.json instance.
        Api.json.decodeFromString(EmptyResponse.serializer(), body)
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
