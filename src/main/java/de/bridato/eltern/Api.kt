/*
 * Wraps all traffic with the server: the host and parent token live in SharedPreferences, requests
 * are built with OkHttp, run on the IO dispatcher, and JSON answers are decoded into the declared
 * types. Each endpoint method goes through call, then rawCall, then makeRequest, then client. Any
 * status outside 2xx becomes an ApiException that carries the code. init must run before anything
 * reads server or token, and while Demo.aktiv is set, rawCall answers from Demo without touching
 * the network.
 */
package de.bridato.eltern

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Kommunikation mit dem BridaTo-Server.
 */
object Api {
    /**
     * Reading server or token before init throws UninitializedPropertyAccessException, so callers
     * that may run early should check isReady first.
     */
    lateinit var prefs: SharedPreferences
    val isReady get() = ::prefs.isInitialized

    /**
     * Opens the private preferences file "bridato", which holds both server and token.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("bridato", Context.MODE_PRIVATE)
    }

    var server: String
        get() = prefs.getString("server", "") ?: ""
        set(v) = prefs.edit().putString("server", v).apply()

    /**
     * Sent as the X-Parent-Token header on every request built with auth = true. An empty string
     * is sent as is.
     */
    var token: String
        get() = prefs.getString("kita_parent_token", "") ?: ""
        set(v) = prefs.edit().putString("kita_parent_token", v).apply()

