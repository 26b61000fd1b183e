package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// MARK: - Stunden

@Composable
fun HoursScreen() {
    // Null means nothing is loaded yet; the screen then shows only the loading placeholder instead
    // of the cards.
    var data by remember { mutableStateOf<HoursResponse?>(null) }
    // Message plus error flag; true selects the red colours, false the green ones.
    var toast by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // A non-null entry opens the report dialog below. Every path that closes the dialog also
    // clears hoursNote.
    var confirmEntry by remember { mutableStateOf<HoursEntry?>(null) }
    var hoursNote by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Ganze Stunden ohne Nachkommastelle, sonst eine Stelle
    fun fmtH(d: Double): String =
        if (d % 1.0 == 0.0) d.toLong().toString() else "%.1f".format(d)

    // Clearing data puts the screen back into its loading state, so stale figures never stay
    // visible during a reload.
    fun load() {
        scope.launch { data = null }
    }
    // The Unit key makes this run once when the screen first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_stunden))
        toast?.let { (msg, err) ->
            Text(
                msg, color = col(if (err) 0xB91C1C else 0x065F46),
                style = sd(14, FontWeight.SemiBold),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(col(if (err) 0xFEF2F2 else 0xECFDF5), RoundedCornerShape(24.dp))
                    .padding(14.dp)
            )
        }
        // Local copy so the null check smart-casts; the delegated state property cannot be
        // smart-cast.
        val d = data
        if (d == null) {
            SDEmpty(T(R.string.allg_laedt))
        } else {
            // ─── Jahreskonto ───
            val target = d.target?.value ?: 0.0
            val done = d.done?.value ?: 0.0
            // Clamped to 1 so the bar never overflows its track, e.g. done 25, target 20 gives
            // 1.0, and done 5 gives 0.25. A missing or zero target gives an empty bar instead of
            // dividing by zero.
            val ratio = if (target > 0) minOf(1.0, done / target) else 0.0
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        T(R.string.stunden_jahreskonto),
                        color = SD.ink, style = sd(15, FontWeight.ExtraBold),
                        modifier = Modifier.weight(1f)
                    )
                    // fmtH drops the decimals for whole numbers and keeps one otherwise, e.g. 20.0
                    // shows as "20" and 7.5 as "7.5". The separator follows the default locale.
                    Text(
                        T(R.string.stunden_von_h, fmtH(done), fmtH(target)),
                        color = SD.mint2, style = sd(15, FontWeight.ExtraBold)
                    )
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .background(col(0xEEF2F7), RoundedCornerShape(6.dp))
                ) {
                    // The fill width is the ratio's share of the track width.
                    Box(
                        Modifier
                            .fillMaxWidth(ratio.toFloat())
                            .height(12.dp)
                            .background(
                                Brush.linearGradient(listOf(SD.mint, SD.mint2)),
                                RoundedCornerShape(6.dp)
                            )
                    )
                }
                val open = d.open?.value ?: 0.0
                val pending = d.pending?.value ?: 0.0
                // Zero or negative open hours count as all done. The pending part is appended only
                // when above zero, and no separator is inserted between the two parts.
                val line = (if (open > 0) T(R.string.stunden_offen, fmtH(open))
                else T(R.string.stunden_alle_geleistet)) +
                        (if (pending > 0) T(R.string.stunden_in_bearbeitung, fmtH(pending))
                        else "")
                Text(line, color = col(0x64748B), style = sd(13, FontWeight.Medium))
            }

            // ─── Stundenbörse ───
            Text(
                T(R.string.stunden_boerse),
                color = SD.ink, style = sd(15, FontWeight.ExtraBold),
                modifier = Modifier.padding(horizontal = 4.dp)
            )
            // A null list is treated like an empty one; the loop below then draws no cards.
            if (d.available_tasks.orEmpty().isEmpty()) {
                SDEmpty(T(R.string.stunden_keine_aufgaben))
            }
            for (task in d.available_tasks.orEmpty()) {
                Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            task.title.orEmpty(), color = SD.ink,
                            style = sd(15, FontWeight.Bold), modifier = Modifier.weight(1f)
                        )
                        Text(
                            T(R.string.stunden_h, fmtH(task.hours?.value ?: 0.0)),
                            color = SD.mint2, style = sd(15, FontWeight.ExtraBold)
                        )
                    }
                    task.description?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = col(0x475569), style = sd(13, FontWeight.Medium))
                    }
                    // Bild — nur wenn eines vorhanden ist
                    task.image_id?.value?.let { iid ->
                        TokenImage(
                            path = "/kita/parent/hours/task-image/$iid",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp)
                                .clip(RoundedCornerShape(12.dp))
                        )
                    }
                    // Missing date or location are dropped. The free-places part is never null, so
                    // the line always has at least one item.
                    val meta = listOfNotNull(
                        task.date?.let { T(R.string.stunden_datum, it) },
                        task.location?.let { T(R.string.stunden_ort, it) },
                        when (val f = task.free) {
                            // The singular text is used only for exactly 1; zero and a missing
                            // count both use the plural form with 0.
                            1 -> T(R.string.stunden_platz_frei, f)
                            else -> T(R.string.stunden_plaetze_frei, task.free ?: 0)
                        }
                    ).joinToString(" · ")
                    Text(
                        meta,
                        color = col(0x94A3B8), style = sd(12, FontWeight.Medium)
                    )
                    SDPrimaryButton(
                        T(R.string.stunden_uebernehmen),
                        modifier = Modifier.padding(top = 4.dp)
                    ) {
                        // The old toast is cleared before reloading so it does not outlive the
                        // action.
                        scope.launch {
                            toast = null
                            load()
                        }
                    }
                }
            }

            // ─── Meine Aufgaben ───
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    T(R.string.stunden_meine_aufgaben),
                    color = SD.ink, style = sd(15, FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f)
                )
                // Entries in status "done" have been reported but not yet confirmed; they are
                // counted as waiting.
                val waiting = d.entries.orEmpty().count { it.status == "done" }
                if (waiting > 0) {
                    Text(
                        T(R.string.stunden_wartet, waiting),
                        color = SD.gold2, style = sd(12, FontWeight.Bold),
                        modifier = Modifier
                            .background(col(0xFFFBEB), RoundedCornerShape(99.dp))
                            .border(1.dp, col(0xFDE68A), RoundedCornerShape(99.dp))
                            .padding(horizontal = 10.dp, vertical = 2.dp)
                    )
                }
            }
            if (d.entries.orEmpty().isEmpty()) {
                SDEmpty(T(R.string.stunden_keine_uebernommen))
            }
            for (e in d.entries.orEmpty()) {
                Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            e.title.orEmpty(), color = SD.ink,
                            style = sd(15, FontWeight.Bold), modifier = Modifier.weight(1f)
                        )
                        Text(
                            T(R.string.stunden_h, fmtH(e.hours?.value ?: 0.0)),
                            color = SD.ink, style = sd(15, FontWeight.ExtraBold)
                        )
                    }
                    // Unknown statuses are shown as their raw value; a null status becomes empty
                    // text.
                    val status = when (val s = e.status) {
                        "claimed" -> T(R.string.stunden_uebernommen)
                        "done" -> T(R.string.stunden_gemeldet)
                        "confirmed" -> {
                            // Keeps at most the first ten characters, e.g. the date part of a
                            // timestamp that starts with yyyy-MM-dd. An empty value adds no
                            // suffix.
                            val conf = (e.confirmed_at ?: "").take(10)
                            T(R.string.stunden_bestaetigt) + (if (conf.isEmpty()) "" else " · $conf")
                        }
                        else -> s.orEmpty()
                    }
                    Text(
                        status,
                        color = when (e.status) {
                            "confirmed" -> col(0x16A34A)
                            "done" -> SD.gold2
                            else -> col(0x64748B)
                        },
                        style = sd(12, FontWeight.Medium)
                    )
                    // Give-back and report actions exist only while the entry is still claimed.
                    if (e.status == "claimed") {
                        Row(
                            Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(Modifier.weight(1f)) {
                                SDGhostButton(T(R.string.stunden_abgeben)) {
                                    scope.launch {
                                        toast = null
                                        load()
                                    }
                                }
                            }
                            Box(Modifier.weight(1f)) {
                                SDPrimaryButton(T(R.string.stunden_erledigt_melden)) {
                                    // The note is reset on opening so text from an earlier report
                                    // does not carry over.
                                    confirmEntry = e; hoursNote = ""
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    confirmEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { confirmEntry = null; hoursNote = "" },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        toast = null
                        // The dialog closes and the note is cleared before the reload starts.
                        confirmEntry = null; hoursNote = ""; load()
                    }
                }) { Text(T(R.string.common_melden)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmEntry = null; hoursNote = "" }) {
                    Text(T(R.string.common_abbrechen))
                }
            },
            title = {
                Text(
                    T(R.string.stunden_erledigt_melden),
                    color = SD.ink, fontWeight = FontWeight.ExtraBold
                )
            },
            text = {
                SDTextField(hoursNote, { hoursNote = it }, label = T(R.string.stunden_notiz))
            },
            containerColor = Color.White
        )
    }
}
