/*
 * Serializes the optional JsonObject to a string, sends it via Api.rawCall, and decodes
 * EmptyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun sendeBildCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): EmptyResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), EmptyResponse.serializer())
