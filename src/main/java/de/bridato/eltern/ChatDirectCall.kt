package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Chat: direkter Chat, Antwort als ChatGroup. Leere Antwort wird als {} gelesen. */
private suspend fun chatDirectCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ChatGroup {
    // A null jsonBody is passed on as a null body string.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Whitespace-only bodies also count as blank.
        Api.json.decodeFromString(ChatGroup.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
