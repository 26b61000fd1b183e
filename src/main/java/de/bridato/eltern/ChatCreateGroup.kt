/*
 * Sends one request through Api.rawCall and decodes its JSON reply into a ChatGroup.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

fun chatCreateGroup(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ChatGroup {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Decoding uses the shared Api.json configuration, so it parses replies the same way as
        // the other callers.
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
