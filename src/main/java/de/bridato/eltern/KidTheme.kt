/*
 * Holds four base colours per child and derives two gradients and a chip background from them,
 * recomputed on every read. The companion object holds two fixed presets.
 */
package de.bridato.eltern

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Farbwelt pro Kind — Mädchen = Violett, Junge = Blau. */
data class KidTheme(
    val deep: Color,
    val primary: Color,
    val light: Color,
    val heroEnd: Color,
) {
    val headerGrad: Brush get() = Brush.linearGradient(listOf(deep, primary))
    val heroGrad: Brush get() = Brush.linearGradient(listOf(light, heroEnd))
    /**
     * The chip background is primary at 12 percent opacity.
     */
    val chipBG: Color get() = primary.copy(alpha = 0.12f)

    companion object {
        val maedchen = KidTheme(col(0x4C1D95), col(0x6D28D9), col(0x8B5CF6), col(0x5B21B6))
        val junge = KidTheme(col(0x1E3A8A), col(0x2563EB), col(0x3B82F6), col(0x1E40AF))
    }
}
