/*
 * Fetches the reply text through Api.rawCall and decodes it into a Me object.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun meCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): Me {
    // The auth flag is passed straight to rawCall, and this function adds nothing of its own.
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(Me.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
