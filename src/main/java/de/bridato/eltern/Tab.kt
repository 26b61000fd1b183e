/*
 * Defines the tabs of the bottom bar. label and headerTitle resolve their string ids through T on
 * every read, so the text follows the language Texte currently holds, and is empty before
 * Texte.start. icon maps each entry to a fixed outlined icon.
 */
package de.bridato.eltern

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EscalatorWarning
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.ui.graphics.vector.ImageVector

/** Die Tabs der unteren Leiste, je mit Beschriftung, Überschrift und Symbol. */
enum class Tab(private val labelId: Int, private val headerId: Int) {
    /**
     * The first id is the short bar label and the second the large header title. Both are looked
     * up anew on each access and never cached.
     */
    UEBERSICHT(R.string.tab_uebersicht, R.string.tab_uebersicht_gross),
    PINNWAND(R.string.tab_pinnwand, R.string.tab_pinnwand_gross),
    CHAT(R.string.tab_chat, R.string.tab_chat_gross),
    MEIN_KIND(R.string.tab_mein_kind, R.string.tab_mein_kind_gross),
    MEHR(R.string.tab_mehr, R.string.tab_mehr_gross);

    /** Beschriftung in der Leiste. */
    val label: String get() = T(labelId)
    /** Große Überschrift oben. */
    val headerTitle: String get() = T(headerId)
    /**
     * This when is exhaustive over the five entries, so a new tab without an icon here fails to
     * compile.
     */
    val icon: ImageVector get() = when (this) {
        UEBERSICHT -> Icons.Outlined.Home
        PINNWAND -> Icons.Outlined.PushPin
        CHAT -> Icons.Outlined.ChatBubbleOutline
        MEIN_KIND -> Icons.Outlined.EscalatorWarning
        MEHR -> Icons.Outlined.Menu
    }
}
