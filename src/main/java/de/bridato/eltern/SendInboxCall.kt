/*
 * Forwards method, path and auth to Api.rawCall unchanged, then decodes the reply as EmptyResponse
 * through decodeBody.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun sendInboxCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): EmptyResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), EmptyResponse.serializer())
