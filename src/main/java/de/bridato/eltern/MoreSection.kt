/*
 * Lists the sections of the More tab, each pairing a title and subtitle string resource with a
 * colour and an outlined Material icon. Only resource ids are stored, and the text is looked up
 * through T on every read. The icon comes from a when over the entries, not from a constructor
 * field.
 */
package de.bridato.eltern

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/** Die Bereiche im „Mehr“-Tab. */
internal enum class MoreSection(
    private val labelId: Int,
    private val subId: Int,
    val colorHex: Long,
) {
    /**
     * colorHex is a 24-bit RGB value with no alpha byte, written without leading zeros: 0xD9488 is
     * 0x0D9488.
     */
    STUNDEN(R.string.mehr_stunden, R.string.mehr_stunden_sub, 0xD9488L),
    UMFRAGEN(R.string.mehr_umfragen, R.string.mehr_umfragen_sub, 0x6D28D9L),
    POSTFACH(R.string.mehr_postfach, R.string.mehr_postfach_sub, 0x2563EBL),
    ESSENSPLAN(R.string.mehr_essensplan, R.string.mehr_essensplan_sub, 0x16A34AL),
    ESSENSGELD(R.string.mehr_essensgeld, R.string.mehr_essensgeld_sub, 0xD97706L),
    KOCHBUCH(R.string.mehr_kochbuch, R.string.mehr_kochbuch_sub, 0xB45309L),
    PORTFOLIO(R.string.mehr_portfolio, R.string.mehr_portfolio_sub, 0xBE185DL),
    FOTOALBUM(R.string.mehr_fotoalbum, R.string.mehr_fotoalbum_sub, 0xF766EL);

    /**
     * Each access calls T again rather than caching, so callers always get T's current result.
     */
    val label: String get() = T(labelId)
    val sub: String get() = T(subId)

    /**
     * The when covers all eight entries with no else branch, so adding a section without an icon
     * fails to compile.
     */
    val icon: ImageVector get() = when (this) {
        STUNDEN -> Icons.Outlined.Schedule
        UMFRAGEN -> Icons.Outlined.BarChart
        POSTFACH -> Icons.Outlined.MailOutline
        ESSENSPLAN -> Icons.Outlined.Restaurant
        ESSENSGELD -> Icons.Outlined.CreditCard
        KOCHBUCH -> Icons.Outlined.MenuBook
        PORTFOLIO -> Icons.Outlined.PhotoLibrary
        FOTOALBUM -> Icons.Outlined.Collections
    }
}
