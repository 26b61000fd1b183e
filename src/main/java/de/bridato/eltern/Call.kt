/*
 * Generic form of the per-endpoint callers: sends a request and decodes the reply into whatever
 * type the caller asks for.
 */
package de.bridato.eltern

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

/**
 * Because the function is inline with a reified T, each call site's type chooses the serializer
 * used by decodeFromString.
 */
inline fun <reified T> call(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): T {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
