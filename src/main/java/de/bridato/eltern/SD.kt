/*
 * Central design values as a singleton: solid colors built through col, gradient brushes combined
 * from some of those colors, and paired colors for date badges, all created once when SD is first
 * accessed.
 */
package de.bridato.eltern

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** SD: Designtokens (Farben, Verlaeufe, Maskottchen). */
object SD {
    val ink = col(0x132A33L)
    val mut = col(0x7C8B94L)
    val gold = col(0xF5B82EL)
    val gold2 = col(0xD97706L)
    val teal = col(0x0F766EL)
    val teal3 = col(0x14B8A6L)
    val mint = col(0x10B981L)
    val mint2 = col(0x059669L)
    val pageBG = col(0xF4F8F9L)
    val fieldBG = col(0xF0F4F6L)
    val rose = col(0xF43F5EL)
    val purpleDeep = col(0x3B1D8FL)
    val purple = col(0x6D28D9L)
    val purpleLight = col(0x8B5CF6L)

    val mascot = "🦒"

    /**
     * Reuses teal3 and teal, so changing either field also changes this gradient; the default
     * linearGradient runs from top-left to bottom-right.
     */
    val tealGrad: Brush = Brush.linearGradient(listOf(teal3, teal))
    val goldGrad: Brush = Brush.linearGradient(listOf(col(0xFBBF24L), gold2))
    /**
     * Three color stops are spread evenly along the gradient.
     */
    val heroGrad: Brush = Brush.linearGradient(listOf(col(0x0EA5A0L), teal, col(0x115E59L)))
    val greenGrad: Brush = Brush.linearGradient(listOf(col(0x16A34AL), col(0x15803DL)))

    /** Farbpaare (Hintergrund, Vordergrund) fuer Datumsanzeigen */
    val datePalette: List<Pair<Color, Color>> = listOf(
        col(0xFFF7E0L) to col(0xA16207L),
        col(0xFDEEF3L) to col(0xBE185DL),
        col(0xE9F2FEL) to col(0x1D4ED8L),
        col(0xE5F6ECL) to col(0x15803DL),
        col(0xF1EDFDL) to col(0x6D28D9L),
        col(0xFFF0E3L) to col(0xC2410CL)
    )
}
