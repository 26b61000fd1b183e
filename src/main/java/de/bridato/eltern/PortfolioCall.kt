/*
 * Sends the request through Api.rawCall and turns the response text into PortfolioResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Portfolio laden; eine leere Antwort gilt als "{}". */
suspend fun portfolioCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): PortfolioResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    // Malformed JSON becomes an ApiException that carries only the localized message, not e.
    return try { Api.json.decodeFromString(PortfolioResponse.serializer(), raw.ifBlank { "{}" }) }
    catch (e: Exception) { throw ApiException(T(R.string.fehler_antwort_unlesbar)) }
}
