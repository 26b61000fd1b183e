/*
 * Sends one request through Api.rawCall and decodes its JSON reply into a ChatContactsResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

fun chatContacts(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ChatContactsResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // An empty or whitespace-only reply is replaced by an empty object before decoding.
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
