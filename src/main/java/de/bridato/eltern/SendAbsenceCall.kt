/*
 * Sends one request through Api.rawCall, with the JSON body as text or null, and decodes an
 * EmptyResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun sendAbsenceCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): EmptyResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), EmptyResponse.serializer())
