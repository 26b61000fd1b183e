package de.bridato.eltern

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * The decode-or-throw tail every typed call shares: decode [raw] (a blank body counts as `{}`)
 * and map any parse problem to an [ApiException] carrying the unreadable-response message.
 */
internal fun <V> decodeBody(raw: String, serializer: KSerializer<V>): V = try {
    // Blank becomes `{}`, which decodes only if every field of V has a default.
    Api.json.decodeFromString(serializer, raw.ifBlank { "{}" })
} catch (e: Exception) {
    // The parse exception is not attached as a cause.
    throw ApiException(T(R.string.fehler_antwort_unlesbar))
}

internal suspend fun registerCall(
    method: String, path: String, jsonBody: JsonObject?, auth: Boolean,
): AuthResponse = decodeBody(Api.rawCall(method, path, jsonBody?.toString(), auth), AuthResponse.serializer())
