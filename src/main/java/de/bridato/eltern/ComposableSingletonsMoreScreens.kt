/*
 * Supplies the title and button labels for the report, delete and top-up prompts as composable
 * lambdas kept in a singleton object. Each one is built once and reused on every read, and each
 * draws a single styled Text from a string resource without holding state.
 */
package de.bridato.eltern

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by MoreScreens.kt.
internal object ComposableSingletonsMoreScreens {
  /**
   * The RowScope receiver matches the content slot type of Material3 buttons such as TextButton,
   * so this lambda can be passed there directly.
   */
  val reportConfirm: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.chat_melden),
        color = SD.teal,
        style = sd(14, FontWeight.Black),
    )
  }

  val reportCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_abbrechen),
        color = SD.mut,
        style = sd(14),
    )
  }

  /**
   * Unlike the chat report title, this title uses a different string and passes no color. Its
   * color therefore comes from the style, or from the surrounding content color if the style has
   * none.
   */
  val reportTitle: @Composable () -> Unit = {
    Text(
        text = T(R.string.stunden_rueckmeldung),
        style = sd(16, FontWeight.Black),
    )
  }

  val deleteConfirm: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_loeschen),
        color = col(0xE11D48L),
        style = sd(14, FontWeight.Black),
    )
  }

  val deleteCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_abbrechen),
        color = SD.mut,
        style = sd(14),
    )
  }

  val deleteTitle: @Composable () -> Unit = {
    Text(
        text = T(R.string.post_loeschen_frage),
        style = sd(16, FontWeight.Black),
    )
  }

  val topUpConfirm: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.geld_aufladen),
        color = SD.teal,
        style = sd(14, FontWeight.Black),
    )
  }

  val topUpCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_abbrechen),
        color = SD.mut,
        style = sd(14),
    )
  }
}
