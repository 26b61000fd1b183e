/*
 * Loads recipes through Api.rawCall and decodes the response text as RecipesResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Rezepte laden; eine leere Antwort gilt als "{}". */
suspend fun recipesCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): RecipesResponse {
    // A null jsonBody stays null rather than becoming the string "null".
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try { Api.json.decodeFromString(RecipesResponse.serializer(), raw.ifBlank { "{}" }) }
    catch (e: Exception) { throw ApiException(T(R.string.fehler_antwort_unlesbar)) }
}
