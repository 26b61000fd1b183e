package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Stimme in einer Umfrage abgeben; eine leere Antwort gilt als "{}". */
suspend fun pollVoteCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): EmptyResponse {
    // A null body is passed on as null, not as the string "null".
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try { Api.json.decodeFromString(EmptyResponse.serializer(), raw.ifBlank { "{}" }) }
    catch (e: Exception) { throw ApiException(T(R.string.fehler_antwort_unlesbar)) }
}
