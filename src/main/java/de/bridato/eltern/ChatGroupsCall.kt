/*
 * Performs a chat request through Api.rawCall and decodes the reply into ChatGroupsResponse with
 * the shared Api.json instance.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Chat: Gruppen laden. Leere Antwort wird als {} gelesen. */
private suspend fun chatGroupsCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ChatGroupsResponse {
    // A null jsonBody is sent as null; otherwise its JSON text is sent.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(ChatGroupsResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
