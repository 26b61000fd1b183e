/*
 * Sends one request through Api.rawCall and decodes the JSON reply into an AddChildResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

fun addChildCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): AddChildResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // A blank reply is decoded as an empty JSON object, so an empty body does not fail as
        // unparsable input.
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
