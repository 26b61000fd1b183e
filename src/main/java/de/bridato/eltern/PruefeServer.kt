package de.bridato.eltern

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Request

/** Prueft den Health-Endpunkt eines Servers, ohne Login und ohne Token. */
internal suspend fun pruefeServer(host: String): Api.ServerPruefung {
    // Laesst sich aus der Adresse keine gueltige URL bauen, ist es kein BridaTo-Server.
    val req = try {
        Request.Builder().url("https://$host/api/health").get().build()
    } catch (e: Exception) { return Api.ServerPruefung.KEIN_BRIDATO }
    // Timeouts are reported separately; every other failure, including an unknown host, counts as
    // KEIN_HTTPS.
    return try {
        Api.pruefClient.newCall(req).execute().use { r ->
            if (r.code != 200) return@use Api.ServerPruefung.KEIN_BRIDATO
            // A missing body is read as {} and unparsable JSON yields null, so both end as
            // KEIN_BRIDATO.
            val h = try { Api.json.decodeFromString(HealthResponse.serializer(), r.body?.string() ?: "{}") } catch (e: Exception) { null }
            if (h?.status == "healthy") Api.ServerPruefung.OK else Api.ServerPruefung.KEIN_BRIDATO
        }
    } catch (e: SocketTimeoutException) { Api.ServerPruefung.ZEITABLAUF }
    catch (e: UnknownHostException) { Api.ServerPruefung.KEIN_HTTPS }
    catch (e: Exception) { Api.ServerPruefung.KEIN_HTTPS }
}
