package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Leere Antworten werden als `{}` dekodiert; nicht lesbare Antworten werden zur ApiException. */
suspend fun inboxCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): InboxResponse {
    // Failures from rawCall happen outside the try and reach the caller unchanged, not as this
    // message.
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(InboxResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
