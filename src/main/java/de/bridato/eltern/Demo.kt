/*
 * Supplies fixed JSON responses in place of server replies while a demo flag stored in preferences
 * is switched on. `antwort` is the only public entry point for data: it strips the query from the
 * path, acknowledges every write, and hands each known GET path to a private builder. Each builder
 * fills a raw-string JSON template with translated texts, escaped by `j` so that quotes,
 * backslashes and line breaks cannot break the string literal, and with dates computed from the
 * current clock. As a result the demo data always looks recent relative to today. Nothing is
 * cached, so every call rebuilds its response, and the only shared state is the `aktiv`
 * preference.
 */
package de.bridato.eltern

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Eltern: feste Beispieldaten für den Demo-Modus anstelle der Server-Antworten. */
object Demo {

    /**
     * Used both as a plain id and inside "child:" references, so the child returned by me(), the
     * demo family's chat memberships, its own chat message and the mailbox entries all point to
     * the same child.
     */
    private const val KIND_ID = "demo-kind"
    /**
     * Preference key under which the demo flag is stored as a boolean.
     */
    private const val SCHLUESSEL = "demo_modus"

    /**
     * While Api.isReady is false, reading returns false and writing is silently dropped, so the
     * flag cannot be set before Api is ready. SharedPreferences.apply() updates the in-memory
     * value at once and writes to disk in the background, so a read right after the setter already
     * sees the new value.
     */
    var aktiv: Boolean
        get() = if (Api.isReady) Api.prefs.getBoolean(SCHLUESSEL, false) else false
        set(v) { if (Api.isReady) Api.prefs.edit().putBoolean(SCHLUESSEL, v).apply() }

    /**
     * Only clears the flag, under the same readiness guard as the setter. If Api is not ready,
     * this does nothing, but the getter already reports false in that case.
     */
    fun beenden() { aktiv = false }

    /** Übersetzten Text so maskieren, dass er in einen JSON-String passt. */
    private fun j(id: Int): String = T(id).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")

    // Datumswerte relativ zum aktuellen Zeitpunkt

    private fun fmt(muster: String, d: Date): String =
        SimpleDateFormat(muster, Locale("de", "DE")).format(d)

