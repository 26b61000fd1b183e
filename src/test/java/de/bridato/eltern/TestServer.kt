/*
 * Runs one MockWebServer over HTTPS for the whole test JVM, started when the object is first used,
 * and answers from a map keyed by method and path with /api and any query removed. Tests call
 * reset, register answers, then launch, which stores the server address and token in the app's
 * preferences before starting MainActivity; bodies then reads what the app sent. The answer map
 * and the request log are synchronized collections because the dispatcher fills and reads them on
 * server threads while tests change them.
 */
package de.bridato.eltern

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.FileInputStream
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Test helper: an HTTPS server on this machine that the app trusts (its key is the trust store
 * that surefire names), answering "METHOD /api/path" from [answer]; unknown paths get 404.
 */
object TestServer {
    private val answers = Collections.synchronizedMap(mutableMapOf<String, MockResponse>())
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    private val server = MockWebServer().apply {
        // Both javax.net.ssl system properties must be set; a missing one makes getProperty return
        // null and startup fail.
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, pass) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        useHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory, false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // For example "GET /api/kita/parent/me?x=1" becomes the key "GET /kita/parent/me".
                val key = "${request.method} ${request.path!!.substringBefore('?').removePrefix("/api")}"
                return answers[key] ?: MockResponse().setResponseCode(404).setBody("""{"detail": "unbekannt: $key"}""")
            }
        }
        start()
    }

    /** Server address as typed on the setup screen. */
    val address: String get() = "127.0.0.1:${server.port}"

    /** Answers [method] [path] (without /api and query) with [body] and status [code]. */
    fun answer(method: String, path: String, body: String = "{}", code: Int = 200) {
        answers["$method $path"] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** Forgets all answers and recorded requests. */
    fun reset() { answers.clear(); requests.clear() }

    /** Bodies of the requests received for [method] [path] (without /api). */
    fun bodies(method: String, path: String): List<String> = synchronized(requests) {
        // Reads a clone of each body, so the recorded buffer stays unread for later calls.
        requests.filter { it.method == method && it.path!!.substringBefore('?') == "/api$path" }.map { it.body.clone().readUtf8() }
    }

    /** Starts MainActivity logged in at this server ([token] stored), or at setup with an empty [server]. */
    fun launch(server: String = address, token: String = "test-token"): ActivityScenario<MainActivity> {
        Demo.beenden()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bridato", Context.MODE_PRIVATE)
            .edit().putString("server", server).putString("kita_parent_token", token).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
