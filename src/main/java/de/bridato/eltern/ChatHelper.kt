package de.bridato.eltern

/** Helfer für den Chat. */
object ChatHelper {
    /** Titel eines Gruppeneintrags: 1:1-Chats nehmen den Namen
     *  des Mitglieds, das nicht das eigene Kind ist. */
    fun title(g: ChatGroup, me: Me?): String {
        if (g.type == "direct") {
            val eigene = me?.child?.id?.value
            // Without an own child id, the first member with any child_id is chosen.
            val andere = g.members?.firstOrNull { it.child_id?.value != eigene }
            return andere?.name ?: T(R.string.chat_familie)
        }
        return g.name ?: if (g.type == "admin") T(R.string.chat_kita_gruppe) else T(R.string.chat_gruppe)
    }

    /** Text für "heute" oder ausgeschriebener Wochentag; nicht lesbare Daten werden roh zurückgegeben. */
    fun dayLabel(iso: String?): String {
        val tag = (iso ?: "").take(10)
        if (tag == DateHelper.today()) return T(R.string.datum_heute_gross)
        // Unparseable input returns only its first ten characters, not the full string.
        val datum = DateHelper.parseIso(tag) ?: return tag
        return java.text.SimpleDateFormat("EEEE, dd.MM.",
            java.util.Locale.forLanguageTag(Sprachen.kennung)).format(datum)
    }
}
