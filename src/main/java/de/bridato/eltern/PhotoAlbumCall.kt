/*
 * Fetches the photo album through Api.rawCall and decodes the response text into
 * PhotoAlbumResponse.
 */
package de.bridato.eltern

import kotlinx.serialization.json.JsonObject

/** Foto-Album laden; eine leere Antwort gilt als "{}". */
suspend fun photoAlbumCall(method: String, path: String, jsonBody: JsonObject?, auth: Boolean): PhotoAlbumResponse {
    val raw = Api.rawCall(method, path, jsonBody?.toString(), auth)
    // Only decoding is guarded, so rawCall failures pass through unchanged, and a decode failure
    // loses its original exception.
    return try { Api.json.decodeFromString(PhotoAlbumResponse.serializer(), raw.ifBlank { "{}" }) }
    catch (e: Exception) { throw ApiException(T(R.string.fehler_antwort_unlesbar)) }
}
