/*
 * Sends one request through Api.rawCall and decodes its JSON reply into a BlockResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

fun chatBlock(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): BlockResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        // Any decoding failure becomes an ApiException carrying only the localized message; the
        // original exception is not attached.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
