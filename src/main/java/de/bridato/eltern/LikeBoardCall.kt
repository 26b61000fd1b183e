/*
 * Sends the request through Api.rawCall and decodes the reply text as a LikeResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun likeBoardCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): LikeResponse {
    // Errors thrown by rawCall itself pass through unchanged, because only the decoding step is
    // inside the try.
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(LikeResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
