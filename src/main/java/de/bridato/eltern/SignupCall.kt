/*
 * Sends one request through Api.rawCall with an optional JSON body and decodes the reply as
 * EmptyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun signupCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): EmptyResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), EmptyResponse.serializer())
