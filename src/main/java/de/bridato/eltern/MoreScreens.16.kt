package de.bridato.eltern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Content of the blocked-families screen: an error box, then a loading text,
// an empty-state card, or the list of blocked families, each with an unblock button.
@Composable
private fun BlockierteFamilienContent(
    error: MutableState<String>,
    loaded: MutableState<Boolean>,
    entries: MutableState<List<BlockedEntry>>,
    scope: CoroutineScope,
    pendingKey: MutableState<String>
) {
    // Entries come from a plain for loop in a scrolling column, so every card is composed at once.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ErrorBox(error.value)
        // The loading text wins until loaded is true, even if entries already holds items.
        if (!loaded.value) Text(
            T(R.string.allg_wird_geladen), color = col(0x94A3B8), style = sd(13, FontWeight.Medium)
        ) else if (entries.value.isEmpty()) Column(
            Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                T(R.string.konto_niemand_blockiert), color = SD.ink, style = sd(15, FontWeight.ExtraBold)
            )
            Text(
                T(R.string.konto_niemand_blockiert_hinweis),
                color = col(0x94A3B8), style = sd(12.5, FontWeight.Medium)
            )
        } else for (entry in entries.value) {
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null name falls back to the generic family label.
                Text(
                    entry.name ?: T(R.string.chat_familie),
                    color = SD.ink, style = sd(15, FontWeight.ExtraBold)
                )
                // A null or empty seit drops the date line entirely, so dayLabel is never called
                // with an empty string.
                entry.seit?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        T(R.string.konto_blockiert_seit, ChatHelper.dayLabel(it)),
                        color = col(0x94A3B8), style = sd(12, FontWeight.Medium)
                    )
                }
                // Only the entry whose schluessel equals pendingKey shows the in-progress label,
                // and pendingKey holds a single key, so at most one card reads that way at a time.
                SDGhostButton(
                    if (pendingKey.value == entry.schluessel) T(R.string.konto_wird_aufgehoben) else T(R.string.konto_blockierung_aufheben)
                ) { blockierteFamilienOnClick(entry, scope, pendingKey, error, entries, loaded) }
            }
        }
    }
}
