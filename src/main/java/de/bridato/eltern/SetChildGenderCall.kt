/*
 * Passes a null body through as null, otherwise its JSON text, to Api.rawCall, then decodes
 * EmptyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun setChildGenderCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): EmptyResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), EmptyResponse.serializer())
