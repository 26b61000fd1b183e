/*
 * Provides the confirm, cancel and title labels of two prompts as composable lambdas held in a
 * singleton object. Each lambda is built once, reused on every read, and draws one styled Text
 * from a string resource. The title lambdas pass no color, so their text color comes from the
 * style or from the surrounding content color.
 */
package de.bridato.eltern

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by StartScreen.kt.
internal object ComposableSingletonsStartScreen {
  val closingDayConfirm: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.start_eintragen),
        color = SD.teal,
        style = sd(14, FontWeight.Black),
    )
  }

  val closingDayCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_abbrechen),
        color = SD.mut,
        style = sd(14),
    )
  }

  val closingDayTitle: @Composable () -> Unit = {
    Text(
        text = T(R.string.start_kalender_frage),
        style = sd(16, FontWeight.Black),
    )
  }

  /**
   * These three lambdas match the closing-day ones in string, color and style. Because they are
   * separate properties, either group can be changed without affecting the other.
   */
  val excursionConfirm: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.start_eintragen),
        color = SD.teal,
        style = sd(14, FontWeight.Black),
    )
  }

  val excursionCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_abbrechen),
        color = SD.mut,
        style = sd(14),
    )
  }

  val excursionTitle: @Composable () -> Unit = {
    Text(
        text = T(R.string.start_kalender_frage),
        style = sd(16, FontWeight.Black),
    )
  }
}
