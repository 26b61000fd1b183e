/*
 * Sends one request through Api.rawCall and decodes its JSON reply into a BlockedResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

fun chatBlocked(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): BlockedResponse {
    // A null jsonBody passes null to rawCall; otherwise the object is sent as its JSON text via
    // toString.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