    /**
     * Tolerant decoding. Unknown keys are ignored, nulls or unknown enum values for non-nullable
     * fields fall back to their defaults, and missing nullable fields decode as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Used for all regular calls, with 25 seconds each to connect and to read.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    // Kurze Timeouts fuer die Pruefung der Serveradresse
    internal val pruefClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    internal fun makeRequest(method: String, path: String, body: String? = null, auth: Boolean = true): Request {
        if (server.isEmpty()) throw ApiException(T(R.string.fehler_adresse_ungueltig))
        val builder = Request.Builder()
            .url("https://$server/api$path")
        // Login, register, signup and signup groups pass auth = false, so they are sent without a
        // token.
        if (auth) builder.header("X-Parent-Token", token)

        val mediaType = "application/json".toMediaType()
        val rb = body?.toRequestBody(mediaType)

        // OkHttp requires a body for POST and similar methods, so the else branch sends an empty
        // JSON body when none is given. GET never carries one.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> {
                // Mit Body oder ohne Body
                if (rb != null) builder.delete(rb) else builder.delete()
            }
            else -> builder.method(method, rb ?: "".toRequestBody(mediaType))
        }
        return builder.build()
    }

    /**
     * The type is reified so that call can pick the decoder from the caller's expected type. For
     * example, me() infers T = Me from its return type.
     */
    @Suppress("UNCHECKED_CAST")
    suspend inline fun <reified T> call(method: String, path: String, jsonBody: JsonObject? = null, auth: Boolean = true): T {
        // OkHttp's execute blocks the thread, so the whole exchange is moved to Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            val text = rawCall(method, path, jsonBody?.toString(), auth)
            // Endpoints declared with Unit skip decoding, so an empty or non-JSON success body
            // does not fail them.
            if (T::class == Unit::class) Unit as T else json.decodeFromString<T>(text)
        }
    }

    /** Liefert den Antworttext; bei Status ausserhalb 2xx eine ApiException mit Code. */
    fun rawCall(method: String, path: String, body: String?, auth: Boolean): String {
        // Demo mode returns before the server check in makeRequest, so it works even with no
        // server stored.
        if (Demo.aktiv) return Demo.antwort(method, path)
        val request = makeRequest(method, path, body, auth)
        // use closes the response even when the ApiException below is thrown.
        return client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            val code = response.code
            // For an error, the server's detail field becomes the message when the body parses as
            // APIErrorDetail. Otherwise a generic text with the status code is used. The numeric
            // code is kept for callers, such as the 413 check in sendeBild.
            if (code !in 200..299) {
                val detail = try {
                    json.decodeFromString<APIErrorDetail>(text).detail
                } catch (e: Exception) {
                    null
                }
                throw ApiException(detail ?: T(R.string.fehler_serverfehler, response.code), response.code)
            }
            text
        }
    }

    /** Rohdaten (Bilder, Sprachnachrichten) ueber [de.bridato.eltern.rawData], im Demo-Modus leer. */
    suspend fun rawData(path: String): ByteArray {
        // The actual fetch runs on the IO dispatcher because it may block.
        return withContext(Dispatchers.IO) {
            de.bridato.eltern.rawData(path)
        }
    }

    // ─── Endpunkte ─────────────────────────────────────────────────────

    /** Prueft, ob unter der Adresse ein BridaTo-Server antwortet. */
    suspend fun pruefeServer(host: String): ServerPruefung = withContext(Dispatchers.IO) {
        // An HTTPS ping that succeeds gives OK. A timeout gives ZEITABLAUF at once, without trying
        // HTTP. Any other IOException, or a non-2xx HTTPS answer, falls through to the plain HTTP
        // check. SocketTimeoutException extends IOException, so its catch must come first.
        try {
            val antwort = pruefClient
                .newCall(Request.Builder().url("https://$host/api/kita/ping").get().build())
                .execute()
            // The response is closed before the result is returned.
            if (antwort.use { it.isSuccessful }) return@withContext ServerPruefung.OK
        } catch (_: SocketTimeoutException) {
            return@withContext ServerPruefung.ZEITABLAUF
        } catch (_: IOException) {
            // HTTPS nicht erreichbar, unten unverschluesselt gegenpruefen
        }
        try {
            val antwort = pruefClient
                .newCall(Request.Builder().url("http://$host/api/kita/ping").get().build())
                .execute()
            // A successful ping reached only over plain HTTP is reported as KEIN_HTTPS, so the
            // caller can reject or warn about the address.
            if (antwort.use { it.isSuccessful }) return@withContext ServerPruefung.KEIN_HTTPS
        } catch (_: IOException) {
            // auch unverschluesselt nicht erreichbar
        }
        // Reached when neither scheme answers with 2xx, including HTTP timeouts and error
        // statuses.
        ServerPruefung.KEIN_BRIDATO
    }

    /**
     * These are the results of pruefeServer. Only OK means the host can be used as server, because
     * makeRequest always uses HTTPS.
     */
    enum class ServerPruefung {
        /** BridaTo per HTTPS erreichbar */
        OK,
        /** BridaTo antwortet nur unverschluesselt */
        KEIN_HTTPS,
        /** Zeitueberschreitung beim Verbindungsaufbau */
        ZEITABLAUF,
        /** kein BridaTo unter dieser Adresse */
        KEIN_BRIDATO,
    }

    /**
     * This runs without a token because it is how one is obtained. The AuthResponse is decoded
     * from the server's answer.
     */
    suspend fun loginEmail(email: String, password: String): AuthResponse {
        return call("POST", "/kita/parent/login-email", jsonObj(
            "email" to email, "password" to password
        ), auth = false)
    }

    suspend fun register(code: String, email: String, password: String, name: String): AuthResponse {
        return call("POST", "/kita/parent/register", jsonObj(
            "code" to code, "email" to email, "password" to password, "name" to name
        ), auth = false)
    }

    suspend fun signup(name: String, email: String, password: String, group: String, childName: String) {
        call<Unit>("POST", "/kita/signup", jsonObj(
            "name" to name, "email" to email, "password" to password,
            "group" to group, "child_name" to childName
        ), auth = false)
    }

    suspend fun addChild(code: String): AddChildResponse {
        return call("POST", "/kita/parent/add-child", jsonObj(
            "code" to code
        ), auth = true)
    }

    suspend fun switchChild(id: String) {
        call<Unit>("POST", "/kita/parent/switch-child", jsonObj(
            "child_id" to id
        ), auth = true)
    }

    /**
     * date_to and note are left out of the body when they are null or empty. Only type and
     * date_from are always sent.
     */
    suspend fun sendAbsence(type: String, from: String, to: String?, note: String?) {
        val params = mutableListOf(
            "type" to type, "date_from" to from
        )
        if (!to.isNullOrEmpty()) params.add("date_to" to to)
        if (!note.isNullOrEmpty()) params.add("note" to note)
        // The list is spread into jsonObj's vararg parameters.
        call<Unit>("POST", "/kita/parent/absence", jsonObj(*params.toTypedArray()), auth = true)
    }

    suspend fun likeBoard(postId: String): LikeResponse {
        return call("POST", "/kita/parent/board/$postId/like", null, auth = true)
    }

    suspend fun sendInbox(text: String, subject: String) {
        call<Unit>("POST", "/kita/parent/messages", jsonObj(
            "text" to text, "subject" to subject
        ), auth = true)
    }

    suspend fun deleteInbox(id: String) {
        call<Unit>("DELETE", "/kita/parent/messages/$id", null, auth = true)
    }

    suspend fun chatDirect(childId: String): ChatGroup {
        return call("POST", "/kita/parent/chat/direct", jsonObj(
            "child_id" to childId
        ), auth = true)
    }

    suspend fun chatCreateGroup(name: String, childIds: List<String>): ChatGroup {
        return call("POST", "/kita/parent/chat/group", jsonObjWithList(
            "name", name, "child_ids", childIds
        ), auth = true)
    }

    suspend fun chatMessages(gid: String): ChatMessagesResponse {
        return call("GET", "/kita/parent/chat/$gid/messages", null, auth = true)
    }

    suspend fun chatSend(gid: String, text: String) {
        call<Unit>("POST", "/kita/parent/chat/$gid/messages", jsonObj(
            "text" to text
        ), auth = true)
    }

    /**
     * The first attempt limits the compressed image to 900,000 bytes.
     */
    suspend fun chatSendImage(gid: String, image: Bitmap, viewOnce: Boolean) {
        sendeBild(gid, image, viewOnce, 900_000)
    }

    /** Lehnt der Server das Bild mit 413 ab, einmal mit kleinerem Bild erneut versuchen. */
    private suspend fun sendeBild(gid: String, image: Bitmap, viewOnce: Boolean, maxBytes: Int) {
        val b64 = "data:image/jpeg;base64," + image.sdCompressedJpegBase64(maxBytes)
        try {
            call<Unit>("POST", "/kita/parent/chat/$gid/image", jsonObjMixed(mapOf(
                "image_b64" to b64, "mime" to "image/jpeg", "view_once" to viewOnce
            )), auth = true)
        } catch (e: ApiException) {
            // This allows at most two attempts. A 413 at 900,000 retries at 650,000, and a second
            // 413 fails the check maxBytes > 650,000 and is rethrown. Any other error is rethrown
            // at once.
            if (e.code == 413 && maxBytes > 650_000) {
                sendeBild(gid, image, viewOnce, 650_000)
            } else {
                throw e
            }
        }
    }

    /**
     * NO_WRAP keeps the Base64 text free of line breaks inside the JSON string. Duration is sent
     * in seconds.
     */
    suspend fun chatSendAudio(gid: String, data: ByteArray, seconds: Int) {
        call<Unit>("POST", "/kita/parent/chat/$gid/audio", jsonObjMixed(mapOf(
            "audio_b64" to "data:audio/m4a;base64," + Base64.encodeToString(data, Base64.NO_WRAP),
            "mime" to "audio/m4a", "duration" to seconds
        )), auth = true)
    }

    /**
     * Audio and images are fetched as raw bytes through rawData, not decoded as JSON.
     */
    suspend fun chatAudio(audioId: String): ByteArray {
        return rawData("/kita/parent/chat/audio/$audioId")
    }

    suspend fun chatDeleteMessage(mid: String) {
        call<Unit>("DELETE", "/kita/parent/chat/message/$mid", null, auth = true)
    }

    suspend fun chatDeleteGroup(gid: String) {
        call<Unit>("DELETE", "/kita/parent/chat/groups/$gid", null, auth = true)
    }

    suspend fun chatImage(imgId: String): ByteArray {
        return rawData("/kita/parent/chat/image/$imgId")
    }

    /** Meldet eine Chat-Nachricht. grund null oder leer => ohne Begruendung. */
    suspend fun chatReportMessage(mid: String, grund: String?): ReportResponse {
        // A reason that is null, empty or whitespace-only sends an empty JSON object instead of a
        // "grund" field.
        val body = if (!grund.isNullOrBlank()) jsonObj("grund" to grund) else jsonObjMixed(emptyMap())
        return call("POST", "/kita/parent/chat/message/$mid/report", body, auth = true)
    }

    /** Setzt den Absender einer Chat-Nachricht auf die Sperrliste. */
    suspend fun chatBlock(messageId: String): BlockResponse {
        return call("POST", "/kita/parent/chat/block", jsonObj("message_id" to messageId), auth = true)
    }

    suspend fun chatUnblock(kind: String, ref: String) {
        // ref is URL-encoded because it forms part of the path, and kind is appended as a query
        // parameter.
        call<Unit>("DELETE", "/kita/parent/chat/block/${URLEncoder.encode(ref, "UTF-8")}?kind=$kind", null, auth = true)
    }

    suspend fun hoursClaim(taskId: String) {
        call<Unit>("POST", "/kita/parent/hours/claim", jsonObj("task_id" to taskId), auth = true)
    }

    suspend fun hoursReport(entryId: String, note: String) {
        call<Unit>("POST", "/kita/parent/hours/report", jsonObj(
            "entry_id" to entryId, "note" to note
        ), auth = true)
    }

    suspend fun hoursRelease(entryId: String) {
        call<Unit>("POST", "/kita/parent/hours/release", jsonObj(
            "entry_id" to entryId
        ), auth = true)
    }

    suspend fun pollVote(pid: String, optionIds: List<String>) {
        call<Unit>("POST", "/kita/parent/polls/$pid/vote", jsonObjWithList(null, null, "option_ids", optionIds), auth = true)
    }

    suspend fun markSeen(section: String) {
        call<Unit>("POST", "/kita/parent/seen", jsonObj(
            "section" to section
        ), auth = true)
    }

    suspend fun uploadChildPhoto(image: Bitmap) {
        val b64 = "data:image/jpeg;base64," + image.toJpegBase64()
        call<Unit>("POST", "/kita/parent/child-photo", jsonObjMixed(mapOf("image_b64" to b64, "mime" to "image/jpeg")), auth = true)
    }

    /**
     * payment_ref is always the fixed value "manual", and amount is sent as a JSON number.
     */
    suspend fun topup(amount: Double) {
        call<Unit>("POST", "/kita/parent/meals/topup", jsonObjMixed(
            mapOf("amount" to amount, "payment_ref" to "manual")
        ), auth = true)
    }

    /**
     * Each call sets whether the child participates on one date. The date string is passed through
     * unchanged.
     */
    suspend fun setMealSignup(date: String, participating: Boolean) {
        call<Unit>("POST", "/kita/parent/meals/signup", jsonObjMixed(
            mapOf("date" to date, "participating" to participating)
        ), auth = true)
    }

    suspend fun setChildGender(value: String) {
        call<Unit>("POST", "/kita/parent/child-gender", jsonObj(
            "gender" to value
        ), auth = true)
    }

    suspend fun signupGroups(): SignupGroupsResponse {
        return call("GET", "/kita/signup/groups", null, auth = false)
    }

    // GET-Helfer
    suspend fun me(): Me = call("GET", "/kita/parent/me")
    suspend fun daily(): DailyResponse = call("GET", "/kita/parent/daily")
    suspend fun closingDays(): ClosingDaysResponse = call("GET", "/kita/parent/closing-days")
    suspend fun board(): BoardResponse = call("GET", "/kita/parent/board")
    suspend fun inbox(): InboxResponse = call("GET", "/kita/parent/messages")
    suspend fun chatGroups(): ChatGroupsResponse = call("GET", "/kita/parent/chat/groups")
    suspend fun chatContacts(): ChatContactsResponse = call("GET", "/kita/parent/chat/contacts")
    suspend fun chatBlocked(): BlockedResponse = call("GET", "/kita/parent/chat/blocked")
    suspend fun hours(): HoursResponse = call("GET", "/kita/parent/hours")
    suspend fun polls(): PollsResponse = call("GET", "/kita/parent/polls")
    suspend fun unread(): Unread = call("GET", "/kita/parent/unread")
    suspend fun meals(): MealsResponse = call("GET", "/kita/parent/meals")
    suspend fun menu(): MenuResponse = call("GET", "/kita/parent/menu")
    suspend fun mealSignup(): MealSignupResponse = call("GET", "/kita/parent/meals/signup")
    suspend fun recipes(): RecipesResponse = call("GET", "/kita/parent/recipes")
    suspend fun portfolio(): PortfolioResponse = call("GET", "/kita/parent/portfolio")
    suspend fun photoAlbum(): PhotoAlbumResponse = call("GET", "/kita/parent/photo-album")
    suspend fun consents(): ConsentsResponse = call("GET", "/kita/parent/consents")
}
