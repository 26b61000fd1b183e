/*
 * Holds fixed pieces of chat UI as composable lambdas kept in properties of a singleton object, so
 * each lambda is built once and every read returns the same instance. Each lambda takes no
 * arguments and draws one Text or Icon from a string resource and fixed styling. Together they
 * give the titles, body text and button labels of the delete, report and block prompts, plus the
 * report and block menu entries. None of them holds state, so they can be read in any order.
 */
package de.bridato.eltern

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by ChatScreens.kt.
internal object ComposableSingletonsChatScreens {
  /**
   * The LazyItemScope receiver matches the content type of a lazy list item. fillMaxWidth together
   * with TextAlign.Center centres the hint across the whole row, not just across the width of its
   * text.
   */
  val firstMessageHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = T(R.string.chat_schreib_die_erste),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = col(0x94A3B8L),
        textAlign = TextAlign.Center,
        style = sd(13, FontWeight.Medium),
    )
  }

  /**
   * The same colour literal recurs in blockConfirm, blockMenuText and blockMenuIcon, so changing
   * it here leaves those three unchanged.
   */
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

  /**
   * No color is passed, so Material3 Text takes its color from the style, or from the surrounding
   * content color if the style has none, whereas reportTitle sets one explicitly.
   */
  val deleteTitle: @Composable () -> Unit = {
    Text(
        text = T(R.string.chat_loeschen_frage),
        style = sd(16, FontWeight.Black),
    )
  }

  val deleteText: @Composable () -> Unit = {
    Text(
        text = T(R.string.chat_loeschen_hinweis),
        style = sd(14, FontWeight.Medium),
    )
  }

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

  val reportTitle: @Composable () -> Unit = {
    Text(
        text = T(R.string.chat_melden_frage),
        color = SD.ink,
        style = sd(16, FontWeight.Black),
    )
  }

  val blockConfirm: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.chat_blockieren),
        color = col(0xE11D48L),
        style = sd(14, FontWeight.Black),
    )
  }

  /**
   * The three cancel labels in this object are separate but identical properties, so keeping them
   * alike means editing each one.
   */
  val blockCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = T(R.string.allg_abbrechen),
        color = SD.mut,
        style = sd(14),
    )
  }

  val reportMenuText: @Composable () -> Unit = {
    Text(
        text = T(R.string.chat_melden),
        color = SD.ink,
        style = sd(14, FontWeight.Bold),
    )
  }

  /**
   * A null contentDescription marks the icon as decorative for accessibility services, and
   * size(18.dp) fixes its bounds whatever the vector's own size.
   */
  val reportMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Flag,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = SD.mut,
    )
  }

  val blockMenuText: @Composable () -> Unit = {
    Text(
        text = T(R.string.chat_blockieren),
        color = col(0xE11D48L),
        style = sd(14, FontWeight.Bold),
    )
  }

  val blockMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.PanTool,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = col(0xE11D48L),
    )
  }
}