    /** "yyyy-MM-dd" für heute + [versatz] Tage. */
    private fun tag(versatz: Int): String =
        fmt("yyyy-MM-dd", Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, versatz) }.time)

    /** ISO-Zeitstempel für "vor [stundenVorher] Stunden". */
    private fun stempel(stundenVorher: Number): String =
        fmt("yyyy-MM-dd'T'HH:mm:ss", Calendar.getInstance().apply {
            // Converts hours to whole minutes, truncating toward zero, and subtracts them, so
            // fractional hours also work. For example, 1.5 gives 90 minutes back and 600 gives
            // 36000 minutes, which is 25 days. The result is local time with no zone offset.
            add(Calendar.MINUTE, -(stundenVorher.toDouble() * 60).toInt())
        }.time)

    /** Montag der aktuellen Woche. */
    private fun wochenStart(): Calendar =
        Calendar.getInstance().apply {
            // Calendar numbers the days from Sunday = 1 to Saturday = 7, so (dow + 5) % 7 is the
            // distance back to Monday. Monday gives (2+5)%7 = 0, Wednesday gives (4+5)%7 = 2, and
            // Sunday gives (1+5)%7 = 6, which goes back to the Monday before it. The time of day
            // is kept, but callers only format the date.
            add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
        }

    /** Datum [tagNummer] Tage nach dem Montag dieser Woche (0 = Mo). */
    private fun inDieserWoche(tagNummer: Int): String =
        fmt("yyyy-MM-dd", wochenStart().apply { add(Calendar.DAY_OF_YEAR, tagNummer) }.time)

    /**
     * Liefert die Demo-Antwort für eine Anfrage. Lesende GETs bekommen
     * Beispieldaten, alle anderen Methoden werden nur bestätigt.
     */
    fun antwort(methode: String, pfad: String): String {
        // Drops the query, so "/kita/parent/polls?x=1" is answered exactly like
        // "/kita/parent/polls".
        val ohneQuery = pfad.substringBefore("?")
        // Any non-GET method, including PUT or DELETE, only gets an acknowledgement, and only a
        // path ending in /login-email gets a token object. Writes therefore never change the demo
        // data, and the next GET returns the same content as before.
        if (methode != "GET") return if (ohneQuery.endsWith("/login-email"))
            """{"token":"demo-token"}""" else """{"ok": true}"""
        // Exact paths are checked first, so "/kita/parent/chat/groups" and
        // "/kita/parent/chat/contacts" never reach the chat pattern in the else branch. Any other
        // path that starts with "/kita/parent/chat/" and ends with "/messages", such as
        // "/kita/parent/chat/cg2/messages", gets the same message list whatever the group id.
        // Unknown GET paths receive an empty object.
        return when (ohneQuery) {
            "/kita/parent/me"             -> me()
            "/kita/parent/daily"          -> tagesInfo()
            "/kita/parent/closing-days"   -> schliesstage()
            "/kita/parent/board"          -> pinnwand()
            "/kita/parent/messages"       -> postfach()
            "/kita/parent/hours"          -> stunden()
            "/kita/parent/polls"          -> umfragen()
            "/kita/parent/meals"          -> essensgeld()
            "/kita/parent/menu"           -> essensplan()
            "/kita/parent/meals/signup"   -> essensAnmeldung()
            "/kita/parent/recipes"        -> kochbuch()
            "/kita/parent/portfolio"      -> portfolio()
            "/kita/parent/photo-album"    -> fotoalbum()
            "/kita/parent/consents"       -> einwilligungen()
            "/kita/parent/chat/groups"    -> chatGruppen()
            "/kita/parent/chat/contacts"  -> chatKontakte()

            // Chat: Nachrichten einer Gruppe
            else -> if (ohneQuery.startsWith("/kita/parent/chat/") &&
                    ohneQuery.endsWith("/messages")) chatNachrichten()
                else if (ohneQuery == "/updates/current-version") """{"version": "8.23"}"""
                else "{}"
        }
    }

    // Chat: Gruppen, Kontakte und Nachrichten

    private fun chatGruppen() = """

        {"groups": [
          {"id": "cg1", "type": "admin", "name": "${j(R.string.demo_chat_gruppe)}",
           "kita_group": "${j(R.string.demo_gruppe)}", "member_count": 9,
           "created_at": "${stempel(600)}", "last_at": "${stempel(3)}",
           "last_preview": "${j(R.string.demo_chat3)}",
           "deletable": false, "parent_deletable": true,
           "members": [
             {"kind": "staff", "ref": "s1", "name": "${j(R.string.demo_erzieherin)}", "child_id": null},
             {"kind": "parent", "ref": "child:$KIND_ID", "name": "${j(R.string.demo_familie)}", "child_id": "$KIND_ID"},
             {"kind": "parent", "ref": "child:k2", "name": "${j(R.string.demo_familie2)}", "child_id": "k2"},
             {"kind": "parent", "ref": "child:k3", "name": "${j(R.string.demo_familie3)}", "child_id": "k3"}]},
          {"id": "cg2", "type": "direct", "name": "${j(R.string.demo_familie2)}",
           "kita_group": null, "member_count": 2,
           "created_at": "${stempel(300)}", "last_at": "${stempel(28)}",
           "last_preview": "${j(R.string.demo_chat_direkt)}",
           "deletable": true, "parent_deletable": true,
           "members": [
             {"kind": "parent", "ref": "child:$KIND_ID", "name": "${j(R.string.demo_familie)}", "child_id": "$KIND_ID"},
             {"kind": "parent", "ref": "child:k2", "name": "${j(R.string.demo_familie2)}", "child_id": "k2"}]}]}
    """.trimIndent()

    /**
     * Lists k2 to k4 but not the demo child itself. k4 appears only here and in no chat group.
     */
    private fun chatKontakte() = """

        {"contacts": [
          {"child_id": "k2", "name": "${j(R.string.demo_familie2)}", "group": "${j(R.string.demo_gruppe)}"},
          {"child_id": "k3", "name": "${j(R.string.demo_familie3)}", "group": "${j(R.string.demo_gruppe)}"},
          {"child_id": "k4", "name": "${j(R.string.demo_familie4)}", "group": "${j(R.string.demo_gruppe)}"}],
         "group": "${j(R.string.demo_gruppe)}"}
    """.trimIndent()

    /**
     * Timestamps of 26, 25, 24 and 3 hours ago keep the messages in chronological order. The last
     * message reuses demo_chat3 at three hours, matching last_preview and last_at of group cg1.
     * Only c3 has mine set to true, and its sender_ref "child:$KIND_ID" matches the demo family's
     * membership entry.
     */
    private fun chatNachrichten() = """

        {"messages": [
          {"id": "c1", "sender_kind": "staff", "sender_ref": "s1",
           "sender_name": "${j(R.string.demo_erzieherin)}", "kind": "text",
           "created_at": "${stempel(26)}", "mine": false,
           "text": "${j(R.string.demo_chat1)}"},
          {"id": "c2", "sender_kind": "parent", "sender_ref": "child:k2",
           "sender_name": "${j(R.string.demo_familie2)}", "kind": "text",
           "created_at": "${stempel(25)}", "mine": false,
           "text": "${j(R.string.demo_chat2)}"},
          {"id": "c3", "sender_kind": "parent", "sender_ref": "child:$KIND_ID",
           "sender_name": "${j(R.string.demo_familie)}", "kind": "text",
           "created_at": "${stempel(24)}", "mine": true,
           "text": "${j(R.string.demo_chat_eigen)}"},
          {"id": "c4", "sender_kind": "staff", "sender_ref": "s1",
           "sender_name": "${j(R.string.demo_erzieherin)}", "kind": "text",
           "created_at": "${stempel(3)}", "mine": false,
           "text": "${j(R.string.demo_chat3)}"}]}
    """.trimIndent()

    // Einwilligungen und Abholpersonen

    private fun einwilligungen() = """

        {"photo_consent": true, "photo_consent_date": "${stempel(2000)}",
         "consents": {"photo_internal": true, "photo_public": false,
                      "photo_press": false, "excursions": true,
                      "emergency_medication": true, "walk_home_alone": null,
                      "data_sharing": null},
         "custom": [],
         "pickup_persons": [
           {"name": "${j(R.string.demo_abholer1)}", "relation": "${j(R.string.demo_oma)}"},
           {"name": "${j(R.string.demo_abholer2)}", "relation": "${j(R.string.demo_nachbarin)}"}]}
    """.trimIndent()

    // Essensgeld: Kontostand und Buchungen

    private fun essensgeld() = """

        {"balance": 46.5, "meal_price": 3.5, "paypal_enabled": false,
         "transactions": [
           {"date": "${stempel(200)}", "type": "topup", "amount": 60.0,
            "method": "transfer", "ref": "${j(R.string.demo_aufladung)}"},
           {"date": "${stempel(74)}", "type": "meal", "amount": -3.5,
            "method": null, "ref": null},
           {"date": "${stempel(50)}", "type": "meal", "amount": -3.5,
            "method": null, "ref": null},
           {"date": "${stempel(26)}", "type": "meal", "amount": -3.5,
            "method": null, "ref": null}]}
    """.trimIndent()

    // Stammdaten des Kindes, heutiger Check-in und Konto

    private fun me() = """

        {"child": {"id": "$KIND_ID", "first_name": "${j(R.string.demo_kind_vorname)}",
                   "last_name": "${j(R.string.demo_familie_name)}", "photo": null,
                   "group": "${j(R.string.demo_gruppe)}", "gender": "w",
                   "birthdate": "${tag(-1600)}", "start_date": "${tag(-720)}",
                   "allergies": "${j(R.string.demo_allergie)}"},
         "today": {"check_in": "${stempel(4)}", "check_out": null},
         "meal_balance": 46.5,
         "account": {"email": "demo@demo-kita.example",
                     "name": "${j(R.string.demo_familie)}"},
         "children": [], "current_child_id": "$KIND_ID"}
    """.trimIndent()

    /**
     * Posts are ordered newest first (20, 70 and 150 hours ago). Only p1 carries an image key, set
     * to an empty string, while p2 and p3 leave it out.
     */
    private fun pinnwand() = """

        {"posts": [
          {"id": "p1", "organization_id": null, "title": "${j(R.string.demo_pin1_titel)}",
           "text": "${j(R.string.demo_pin1_text)}", "image": "",
           "author_name": "${j(R.string.demo_leitung)}",
           "created_at": "${stempel(20)}", "like_count": 7, "liked": false},
          {"id": "p2", "organization_id": null, "title": "${j(R.string.demo_pin2_titel)}",
           "text": "${j(R.string.demo_pin2_text)}", "author_name": "${j(R.string.demo_leitung)}",
           "created_at": "${stempel(70)}", "like_count": 12, "liked": true},
          {"id": "p3", "organization_id": null, "title": "${j(R.string.demo_pin3_titel)}",
           "text": "${j(R.string.demo_pin3_text)}", "author_name": "${j(R.string.demo_leitung)}",
           "created_at": "${stempel(150)}", "like_count": 3, "liked": false}]}
    """.trimIndent()

    /**
     * Two entries dated 9 and 34 days ago, each with a single empty photo string. photo_consent is
     * true here, as it is in einwilligungen().
     */
    private fun portfolio() = """

        {"entries": [
          {"id": "pf1", "title": "${j(R.string.demo_portfolio1)}",
           "text": "${j(R.string.demo_portfolio1_text)}", "date": "${tag(-9)}",
           "photos": [""]},
          {"id": "pf2", "title": "${j(R.string.demo_portfolio2)}",
           "text": "${j(R.string.demo_portfolio2_text)}", "date": "${tag(-34)}",
           "photos": [""]}],
         "photo_consent": true}
    """.trimIndent()

    /**
     * Newest first at 6, 52 and 96 hours. Only the newest message from the Kita is unread, and m2
     * is the family's own message ("from": "parent").
     */
    private fun postfach() = """

        {"messages": [
          {"id": "m1", "organization_id": null, "child_id": "$KIND_ID",
           "from": "kita", "subject": "${j(R.string.demo_post1_betreff)}",
           "text": "${j(R.string.demo_post1_text)}", "created_at": "${stempel(6)}",
           "read": false},
          {"id": "m2", "organization_id": null, "child_id": "$KIND_ID",
           "from": "parent", "subject": "${j(R.string.demo_post2_betreff)}",
           "text": "${j(R.string.demo_post2_text)}", "created_at": "${stempel(52)}",
           "read": true},
          {"id": "m3", "organization_id": null, "child_id": "$KIND_ID",
           "from": "kita", "subject": "${j(R.string.demo_post3_betreff)}",
           "text": "${j(R.string.demo_post3_text)}", "created_at": "${stempel(96)}",
           "read": true}]}
    """.trimIndent()

    // Drei kommende Schließtage plus die Termine aus termine()

    private fun schliesstage() = """

        {"closing_days": [
          {"date": "${tag(21)}", "name": "${j(R.string.demo_schliesstag1)}"},
          {"date": "${tag(48)}", "name": "${j(R.string.demo_schliesstag2)}"},
          {"date": "${tag(120)}", "name": "${j(R.string.demo_schliesstag3)}"}],
         "excursions": [${termine()}]}
    """.trimIndent()

    // Elternstunden: geleistete Einträge und offene Aufgaben

    private fun stunden() = """

        {"target": 12.0, "done": 5.0, "pending": 3.0, "open": 4.0,
         "buyout_per_hour": 15.0,
         "entries": [
           {"id": "e1", "title": "${j(R.string.demo_stunden1)}", "hours": 5.0,
            "status": "confirmed", "confirmed_at": "${stempel(700)}"},
           {"id": "e2", "title": "${j(R.string.demo_stunden2)}", "hours": 3.0,
            "status": "done", "confirmed_at": null}],
         "available_tasks": [
           {"id": "t1", "organization_id": null, "title": "${j(R.string.demo_aufgabe1)}",
            "description": "${j(R.string.demo_aufgabe1_text)}", "hours": 3.0, "free": 3,
            "date": "${tag(9)}", "location": "${j(R.string.demo_ort_garten)}",
            "image_id": null},
           {"id": "t2", "organization_id": null, "title": "${j(R.string.demo_aufgabe2)}",
            "description": "${j(R.string.demo_aufgabe2_text)}", "hours": 4.0, "free": 4,
            "date": "${tag(16)}", "location": "${j(R.string.demo_ort_halle)}",
            "image_id": null}]}
    """.trimIndent()

    // Tagesbericht für heute

    private fun tagesInfo() = """

        {"entries": [
          {"date": "${tag(0)}", "meals": "${j(R.string.demo_gericht1)}",
           "mood": "${j(R.string.demo_tag_stimmung)}",
           "sleep_from": "12:30", "sleep_to": "13:45", "diaper": "",
           "activities": "${j(R.string.demo_tag_text)}", "note": ""}]}
    """.trimIndent()

    // Eine offene Umfrage ohne eigene Stimme und eine geschlossene mit Stimme

    private fun umfragen() = """

        {"polls": [
          {"id": "u1", "question": "${j(R.string.demo_umfrage1)}", "open": true,
           "ends_at": "${tag(5)}", "multi": false,
           "options": [{"id": "o1", "text": "${j(R.string.demo_umfrage1_a)}"},
                       {"id": "o2", "text": "${j(R.string.demo_umfrage1_b)}"},
                       {"id": "o3", "text": "${j(R.string.demo_umfrage1_c)}"}],
           "counts": {"o1": 8, "o2": 5, "o3": 2}, "total_votes": 15,
           "my_vote": []},
          {"id": "u2", "question": "${j(R.string.demo_umfrage2)}", "open": false,
           "ends_at": "${tag(-3)}", "multi": false,
           "options": [{"id": "o4", "text": "${j(R.string.allg_ja)}"},
                       {"id": "o5", "text": "${j(R.string.allg_nein)}"}],
           "counts": {"o4": 17, "o5": 2}, "total_votes": 19,
           "my_vote": ["o4"]}]}
    """.trimIndent()

    // Speiseplan dieser Woche: Mo–Fr verweisen auf die Gerichte g1..g5

    private fun essensplan() = """{"week_start": "${inDieserWoche(0)}",
                   "menu": {${listOf("mo", "di", "mi", "do", "fr").mapIndexed { i, t -> "\"$t\": {\"dish_id\": \"g${i + 1}\", \"text\": \"\"}" }.joinToString(",")}},
                   "dishes": {${(1..5).map { "\"g$it\": {\"name\": \"${j(gerichtId(it))}\", \"allergens\": \"${j(allergenId(it))}\", \"image\": \"\"}" }.joinToString(",")}},
                   "child_allergies": "${j(R.string.demo_allergie)}"}"""

    /**
     * Builds six photos al1 to al6. Photo n is dated 3·n days back, so al1 is 3 days ago and al6
     * is 18 days ago. Its title comes from albumId(n), which counts from 1.
     */
    private fun fotoalbum() = """{"photos": [${(1..6).map { """{"id": "al$it", "image": "", "title": "${j(albumId(it))}",
                 "date": "${tag(-3 * it)}", "allow_download": true}""" }.joinToString(",")}]}"""

    /**
     * Recipes r1 to r5 use the same gerichtId and allergenId lookups as the dishes g1 to g5 in
     * essensplan(). Recipe rN therefore shows the same name and allergens as dish gN, for example
     * r2 and the Tuesday dish g2.
     */
    private fun kochbuch() = """{"recipes": [${(1..5).map { """{"id": "r$it", "organization_id": null, "name": "${j(gerichtId(it))}",
                 "description": "${j(rezeptTextId(it))}", "allergens": "${j(allergenId(it))}",
                 "image": "", "servings": "${j(R.string.demo_rezept_portionen)}",
                 "ingredients": "${j(zutatenId(it))}", "preparation": "${j(zubereitungId(it))}"}""" }.joinToString(",")}]}"""

    // Werktage der nächsten 15 Tage; jeder vierte Tag ist abgemeldet

    private fun essensAnmeldung() = """{"billing_mode": "daily", "meal_price": 3.5, "monthly_amount": null,
                   "days": [${(0..14).mapNotNull { i ->
                       val dow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, i) }.get(Calendar.DAY_OF_WEEK)
                       if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) null else """{"date": "${tag(i)}", "participating": ${if (i % 4 == 3) "false" else "true"}}"""
                   }.joinToString(",")}]}"""

    // Acht wöchentliche Termine, jeweils mittwochs ab dieser Woche

    private fun termine(): String {
        // Five titles are spread over eight dates by n % 5, so n = 0 and n = 5 both get
        // demo_ausflug. Only those two also get the excursion note.
        val titel = listOf(R.string.demo_ausflug, R.string.demo_termin_turnen,
            R.string.demo_termin_vorlesen, R.string.demo_termin_waldtag, R.string.demo_termin_foto)
        // Returns the objects joined by commas without brackets, and schliesstage() wraps them in
        // the excursions array. inDieserWoche(n*7 + 2) is the Wednesday of week n: n = 0 is this
        // week's Wednesday even if it has passed, and n = 7 is seven weeks later.
        return (0..7).joinToString(",") { n ->
            val titelId = titel[n % titel.size]
            """{"id": "a${n}a", "date": "${inDieserWoche(n * 7 + 2)}",
                 "title": "${j(titelId)}", "note": "${if (n % titel.size == 0) j(R.string.demo_ausflug_notiz) else ""}"}"""
        }
    }

    /**
     * The index counts from 1, so i = 1 gives the first dish and any i outside 1..5 throws
     * IndexOutOfBoundsException. The list is rebuilt on every call.
     */
    private fun gerichtId(i: Int) = listOf(
        R.string.demo_gericht1,
        R.string.demo_gericht2,
        R.string.demo_gericht3,
        R.string.demo_gericht4,
        R.string.demo_gericht5
    )[i - 1]

    /**
     * Allergen texts in the same order as the dishes in gerichtId, so index i describes dish i.
     * Valid range is 1..5.
     */
    private fun allergenId(i: Int) = listOf(
        R.string.demo_allergene1,
        R.string.demo_allergene2,
        R.string.demo_allergene3,
        R.string.demo_allergene4,
        R.string.demo_allergene5
    )[i - 1]

    /**
     * Six album titles for fotoalbum(). Valid range is 1..6, one more than the other lookups.
     */
    private fun albumId(i: Int) = listOf(
        R.string.demo_album1,
        R.string.demo_album2,
        R.string.demo_album3,
        R.string.demo_album4,
        R.string.demo_album5,
        R.string.demo_album6
    )[i - 1]

    /**
     * Recipe descriptions, with index i belonging to dish i from gerichtId. Valid range is 1..5.
     */
    private fun rezeptTextId(i: Int) = listOf(
        R.string.demo_rezept1_text,
        R.string.demo_rezept2_text,
        R.string.demo_rezept3_text,
        R.string.demo_rezept4_text,
        R.string.demo_rezept5_text
    )[i - 1]

    /**
     * Ingredient texts for the recipes, using the same 1..5 order as gerichtId.
     */
    private fun zutatenId(i: Int) = listOf(
        R.string.demo_rezept1_zutaten,
        R.string.demo_rezept2_zutaten,
        R.string.demo_rezept3_zutaten,
        R.string.demo_rezept4_zutaten,
        R.string.demo_rezept5_zutaten
    )[i - 1]

    /**
     * Preparation texts for the recipes, using the same 1..5 order. Any new dish needs an entry in
     * all five dish lookups, and the ranges in essensplan() and kochbuch() must change with them.
     */
    private fun zubereitungId(i: Int) = listOf(
        R.string.demo_rezept1_zubereitung,
        R.string.demo_rezept2_zubereitung,
        R.string.demo_rezept3_zubereitung,
        R.string.demo_rezept4_zubereitung,
        R.string.demo_rezept5_zubereitung
    )[i - 1]
}
