/*
 * Loads polls through Api.rawCall and decodes the response text as PollsResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Umfragen laden; eine leere Antwort gilt als "{}". */
suspend fun pollsCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): PollsResponse {
    // Errors from rawCall happen outside the try and reach the caller unchanged.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try { Api.json.decodeFromString(PollsResponse.serializer(), raw.ifBlank { "{}" }) }
    catch (e: Exception) { throw ApiException(T(R.string.fehler_antwort_unlesbar)) }
}
