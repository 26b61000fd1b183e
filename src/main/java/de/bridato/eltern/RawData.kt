package de.bridato.eltern

/** Laedt Rohdaten als Bytes ohne JSON-Auswertung; im Demo-Modus leer. */
internal suspend fun rawData(path: String): ByteArray {
    if (Demo.aktiv) return ByteArray(0)
    val req = Api.makeRequest("GET", path)
    Api.client.newCall(req).execute().use { r ->
        if (r.code !in 200..299) throw ApiException(T(R.string.fehler_serverfehler, r.code), r.code)
        return r.body?.bytes() ?: ByteArray(0)
    }
}
