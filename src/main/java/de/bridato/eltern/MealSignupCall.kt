/*
 * Sends the request and decodes the reply into a MealSignupResponse, turning unreadable replies
 * into an ApiException.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

suspend fun mealSignupCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): MealSignupResponse {
    val body = Api.rawCall(method, path, jsonBody?.toString(), auth)
    return try {
        // Decoding follows the Api.json settings, so those settings decide whether unknown keys
        // fail.
        Api.json.decodeFromString(MealSignupResponse.serializer(), body.ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiException(T(R.string.fehler_antwort_unlesbar))
    }
}
