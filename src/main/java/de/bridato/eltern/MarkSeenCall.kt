/*
 * Sends the request and checks that the reply text decodes as an EmptyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun markSeenCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(EmptyResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        // The cause is dropped, so every decoding failure, including a missing field, yields the
        // same message.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
