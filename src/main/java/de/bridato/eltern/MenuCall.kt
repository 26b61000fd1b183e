/*
 * Sends the request and decodes the reply text into a MenuResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun menuCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): MenuResponse {
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(MenuResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        // The caught exception is not chained to the new one, so its details are lost here.
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
