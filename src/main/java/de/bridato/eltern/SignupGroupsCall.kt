/*
 * Sends one request through Api.rawCall and decodes a SignupGroupsResponse; unreadable replies
 * surface as ApiException from decodeBody.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

internal suspend fun signupGroupsCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): SignupGroupsResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), SignupGroupsResponse.serializer())
