/*
 * Sends the request and decodes the reply text into a MealsResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun mealsCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): MealsResponse {
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // ifBlank also covers replies made only of whitespace, so " " decodes the same as "{}".
        Api.json.decodeFromString(MealsResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
