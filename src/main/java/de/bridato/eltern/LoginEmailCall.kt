/*
 * Sends the request, with its body turned into JSON text or null, and decodes the reply as an
 * AuthResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun loginEmailCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): AuthResponse {
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // A reply of "{}" decodes only when no AuthResponse property is required.
        Api.json.decodeFromString(AuthResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
