/*
 * Sends one request through Api.rawCall and decodes its JSON reply into a BoardResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

fun boardCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): BoardResponse {
    // This call sits outside the try, so errors thrown by rawCall reach the caller unchanged
    // rather than becoming the unreadable-reply ApiException.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
