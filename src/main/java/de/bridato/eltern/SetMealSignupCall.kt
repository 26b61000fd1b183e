/*
 * Sends the request through Api.rawCall and decodes the reply as EmptyResponse; unreadable replies
 * become ApiException.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun setMealSignupCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): EmptyResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), EmptyResponse.serializer())
