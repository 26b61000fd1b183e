/*
 * Sends a report request through Api.rawCall and decodes the reply into ReportResponse with
 * Api.json.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Private Chat: Nachricht melden. Leere Antwort wird als {} gelesen. */
private suspend fun chatReportMessageCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): ReportResponse {
    // The raw text is fetched first, outside the try, so failures of the call itself are not
    // rewritten as unreadable replies.
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        Api.json.decodeFromString(ReportResponse.serializer(), raw.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
