/*
 * Builds the Compose screens behind several menu entries: an hours account with a task exchange,
 * polls, inbox messages, a meal plan, a meal money top-up, recipes, a portfolio, the profile sheet
 * and a blocked-families list. Each screen keeps remembered state holders, starts its first load
 * in a LaunchedEffect and passes those holders to top-level helpers. The helpers launch coroutines
 * on the screen's scope, call Api and write results back through small setter functions. Most
 * loads keep the value already shown when a request fails, and many actions clear the previous
 * message before they start. Each dialog is driven by a nullable or boolean state: setting it
 * opens the dialog, and its confirm and dismiss paths reset it.
 */
package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.util.Locale
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.foundation.layout.Spacer
import java.util.Calendar
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableIntState
import android.content.Intent
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.ui.text.style.TextAlign

// Draws an error message in a bordered box when the text is not empty.
@Composable
fun ErrorBox(err: String) {
    // An empty text draws nothing, so a screen hides its box by writing an empty string into the
    // state it passes here. The call can therefore stay in the layout permanently instead of being
    // wrapped in its own condition.
    if (err.isNotEmpty()) {
        Text(
            err,
            modifier = Modifier.fillMaxWidth().background(col(0xFFF7EDL), RoundedCornerShape(13.dp))
                .border(1.5.dp, col(0xFDBA74L), RoundedCornerShape(13.dp)).padding(12.dp),
            color = col(0x9A3412L),
            style = sd(12.5, FontWeight.Bold)
        )
    }
}

// MARK: - Stunden

@Composable
fun HoursScreen() {
    // Both the raw holder and a delegated var exist for the same value, because the top-level
    // helpers below take MutableState parameters while the layout reads the delegate. Writing
    // through either one changes the same state and triggers recomposition.
    val hours = remember { mutableStateOf<HoursResponse?>(null) }
    var data by hours
    // flash holds the toast text and a flag marking it as a failure. The flag selects one of two
    // colour pairs in the toast below, and null hides the toast entirely.
    val flash = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var toast by flash
    // selected is the claimed entry whose report dialog is open. A non-null value shows the
    // AlertDialog at the end of this function, and writing null closes it again.
    val selected = remember { mutableStateOf<HoursEntry?>(null) }
    var confirmEntry by selected
    // note is the free text typed into the report dialog. selectEntry empties it when the dialog
    // opens, and both dismiss paths empty it when the dialog is cancelled.
    val note = remember { mutableStateOf("") }
    var hoursNote by note
    val scope = rememberCoroutineScope()

    // Ganze Stunden ohne Nachkommastelle, sonst eine Stelle
    fun fmtH(d: Double): String = formatHours(d)

    // load first schedules clearing the data, which brings back the loading placeholder, and then
    // starts the fetch through loadHours on the same scope.
    fun load() {
        scope.launch { data = null }
        loadHours(scope, hours)
    }
    // Keyed on Unit, the effect runs once when the screen enters composition and not again on
    // later recompositions.
    LaunchedEffect(Unit) { load() }

    // The column is ordered toast, then the loading text or three sections: the year account, the
    // task exchange, and the user's own entries.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_stunden))
        // The pair is destructured into the message and the failure flag. The flag selects the
        // text colour and the background of the rounded box.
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
        // Copying the delegated state into a local lets the compiler smart-cast it to non-null in
        // the else branch, which the delegate itself does not allow.
        val d = data
        if (d == null) {
            SDEmpty(T(R.string.allg_laedt))
        } else {
            // ─── Jahreskonto ───
            val target = d.target?.value ?: 0.0
            // Missing target or done values count as 0.0, so a response without account figures
            // still renders the card with an empty bar.
            val done = d.done?.value ?: 0.0
            // The fill fraction is capped at 1 and guarded against a zero target. Done 5 of target
            // 20 gives 0.25, done 30 of 20 gives 1.0, and target 0 gives 0.0 instead of a division
            // by zero.
            val ratio = if (target > 0) minOf(1.0, done / target) else 0.0
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        T(R.string.stunden_jahreskonto),
                        color = SD.ink, style = sd(15, FontWeight.ExtraBold),
                        modifier = Modifier.weight(1f)
                    )
                    // fmtH drops the decimals for whole numbers and keeps one otherwise, e.g. 20.0
                    // shows as "20" and 7.5 as "7.5". The separator follows the app language.
                    Text(
                        T(R.string.stunden_von_h, fmtH(done), fmtH(target)),
                        color = SD.mint2, style = sd(15, FontWeight.ExtraBold)
                    )
                }
                // The outer box is the full-width track. The inner box fills only ratio of that
                // width with the gradient, so a ratio of 0.25 draws a quarter bar.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .background(col(0xEEF2F7), RoundedCornerShape(6.dp))
                ) {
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
                // open and pending default to 0.0 when absent, which makes each of them drop its
                // part of the summary line below.
                val open = d.open?.value ?: 0.0
                val pending = d.pending?.value ?: 0.0
                // The summary joins two parts: the remaining hours if open is above zero,
                // otherwise the all-done text, followed by the pending part only when pending is
                // above zero. With open 4 and pending 2 both parts appear. With both at 0, only
                // the all-done text appears.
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
            // The empty text and the loop below both read available_tasks through orEmpty, so a
            // null list and an empty list behave the same.
            if (d.available_tasks.orEmpty().isEmpty()) {
                SDEmpty(T(R.string.stunden_keine_aufgaben))
            }
            // Each task gets its own card, and the button lambda inside captures that task, so
            // claiming always refers to the card that was tapped.
            for (task in d.available_tasks.orEmpty()) {
                Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            task.title.orEmpty(), color = SD.ink,
                            style = sd(15, FontWeight.Bold), modifier = Modifier.weight(1f)
                        )
                        // A task without an hours value shows 0 hours rather than an empty label.
                        Text(
                            T(R.string.stunden_h, fmtH(task.hours?.value ?: 0.0)),
                            color = SD.mint2, style = sd(15, FontWeight.ExtraBold)
                        )
                    }
                    // Empty descriptions are dropped the same way as null ones, so no blank Text
                    // takes up spacing in the card.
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
                    // listOfNotNull drops a missing date or location, so the joined line never has
                    // a dangling separator. The places part is always present: exactly 1 uses the
                    // singular string, and every other value uses the plural string, including a
                    // null count, which is shown as 0.
                    val meta = listOfNotNull(
                        task.date?.let { T(R.string.stunden_datum, it) },
                        task.location?.let { T(R.string.stunden_ort, it) },
                        when (val f = task.free) {
                            1 -> T(R.string.stunden_platz_frei, f)
                            else -> T(R.string.stunden_plaetze_frei, task.free ?: 0)
                        }
                    ).joinToString(" · ")
                    Text(
                        meta,
                        color = col(0x94A3B8), style = sd(12, FontWeight.Medium)
                    )
                    // Tapping claims the task of this loop pass. Its result and the reload are
                    // handled after the request in claimHours.
                    SDPrimaryButton(
                        T(R.string.stunden_uebernehmen),
                        modifier = Modifier.padding(top = 4.dp)
                    ) {
                        // The old toast is cleared before claiming so it does not outlive the
                        // action.
                        toast = null
                        launchHoursTask(scope, task, hours, flash)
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
                // Entries with status "done" have been reported and still await confirmation.
                // Their count drives the badge, which is hidden when it is zero.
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
            // The empty text and the loop below read entries through orEmpty, so null and an empty
            // list both show the placeholder.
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
                    // Known statuses map to their labels. An unknown status is shown as its raw
                    // text, and a null status as an empty line.
                    val status = when (val s = e.status) {
                        "claimed" -> T(R.string.stunden_uebernommen)
                        "done" -> T(R.string.stunden_gemeldet)
                        "confirmed" -> {
                            // Only the first ten characters of confirmed_at are shown, the date
                            // part of an ISO timestamp. A missing value drops both the separator
                            // and the date.
                            val conf = (e.confirmed_at ?: "").take(10)
                            T(R.string.stunden_bestaetigt) + (if (conf.isEmpty()) "" else " · $conf")
                        }
                        else -> s.orEmpty()
                    }
                    // The colour follows the same status values as the label. Every status other
                    // than confirmed and done, including claimed, shares the last colour.
                    Text(
                        status,
                        color = when (e.status) {
                            "confirmed" -> col(0x16A34A)
                            "done" -> SD.gold2
                            else -> col(0x64748B)
                        },
                        style = sd(12, FontWeight.Medium)
                    )
                    // Only claimed entries can be given back or reported. Once an entry is
                    // reported or confirmed, its card has no buttons.
                    if (e.status == "claimed") {
                        Row(
                            Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(Modifier.weight(1f)) {
                                // Giving an entry back clears the old toast first, as claiming
                                // does, and then starts the request through launchEntry.
                                SDGhostButton(T(R.string.stunden_abgeben)) {
                                    toast = null
                                    launchEntry(scope, e, hours, flash)
                                }
                            }
                            Box(Modifier.weight(1f)) {
                                // Reporting sends nothing yet. It only opens the confirm dialog
                                // with an empty note, and the request starts from that dialog's
                                // confirm button.
                                SDPrimaryButton(T(R.string.stunden_erledigt_melden)) {
                                    selectEntry(e, selected, note)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog works on the entry captured here. Because of that, the report still sends this
    // entry after resetAndLaunch has set selected back to null.
    confirmEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { confirmEntry = null; hoursNote = "" },
            confirmButton = {
                // The dialog closes at once; the note is cleared after the report was sent.
                TextButton(onClick = { toast = null; resetAndLaunch(entry, scope, selected, note, flash, hours) },
                    content = ComposableSingletonsMoreScreens.reportConfirm)
            },
            dismissButton = {
                TextButton(onClick = { confirmEntry = null; hoursNote = "" },
                    content = ComposableSingletonsMoreScreens.reportCancel)
            },
            title = ComposableSingletonsMoreScreens.reportTitle,
            text = {
                SDTextField(hoursNote, { hoursNote = it }, placeholder = T(R.string.stunden_notiz))
            },
            containerColor = Color.White
        )
    }
}

// Top-level functions for the hours screens: reading and writing the screen state, loading
// hours, showing a short-lived flash message, formatting hour values, and launching the jobs
// behind the hours and entry actions.
//
// The state is written through setHoursResponse, setHoursNotice, setHoursEntry and setHoursText
// further down in this file.

/* Read the current value of each screen state. */
private fun readHoursResponse(state: MutableState<HoursResponse?>): HoursResponse? = state.value
private fun readFlash(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? = state.value
private fun readHoursEntry(state: MutableState<HoursEntry?>): HoursEntry? = state.value
private fun readText(state: MutableState<String>): String = state.value

/* On failure the current hours are kept. */
internal fun loadHours(scope: CoroutineScope, data: MutableState<HoursResponse?>) {
    // The fetch runs in its own coroutine, so the caller returns at once. The result is written
    // back from that coroutine when Api.hours finishes.
    scope.launch {
        // Any exception yields the value currently in the state. The write below then leaves the
        // screen as it is instead of clearing it.
        val next = try {
            Api.hours()
        } catch (e: Exception) {
            readHoursResponse(data)
        }
        setHoursResponse(data, next)
    }
}

/**
 * The notice appears immediately, and a separate coroutine removes it after 4000 milliseconds. The
 * Boolean marks the notice as a failure for its styling.
 */
internal fun showFlash(scope: CoroutineScope, state: MutableState<Pair<String, Boolean>?>, text: String, failed: Boolean) {
    setHoursNotice(state, text to failed)
    scope.launch {
        delay(4000)
        setHoursNotice(state, null)
    }
}

/* Whole hours without a decimal, others with one decimal in the app locale. */
private fun formatHours(hours: Double): String =
    if (hours == Math.rint(hours)) hours.toInt().toString()
    else String.format(Sprachen.locale, "%.1f", hours)

/* Claim the task (claimHours), then reload with the flash. */
private fun launchHoursTask(scope: CoroutineScope, task: HoursTask, data: MutableState<HoursResponse?>, flash: MutableState<Pair<String, Boolean>?>) {
    // The claim runs in a new coroutine, so the button's click handler returns immediately.
    // claimHours receives the same scope for any follow-up work.
    scope.launch {
        claimHours(task, scope, flash, data)
    }
}

/* Give the entry back (releaseHours), then reload with the flash. */
private fun launchEntry(scope: CoroutineScope, entry: HoursEntry, data: MutableState<HoursResponse?>, flash: MutableState<Pair<String, Boolean>?>) {
    // As with claiming, the release runs in its own coroutine on the screen scope and gets the
    // flash and data holders along.
    scope.launch {
        releaseHours(entry, scope, flash, data)
    }
}

/**
 * Setting the entry opens the report dialog in HoursScreen. The note is reset at the same moment,
 * so text from an earlier report is not carried over.
 */
private fun selectEntry(entry: HoursEntry, selected: MutableState<HoursEntry?>, note: MutableState<String>) {
    setHoursEntry(selected, entry)
    setHoursText(note, "")
}

/* Close the open entry, then report it with the note (reportHours). */
private fun resetAndLaunch(entry: HoursEntry, scope: CoroutineScope, selected: MutableState<HoursEntry?>, note: MutableState<String>, flash: MutableState<Pair<String, Boolean>?>, data: MutableState<HoursResponse?>) {
    // Clearing the selection first closes the dialog before the network call starts. The entry was
    // passed in separately, so the report still knows which one to send.
    setHoursEntry(selected, null)
    scope.launch {
        reportHours(entry, note, scope, flash, data)
    }
}

/**
 * Shows every poll as a card. Open polls the user has not voted in get selectable options and a
 * vote button. All others show counts and bars per option. Options picked but not yet sent live
 * only in this screen's votes state.
 */
@Composable
fun PollsScreen() {
    // votes maps a poll id to the set of option ids picked locally before submitting. The vote the
    // server recorded comes from poll.my_vote instead.
    val polls = remember { mutableStateOf<List<Poll>>(emptyList()) }
    val votes = remember { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    // message holds the validation or vote error. An empty string hides it.
    val message = remember { mutableStateOf("") }
    // loaded stays false until the first fetch finishes, so the empty text is not shown while the
    // polls are still loading.
    val loaded = remember { mutableStateOf(false) }
    val pollsScope = rememberCoroutineScope()

    // The load runs once per entry into composition and uses the remembered scope, so
    // submitPollVote can reuse the same scope later.
    LaunchedEffect(Unit) { pollsScreenLoad(pollsScope, polls, loaded) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_umfragen))

        val shownMessage = message.value
        if (shownMessage.isNotEmpty()) {
            Text(shownMessage, color = col(0xB91C1C), style = sd(13, FontWeight.SemiBold))
        }

        // Both conditions are needed: without loaded, the empty text would flash up before the
        // first response arrives.
        if (loaded.value && polls.value.isEmpty()) {
            SDEmpty(T(R.string.umfrage_keine))
        }

        polls.value.forEach { poll ->
            val myVote = poll.my_vote
            // A null or empty my_vote counts as not voted.
            val voted = !myVote.isNullOrEmpty()
            // Results are shown once the user has voted or the poll is no longer open
            val showResults = voted || poll.open != true
            // A missing total counts as zero, which the fraction below guards against.
            val total = poll.total_votes ?: 0

            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(poll.question ?: "", color = SD.ink, style = sd(15, FontWeight.ExtraBold))

                // An open poll shows its end day if ends_at is set, and otherwise the running
                // text. A poll whose open flag is false or null shows the ended text. The
                // multi-choice suffix is appended in all three cases.
                val status = (if (poll.open == true) {
                    poll.ends_at?.let { end ->
                        T(R.string.umfrage_gueltig_bis, DateHelper.weekdayShort(end))
                    } ?: T(R.string.umfrage_laeuft)
                } else T(R.string.umfrage_beendet)) +
                    if (poll.multi == true) T(R.string.umfrage_mehrfach) else ""

                // The colour uses the same open check as the text, so a null open flag is styled
                // like a closed poll.
                Text(
                    status,
                    color = if (poll.open == true) col(0x64748B) else col(0xB91C1C),
                    style = sd(12, FontWeight.Medium),
                )

                (poll.options ?: emptyList()).forEach { option ->
                    if (showResults) {
                        // isMine compares the option id with each id in my_vote. The check mark
                        // therefore follows the vote the server recorded, not the local selection.
                        val isMine = myVote?.any { it.value == option.id.value } == true
                        // A missing counts map or a missing option key counts as 0 votes.
                        val count = poll.counts?.get(option.id.value) ?: 0
                        // With 3 of 8 votes the fraction is 0.375. The label shows 37 percent
                        // because toInt truncates 37.5, and the bar fills 37.5 % of the track.
                        val fraction = if (total > 0) count.toDouble() / total else 0.0

                        Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Row {
                                Text(
                                    text = (if (isMine) "\u2713 " else "") + (option.text ?: ""),
                                    modifier = Modifier.weight(1f),
                                    color = if (isMine) SD.mint2 else col(0x334155),
                                    style = sd(13, if (isMine) FontWeight.ExtraBold else FontWeight.SemiBold),
                                )
                                Text(
                                    T(R.string.umfrage_stimmen_anteil, count, (100 * fraction).toInt()),
                                    color = col(0x334155),
                                    style = sd(13, FontWeight.SemiBold),
                                )
                            }
                            // The bar reuses the track-and-fill pattern of the hours screen. The
                            // fill colour marks the user's own option.
                            Box(
                                Modifier.fillMaxWidth().height(8.dp)
                                    .background(col(0xEEF2F7), RoundedCornerShape(4.dp))
                            ) {
                                Box(
                                    Modifier.fillMaxWidth(fraction.toFloat()).height(8.dp)
                                        .background(if (isMine) SD.mint else col(0xCBD5E1), RoundedCornerShape(4.dp))
                                )
                            }
                        }
                    } else {
                        // Selection in the voting view comes from the local votes map, looked up
                        // first by poll id and then by option id.
                        val selected = votes.value[poll.id.value]?.contains(option.id.value) == true

                        // The whole row is the click target. togglePollOption receives the current
                        // selected flag, so a multi-choice poll can turn an option off again.
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (selected) col(0xECFDF5) else Color.White, RoundedCornerShape(10.dp))
                                .border(1.5.dp, if (selected) SD.mint2 else col(0xE2E8F0), RoundedCornerShape(10.dp))
                                .clickable { togglePollOption(poll, selected, option, votes) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio icon is purely visual: it carries no content description
                            // and mirrors the same selected flag as the row background.
                            Icon(
                                if (selected) Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked,
                                null, Modifier.size(18.dp),
                                tint = if (selected) SD.mint2 else SD.mut,
                            )
                            Text(option.text ?: "", color = SD.ink, style = sd(14, FontWeight.SemiBold))
                        }
                    }
                }

                // Results replace the vote button. The voted suffix is added only when the user
                // voted, not when the poll merely ended.
                if (showResults) {
                    Text(
                        T(R.string.umfrage_stimmen, total) + (if (voted) T(R.string.umfrage_abgestimmt) else ""),
                        color = col(0x94A3B8),
                        style = sd(12, FontWeight.Medium),
                    )
                } else {
                    SDPrimaryButton(T(R.string.umfrage_abstimmen)) {
                        // submitPollVote checks for an empty selection before making any request.
                        submitPollVote(poll, pollsScope, votes, message, polls, loaded)
                    }
                }
            }
        }
    }
}

/**
 * Shows one of three views, checked in order: an opened message, the compose form, or the inbox
 * list. Opening and closing views only changes state. The delete dialog is drawn after the column
 * and so sits above whichever view is active.
 */
@Composable fun MessagesScreen() {
    var messages by remember { mutableStateOf(listOf<InboxMessage>()) }
    var selectedMessage by remember { mutableStateOf<InboxMessage?>(null) }
    var showCompose by remember { mutableStateOf(false) }
    var subject by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    // Löschen wird über ein Bestätigungsfenster abgesichert.
    var pendingDelete by remember { mutableStateOf<InboxMessage?>(null) }
    // Grund eines fehlgeschlagenen Sendens oder Löschens.
    var err by remember { mutableStateOf("") }
    // The same scope serves load, send and delete, so all of them are cancelled together when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Errors are swallowed, and loaded is set even when the fetch fails, so a failed load shows
    // the empty placeholder. markSeen runs only after inbox has returned.
    fun load() { scope.launch { try { messages = Api.inbox().messages ?: emptyList(); Api.markSeen("messages") } catch (e: Exception) {}; loaded = true } }
    // fmtDate keeps the first 16 characters, the date with hours and minutes of an ISO timestamp,
    // and replaces T by a space. A null input gives an empty string.
    fun fmtDate(s: String?): String = s?.take(16)?.replace('T', ' ') ?: ""
    LaunchedEffect(Unit) { load() }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        ErrorBox(err)
        // The detail view is checked before compose, so a selected message wins even if
        // showCompose is also true.
        val open = selectedMessage
        if (open != null) {
            Text(T(R.string.post_zurueck), color = SD.teal, style = sd(14, FontWeight.Bold),
                modifier = Modifier.clickable { selectedMessage = null })
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Messages whose from is "parent" get one circle colour and the
                        // raising-hand emoji. Every other sender gets the other colour and the
                        // school emoji.
                        Box(Modifier.size(30.dp).background(col(if (open.from == "parent") 0xD1FAE5L else 0xCCFBF1L), CircleShape), contentAlignment = Alignment.Center) {
                            Text(if (open.from == "parent") "🙋" else "🏫", style = sd(15)) }
                        Text(T(if (open.from == "parent") R.string.post_du else R.string.allg_kita), color = if (open.from == "parent") SD.mint2 else SD.teal, style = sd(13, FontWeight.ExtraBold))
                    }
                    Text(fmtDate(open.created_at), color = col(0x94A3B8L), style = sd(12, FontWeight.Medium))
                }
                // A null or empty subject is shown as the no-subject text, in the detail view and
                // in the list alike.
                Text(open.subject?.takeIf { it.isNotEmpty() } ?: T(R.string.post_ohne_betreff), color = SD.ink, style = sd(18, FontWeight.ExtraBold))
                Text(open.text ?: "", color = col(0x334155L), style = sd(15, FontWeight.Medium).copy(lineHeight = 22.sp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    // The prefix check is case-insensitive under Locale.ROOT, so a subject already
                    // starting with "RE:" or "re:" is kept as it is. A reply leaves whatever body
                    // text was already in the draft.
                    SDPrimaryButton(T(R.string.post_antworten), onClick = {
                        // Antwort übernimmt den Betreff, bei Bedarf mit „Re:“-Präfix
                        val s = open.subject
                        subject = if (s.isNullOrEmpty()) "" else if (s.lowercase(Locale.ROOT).startsWith("re:")) s else T(R.string.post_re, s)
                        selectedMessage = null; showCompose = true })
                }
                Box(Modifier.weight(1f)) {
                    // Delete only sets pendingDelete. The request starts from the confirm button
                    // of the dialog at the end of this function.
                    SDGhostButton(T(R.string.post_loeschen), color = col(0xB91C1CL), onClick = { pendingDelete = open })
                }
            }
        } else if (showCompose) {
            Text(T(R.string.post_abbrechen_pfeil), color = SD.teal, style = sd(14, FontWeight.Bold),
                modifier = Modifier.clickable { showCompose = false })
            SDHeading(T(R.string.post_neue_nachricht))
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SDTextField(value = subject, onValueChange = { subject = it }, placeholder = T(R.string.post_betreff))
                // The body field is multi-line with a minimum height, while the subject field uses
                // the default settings of SDTextField.
                SDTextField(value = text, onValueChange = { text = it }, placeholder = T(R.string.post_nachricht_platzhalter),
                    modifier = Modifier.heightIn(min = 130.dp), singleLine = false)
                // The draft is cleared and the form closed only after sendInbox succeeds, so a
                // failed send keeps the typed text and shows the reason.
                SDPrimaryButton(T(R.string.post_senden), onClick = { scope.launch { try { Api.sendInbox(text, subject); err = ""; subject = ""; text = ""; showCompose = false; load() } catch (e: Exception) { err = e.friendlyError() } } })
            }
        } else {
            SDHeading(T(R.string.mehr_postfach))
            // A new message starts with an empty subject and body, unlike a reply, which pre-fills
            // the subject.
            SDPrimaryButton(T(R.string.post_neue_schreiben), onClick = { subject = ""; text = ""; showCompose = true })
            // The empty text waits for loaded, which load sets even after a failed fetch.
            if (loaded && messages.isEmpty()) SDEmpty(T(R.string.post_leer))
            // The list is drawn in the reverse of the order Api.inbox returned it.
            messages.reversed().forEach { m ->
                // Ungelesen: von der KITA und noch nicht als gelesen markiert.
                val unread = m.from == "kita" && m.read != true
                // The unread check counts a null read flag as unread. Messages the parent sent are
                // never unread, because the check requires from to be "kita".
                Row(Modifier.fillMaxWidth().weicherSchein(SD.ink, 0.1f, 12.dp, 7.dp, 24.dp).background(Color.White, RoundedCornerShape(24.dp))
                    .clickable { selectedMessage = m }.padding(12.dp),
                    verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.size(36.dp).background(col(if (m.from == "parent") 0xD1FAE5L else 0xCCFBF1L), CircleShape), contentAlignment = Alignment.Center) {
                        Text(if (m.from == "parent") "🙋" else "🏫", style = sd(17)) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(T(if (m.from == "parent") R.string.post_du else R.string.allg_kita),
                                color = if (m.from == "parent") SD.mint2 else SD.teal,
                                style = sd(12, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
                            Text(fmtDate(m.created_at), color = col(0x94A3B8L), style = sd(11, FontWeight.Medium))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The dot and the heavier subject weight are the only unread markers.
                            // Subject and preview are each cut to one line with an ellipsis.
                            if (unread) Box(Modifier.size(7.dp).background(SD.mint2, CircleShape))
                            Text(m.subject?.takeIf { it.isNotEmpty() } ?: T(R.string.post_ohne_betreff), color = SD.ink,
                                style = sd(15, if (unread) FontWeight.ExtraBold else FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text(m.text ?: "", color = col(0x64748BL), style = sd(13, FontWeight.Medium),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }

    // The dialog captures the message as md, so the delete targets that message even if the detail
    // view changes meanwhile.
    pendingDelete?.let { md ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = ComposableSingletonsMoreScreens.deleteTitle,
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // A failed delete shows the reason. The dialog still closes, the detail view
                        // is left and the list reloads, so the message stays in the list if the
                        // delete failed.
                        try { Api.deleteInbox(md.id.value); err = "" } catch (e: Exception) { err = e.friendlyError() }
                        pendingDelete = null; selectedMessage = null; load()
                    }
                }, content = ComposableSingletonsMoreScreens.deleteConfirm)
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }, content = ComposableSingletonsMoreScreens.deleteCancel) },
            containerColor = Color.White
        )
    }
}

// MARK: - Essens-Plan

@Composable
fun MealPlanScreen(app: AppState) {
    // Raw holders are kept for the helpers below, and delegated vals are used for reading in the
    // layout.
    val menuState = remember { mutableStateOf<MenuResponse?>(null) }
    val signupState = remember { mutableStateOf<MealSignupResponse?>(null) }
    val menu by menuState
    val signup by signupState
    var err by remember { mutableStateOf("") }
    // signupErrState is passed to mealPlanSignup and shown in the error box at the bottom of the
    // column.
    val signupErrState = remember { mutableStateOf("") }
    val signupErr by signupErrState
    // busyDate holds the date of the day whose signup change is being sent. Both choice handlers
    // set it before launching.
    val busyDate = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Menu and signup load one after the other in a single coroutine (loadMeals).
    fun load() { loadMeals(scope, menuState, signupState) }
    LaunchedEffect(Unit) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_essensplan))

        // Hero: was steht heute an?
        val mp = menu; val today = MenuHelper.todayKey()
        // dayInfo is null when the menu has not loaded, when MenuHelper.todayKey returns null, or
        // when the menu has no entry for today. All three cases fall back to the no-plan text
        // below.
        val dayInfo = if (mp != null && today != null) mp.menu?.get(today)?.let { MenuHelper.dayText(it, mp.dishes) } else null
        val heroRaw = dayInfo ?: ""
        Row(
            Modifier.fillMaxWidth()
                .weicherSchein(col(0x16A34A), deckkraft = 0.5f, streuung = 20.dp, versatzY = 12.dp, ecke = 28.dp)
                .background(SD.greenGrad, RoundedCornerShape(28.dp))
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(58.dp).background(Color.White.copy(alpha = 0.17f), RoundedCornerShape(20.dp)).border(1.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(20.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Restaurant, null, Modifier.size(24.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(T(R.string.start_heute_zu_essen), style = sd(10, FontWeight.Black).copy(letterSpacing = 1.8.sp), color = col(0xBBF7D0))
                Text(heroRaw.ifEmpty { T(R.string.essen_kein_plan_heute) }, style = sd(19, FontWeight.Black), color = Color.White, maxLines = 2)
            }
        }

        // Wochenplan der Küche (read-only)
        val wm = menu
        // Three states: a loaded menu with at least one day shows the week card, a loaded but
        // empty or missing map shows the hint card, and a null menu shows the loading text.
        if (wm != null && !(wm.menu ?: emptyMap()).isEmpty()) {
            WeekMenuCard(wm)
        } else if (wm != null) {
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(T(R.string.essen_kein_wochenplan), style = sd(14, FontWeight.ExtraBold), color = SD.ink)
                Text(T(R.string.essen_wochenplan_hinweis), style = sd(12.5, FontWeight.Bold), color = SD.mut)
            }
        } else SDEmpty(T(R.string.allg_laedt))

        // Anmeldung NUR bei Abrechnung "daily"
        val s = signup
        // The safe call makes a signup that has not loaded hide the section, just like any billing
        // mode other than "daily".
        if (s?.billing_mode == "daily") {
            Text(T(R.string.essen_isst_mit), style = sd(17, FontWeight.Black), color = SD.ink, modifier = Modifier.padding(horizontal = 4.dp))
            Column(
                Modifier.fillMaxWidth()
                    .weicherSchein(SD.ink, deckkraft = 0.13f, streuung = 16.dp, versatzY = 10.dp, ecke = 24.dp)
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                val days = signup?.days ?: emptyList()
                // Each day gets a row with its short weekday and a yes/no toggle. A null days list
                // renders no rows and shows the no-days text.
                days.forEachIndexed { i, day ->
                    Row(
                        Modifier.padding(vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(DateHelper.weekdayShort(day.date), style = sd(13.5, FontWeight.Black), color = SD.ink, modifier = Modifier.weight(1f))
                        Row(Modifier.background(SD.fieldBG, RoundedCornerShape(14.dp)).padding(3.dp), verticalAlignment = Alignment.Top) {
                            // Yes is highlighted only when participating is true. No is
                            // highlighted for false and null alike, so an unknown state reads as
                            // not taking part.
                            ChoiceButton(T(R.string.allg_ja), day.participating == true, col(0x16A34A)) {
                                // This sends the change first and then reloads the signup, so the
                                // buttons show what the server stored (mealPlanSignup).
                                signUpMealDay(day, scope, busyDate, app, signupState, signupErrState)
                            }
                            // Signing off goes through the same helper as signing up, with the
                            // flag set to false.
                            ChoiceButton(T(R.string.allg_nein), day.participating != true, col(0xE11D48)) {
                                cancelMealDay(day, scope, busyDate, app, signupState, signupErrState)
                            }
                        }
                    }
                    // The divider is drawn only between rows. With 5 days, indices 0 to 3 get one
                    // and the last row gets none.
                    if (i < days.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(SD.fieldBG))
                }
                if (days.isEmpty()) SDEmpty(T(R.string.essen_keine_tage))
            }
        }

        // The error box sits outside the daily block, so a signup error stays visible even if the
        // billing mode changes on reload.
        ErrorBox(signupErr)
    }
}

// Helpers for the meal plan screen, which load menu and signup data into state,
// plus the ChoiceButton composable.
private fun getMenu(state: MutableState<MenuResponse?>): MenuResponse? = state.value

internal fun getSignup(state: MutableState<MealSignupResponse?>): MealSignupResponse? = state.value

private fun getDate(state: MutableState<String>): String = state.value

private fun getMessage(state: MutableState<String>): String = state.value

// A failed request keeps the value that is already shown.
private fun loadMeals(scope: CoroutineScope, menu: MutableState<MenuResponse?>, signup: MutableState<MealSignupResponse?>) {
    scope.launch {
        // Each request has its own try, so a failed menu fetch still lets the signup load. The two
        // run in sequence on one coroutine, menu first.
        setMealPlanMenu(menu, try { Api.menu() } catch (e: Exception) { getMenu(menu) })
        setMealPlanSignup(signup, try { Api.mealSignup() } catch (e: Exception) { getSignup(signup) })
    }
}

private fun signUpMealDay(day: MealSignupDay, scope: CoroutineScope, date: MutableState<String>, app: AppState, data: MutableState<MealSignupResponse?>, message: MutableState<String>) {
    // The date is written before the coroutine is launched, so it is already in state when the
    // request starts.
    setMealPlanText(date, day.date)
    // mealPlanSignup clears the day after success and after failure alike, so the day stops
    // showing as pending however the request ends.
    scope.launch { mealPlanSignup(day, app, message, data, date, true) }
}

/**
 * Same flow as signUpMealDay, but signs the day off.
 */
private fun cancelMealDay(day: MealSignupDay, scope: CoroutineScope, date: MutableState<String>, app: AppState, data: MutableState<MealSignupResponse?>, message: MutableState<String>) {
    setMealPlanText(date, day.date)
    // The last argument, false, is what distinguishes signing off from signing up.
    scope.launch { mealPlanSignup(day, app, message, data, date, false) }
}

// Pill-shaped toggle: white background and the given text colour when selected.
@Composable
private fun ChoiceButton(label: String, on: Boolean, onColor: Color, action: () -> Unit) {
    // The click works whether the button is selected or not, so tapping the already selected
    // choice sends that value again.
    Box(Modifier.background(if (on) Color.White else Color.Transparent, RoundedCornerShape(11.dp)).clickable(onClick = action).padding(horizontal = 15.dp, vertical = 8.dp), contentAlignment = Alignment.Center) { Text(label, color = if (on) onColor else col(0x9DB0BAL), style = sd(12.5, FontWeight.Black)) }
}

/**
 * Lists Monday to Friday of the current week, leaving out days without menu text. Each row shows a
 * tile with the day of month, the dish image or a placeholder, the dish text, its allergens, and a
 * marker on today's row.
 */
@Composable
private fun WeekMenuCard(response: MenuResponse) {
    // todayKey is compared with the same two-letter keys used below to highlight today's row.
    val today = MenuHelper.todayKey()
    // Montag der aktuellen Woche
    val monday = Calendar.getInstance()
    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (day + 5) % 7 is the distance back to
    // Monday. Monday 2 gives 0 and Wednesday 4 gives 2. Sunday 1 gives 6, so on a Sunday the card
    // shows the week that is ending.
    monday.add(Calendar.DAY_OF_YEAR, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7))
    // Each weekday key maps to a pair of tile background and text colour. A key missing from the
    // map falls back to the field colours.
    val colors = mapOf(
        "mo" to (col(0xE5F6EC) to col(0x15803D)),
        "di" to (col(0xFFF4D6) to col(0xA16207)),
        "mi" to (col(0xFDEEF3) to col(0xBE185D)),
        "do" to (col(0xE9F2FE) to col(0x1D4ED8)),
        "fr" to (col(0xFFF0E3) to col(0xC2410C))
    )
    // Each offset is added to Monday's date to get that day's number for the tile.
    val days = listOf("mo" to 0, "di" to 1, "mi" to 2, "do" to 3, "fr" to 4)
    Column(Modifier.fillMaxWidth().weicherSchein(SD.ink, 0.13f, 16.dp, 10.dp, 24.dp).background(Color.White, RoundedCornerShape(24.dp))) {
        Text(T(R.string.pinnwand_diese_woche), color = SD.ink, style = sd(16, FontWeight.Black),
            modifier = Modifier.padding(horizontal = 18.dp).padding(top = 15.dp, bottom = 3.dp))
        days.forEach { (key, offset) ->
            val dm = response.menu?.get(key)
            val text = MenuHelper.dayText(dm, response.dishes)
            // Days for which MenuHelper.dayText returns an empty string are left out entirely, so
            // the card can show fewer than five rows.
            if (text.isNotEmpty()) {
                val dish = MenuHelper.dayDish(dm, response.dishes)
                val isToday = key == today
                // A fresh Calendar is set to monday's time for each day, so adding the offset
                // never moves monday itself.
                val dayCal = Calendar.getInstance()
                dayCal.time = monday.time
                dayCal.add(Calendar.DAY_OF_YEAR, offset)
                val dayNum = dayCal.get(Calendar.DAY_OF_MONTH)
                val (cbg, cfg) = colors[key] ?: (SD.fieldBG to SD.mut)
                Row(
                    Modifier.fillMaxWidth().background(if (isToday) col(0xF0FAF5) else Color.Transparent)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)
                ) {
                    // Kalendar-Kachel: Tagesnummer (+ Kürzel)
                    Column(
                        Modifier.size(48.dp, 52.dp).background(cbg, RoundedCornerShape(16.dp)),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
                    ) {
                        // "%02d." pads single digits: 5 becomes "05." and 17 stays "17.".
                        Text(
                            String.format(Sprachen.locale, "%02d.", dayNum),
                            color = cfg,
                            style = sd(15, FontWeight.Black)
                        )
                        // The key is shown upper-cased, so "mo" appears as "MO". Kotlin's
                        // uppercase() without arguments uses the root locale.
                        Text(
                            key.uppercase(), color = cfg.copy(alpha = 0.65f),
                            style = sd(8.5, FontWeight.Black).copy(letterSpacing = 1.sp)
                        )
                    }
                    // Bild des Gerichts, sonst Platzhalter
                    val dimg = dish?.image
                    // Only a non-empty image string loads a remote picture. A null or empty one
                    // shows the restaurant icon on a plain tile.
                    if (!dimg.isNullOrEmpty()) {
                        RemoteImage(dish?.image, Modifier.size(48.dp).clip(RoundedCornerShape(15.dp)))
                    } else {
                        Box(Modifier.size(48.dp).background(SD.fieldBG, RoundedCornerShape(15.dp)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.Restaurant, null, Modifier.size(18.dp), tint = col(0x9DB0BA))
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(text, color = SD.ink, style = sd(14.5, FontWeight.ExtraBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The allergen line appears only when the dish has a non-empty allergens
                        // string.
                        if (!dish?.allergens.isNullOrEmpty()) {
                            Text(dish?.allergens ?: "", color = SD.mut, style = sd(11.5, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (isToday) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Box(Modifier.size(8.dp).background(col(0x16A34A), CircleShape))
                            Text("HEUTE", color = col(0x16A34A), style = sd(10.5, FontWeight.Black))
                        }
                    }
                }
            }
        }
        // When the allergy text is missing or empty, the elvis branch adds a small spacer so the
        // card still has bottom padding.
        response.child_allergies?.takeIf { it.isNotEmpty() }?.let {
            Text(T(R.string.essen_allergien, it),
                color = col(0xBE123C), style = sd(12, FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 18.dp).padding(top = 6.dp, bottom = 14.dp))
        } ?: Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shows the meal balance, a top-up card with three fixed amounts, and the transaction history. The
 * screen waits only for meals. The signup response only changes the subtitle under the balance.
 */
@Composable
fun MealMoneyScreen(state: AppState) {
    val meals = remember { mutableStateOf<MealsResponse?>(null) }
    val signup = remember { mutableStateOf<MealSignupResponse?>(null) }
    // amount starts at 20, the middle preset. It is what the top-up dialog shows and what is
    // passed on when the top-up is confirmed.
    val amount = remember { mutableIntStateOf(20) }
    val showTopUp = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The load gets both holders, so one coroutine fills meals and then signup.
    LaunchedEffect(Unit) { loadMealMoney(scope, meals, signup) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_essensgeld))
        // Only meals decides the loading state, so the screen renders even if signup has not
        // arrived.
        if (meals.value == null) {
            SDEmpty(T(R.string.allg_laedt))
        } else {
            // Guthaben
            Row(
                modifier = Modifier.sdCard(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier.size(52.dp)
                        .weicherSchein(SD.gold2, 0.55f, 11.dp, 7.dp, 18.dp)
                        .background(SD.goldGrad, RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.CreditCard, null, tint = Color.White, modifier = Modifier.size(22.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // The balance is formatted with two decimals in Sprachen.locale. A missing
                    // balance shows as 0.00.
                    Text(
                        text = String.format(Sprachen.locale, "%.2f €", meals.value?.balance?.value ?: 0.0),
                        color = SD.ink,
                        style = sd(23, FontWeight.Black)
                    )
                    // The subtitle is chosen in order: daily billing with a positive meal price
                    // shows the per-meal price, otherwise a positive monthly amount, otherwise the
                    // plain balance label. Daily billing with price 0 and a monthly amount of 30
                    // therefore shows the monthly amount.
                    val sub = when {
                        signup.value?.billing_mode == "daily" && (meals.value?.meal_price?.value ?: 0.0) > 0 ->
                            String.format(Sprachen.locale, T(R.string.geld_pro_mahlzeit), meals.value?.meal_price?.value)
                        (signup.value?.monthly_amount?.value ?: 0.0) > 0 ->
                            String.format(Sprachen.locale, T(R.string.geld_monatsbeitrag), signup.value?.monthly_amount?.value)
                        else -> T(R.string.geld_guthaben)
                    }
                    Text(sub, color = SD.mut, style = sd(11.5, FontWeight.ExtraBold))
                }
            }
            // Aufladen
            Column(modifier = Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(T(R.string.geld_aufladen_titel), color = SD.ink, style = sd(15, FontWeight.Black))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    for (amt in listOf(10, 20, 50)) {
                        // The preset matching amount gets the theme glow and gradient. The others
                        // get a flat background built from a two-stop gradient of one colour.
                        val on = amount.intValue == amt
                        Box(
                            modifier = Modifier.weight(1f)
                                .let { if (on) it.weicherSchein(state.theme.primary, 0.5f, 8.dp, 5.dp, 15.dp) else it }
                                .background(
                                    if (on) state.theme.heroGrad
                                    else Brush.linearGradient(listOf(SD.fieldBG, SD.fieldBG)),
                                    RoundedCornerShape(15.dp)
                                )
                                .clickable { amount.intValue = amt }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("$amt €", color = if (on) Color.White else col(0x5C6B7A), style = sd(14, FontWeight.Black))
                        }
                    }
                }
                // The payment button only opens the confirm dialog. With paypal_enabled false or
                // missing, a note replaces the button.
                if (meals.value?.paypal_enabled == true) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .weicherSchein(col(0xFFC439), 0.6f, 10.dp, 6.dp, 16.dp)
                            .background(col(0xFFC439), RoundedCornerShape(16.dp))
                            .clickable { showTopUp.value = true }
                            .padding(vertical = 13.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(T(R.string.geld_paypal), color = col(0x3087), style = sd(14, FontWeight.Black))
                    }
                } else {
                    Text(
                        T(R.string.geld_online_aus),
                        color = SD.mut,
                        style = sd(13, FontWeight.Bold)
                    )
                }
            }
            // Verlauf
            Column(modifier = Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(T(R.string.geld_verlauf), color = SD.ink, style = sd(15, FontWeight.Black))
                // Missing transactions are treated as an empty list, which shows the no-bookings
                // text.
                val txns = meals.value?.transactions ?: emptyList()
                if (txns.isEmpty()) SDEmpty(T(R.string.geld_keine_buchungen))
                // History rows are drawn in the reverse of the order the server returned them.
                txns.reversed().forEach { t ->
                    val amt = t.amount?.value ?: 0.0
                    // topup and storno get their own labels. Any other type, including null, is
                    // labelled as a meal.
                    val typ = when (t.type) {
                        "topup" -> T(R.string.geld_aufladung)
                        "storno" -> T(R.string.geld_storno)
                        else -> T(R.string.geld_mahlzeit)
                    }
                    Row(
                        modifier = Modifier.padding(vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The date is cut to its first ten characters and combined with the type
                        // label through the geld_zeile string.
                        Text(T(R.string.geld_zeile, (t.date ?: "").take(10), typ),
                            modifier = Modifier.weight(1f), color = col(0x5C6B7A), style = sd(13, FontWeight.Bold))
                        // Only positive amounts get a "+" sign and the first colour. Negative
                        // amounts carry their own minus from the format, and zero shows as "0.00
                        // €" in the second colour.
                        Text(
                            String.format(Sprachen.locale, "%s%.2f €", if (amt > 0) "+" else "", amt),
                            color = col(if (amt > 0) 0x16A34A else 0xE11D48),
                            style = sd(13, FontWeight.Black)
                        )
                    }
                    // Every row, the last one included, gets a divider below it.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(SD.fieldBG))
                }
            }
        }
        // The error shown here comes from the top-up flow and is cleared there before a new
        // attempt.
        ErrorBox(error.value)
    }

    // The dialog uses the amount selected when it was opened. Confirming hands the state holders
    // to startMealMoneyAction, which can update the dialog flag, the error text and the loaded data.
    if (showTopUp.value) {
        // The title reads amount.intValue during composition, so it shows the preset selected when
        // the dialog opened.
        AlertDialog(
            onDismissRequest = { showTopUp.value = false },
            containerColor = Color.White,
            title = { Text(T(R.string.geld_aufladen_frage, amount.intValue), style = sd(16, FontWeight.Black)) },
            confirmButton = {
                TextButton(onClick = { startMealMoneyAction(scope, showTopUp, state, amount, error, meals, signup) },
                    content = ComposableSingletonsMoreScreens.topUpConfirm)
            },
            dismissButton = {
                TextButton(onClick = { showTopUp.value = false }, content = ComposableSingletonsMoreScreens.topUpCancel)
            }
        )
    }
}

private fun mealsOf(s: MutableState<MealsResponse?>) = s.value
private fun signupOf(s: MutableState<MealSignupResponse?>) = s.value
internal fun intOf(s: MutableIntState) = s.intValue
private fun boolOf(s: MutableState<Boolean>) = s.value
private fun setBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun stringOf(s: MutableState<String>) = s.value

/**
 * Both fetches run in one coroutine, meals first, so the balance can appear before the signup
 * data.
 */
internal fun loadMealMoney(scope: CoroutineScope, mealsState: MutableState<MealsResponse?>, signupState: MutableState<MealSignupResponse?>) {
    scope.launch {
        // A failed request keeps the data that is already shown.
        mealsState.value = try { Api.meals() } catch (e: Exception) { mealsOf(mealsState) }
        // signup is fetched after meals and likewise keeps its old value if the request fails.
        signupState.value = try { Api.mealSignup() } catch (e: Exception) { signupOf(signupState) }
    }
}

private fun updateMealIndex(i: Int, st: MutableIntState) { st.intValue = i }

private fun startMealMoneyAction(scope: CoroutineScope, showTopUp: MutableState<Boolean>, app: AppState, amount: MutableIntState, err: MutableState<String>, meals: MutableState<MealsResponse?>, signup: MutableState<MealSignupResponse?>) {
    // The dialog is closed before the coroutine starts, so it is gone while the top-up runs.
    setBool(showTopUp, false)
    // mealMoneyTopUp clears the old error and reloads after a successful top-up.
    scope.launch { mealMoneyTopUp(app, amount, err, scope, meals, signup) }
}

/**
 * Loads all recipes once and filters them locally by the search text. Tapping a row switches to a
 * detail view inside the same composable.
 */
@Composable
fun RecipesScreen() {
    var recipes by remember { mutableStateOf<List<Recipe>?>(null) }
    var search by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Recipe?>(null) }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // The early return skips the fetch when recipes already holds a list.
        if (recipes != null) return@LaunchedEffect
        // A failed fetch stores an empty list, not null. The loading text then disappears and the
        // empty-collection text is shown.
        recipes = try { Api.recipes().recipes ?: emptyList() } catch (e: Exception) { emptyList() }
    }
    val all = recipes ?: emptyList()
    // The query is lower-cased and trimmed on each composition. A blank query shows all recipes.
    val q = search.lowercase().trim()
    // A recipe matches when its name, description, ingredients or allergens contain the query.
    // Preparation text is not searched. With the query "ei", a recipe whose ingredients list
    // "Eier" matches.
    val list = if (q.isEmpty()) all else all.filter { r ->
        listOfNotNull(r.name, r.description, r.ingredients, r.allergens).any { it.lowercase().contains(q) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val sel = selected
        if (sel != null) {
            // Detail: Bild, Name, Portionen, Beschreibung, Zutaten, Zubereitung, Allergene
            Text(T(R.string.allg_zurueck_pfeil), color = SD.gold2,
                style = sd(14, FontWeight.Bold), modifier = Modifier.clickable { selected = null })
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Comparing with false is true only for a non-null, non-empty image string.
                if (sel.image.isNullOrEmpty() == false) {
                    RemoteImage(source = sel.image, modifier = Modifier
                        .fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)))
                }
                Text(sel.name ?: "", color = SD.ink, style = sd(20, FontWeight.Black))
                // Each optional field appears only when it is non-null and non-empty. Ingredients
                // and preparation also get a section heading.
                sel.servings?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = col(0x64748BL), style = sd(13, FontWeight.Medium))
                }
                sel.description?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = col(0x475569L), style = sd(14, FontWeight.Medium))
                }
                sel.ingredients?.takeIf { it.isNotEmpty() }?.let {
                    RecipeSection(T(R.string.koch_zutaten))
                    Text(it, color = col(0x475569L), style = sd(14, FontWeight.Medium))
                }
                sel.preparation?.takeIf { it.isNotEmpty() }?.let {
                    RecipeSection(T(R.string.koch_zubereitung))
                    Text(it, color = col(0x475569L), style = sd(14, FontWeight.Medium))
                }
                sel.allergens?.takeIf { it.isNotEmpty() }?.let {
                    Text(T(R.string.koch_allergene, it), color = col(0xB45309L),
                        style = sd(12, FontWeight.Bold),
                        modifier = Modifier.fillMaxWidth()
                            .background(col(0xFFFBEB), RoundedCornerShape(8.dp)).padding(10.dp))
                }
                // The share lambda is remembered per recipe and context, so it is rebuilt only
                // when the selection or context changes.
                SDPrimaryButton(T(R.string.koch_teilen_knopf), onClick = remember(sel, context) { {
                    // Parts are joined with single newlines, and sections starting with "\n" get a
                    // blank line before them. Name "Suppe" with servings "4" gives "BRIDATO ·
                    // Kochbuch\nSuppe\n4". These headings are fixed German text, not string
                    // resources.
                    val parts = mutableListOf("BRIDATO · Kochbuch", sel.name ?: "")
                    sel.servings?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
                    // The leading "\n" plus the newline separator of the join puts a blank line
                    // before description, ingredients, preparation and allergens.
                    sel.description?.takeIf { it.isNotEmpty() }?.let { parts.add("\n" + it) }
                    sel.ingredients?.takeIf { it.isNotEmpty() }?.let { parts.add("\nZutaten:\n" + it) }
                    sel.preparation?.takeIf { it.isNotEmpty() }?.let { parts.add("\nZubereitung:\n" + it) }
                    sel.allergens?.takeIf { it.isNotEmpty() }?.let { parts.add("\n⚠ Allergene / Hinweise: " + it) }
                    // ACTION_SEND with text/plain inside a chooser lets the user pick any app that
                    // accepts plain text. The chooser title comes from the koch_teilen string.
                    val send = Intent(Intent.ACTION_SEND)
                    send.type = "text/plain"
                    send.putExtra(Intent.EXTRA_TEXT, parts.joinToString("\n"))
                    context.startActivity(Intent.createChooser(send, T(R.string.koch_teilen)))
                } }, modifier = Modifier.padding(top = 8.dp))
            }
        } else {
            SDHeading(T(R.string.koch_titel))
            Text(T(R.string.koch_untertitel), color = col(0x64748BL),
                style = sd(13, FontWeight.Medium))
            SDTextField(value = search, onValueChange = { search = it },
                placeholder = T(R.string.koch_suchen))
            // The loading text shows only while recipes is null. Once the fetch ends, by success
            // or failure, the list or the empty text takes over.
            if (recipes == null) SDEmpty(T(R.string.allg_laedt))
            for (r in list) {
                // The click lambda is remembered per recipe, so each row keeps a stable handler
                // across recompositions.
                Row(Modifier.fillMaxWidth()
                    .weicherSchein(SD.ink, 0.10f, 12.dp, 7.dp, 24.dp)
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .clickable(onClick = remember(r) { { selected = r } })
                    .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    if (r.image.isNullOrEmpty() == false) {
                        RemoteImage(source = r.image, modifier = Modifier
                            .size(56.dp).clip(RoundedCornerShape(10.dp)))
                    } else Box(Modifier.size(56.dp)
                        .background(col(0xF1F5F9), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Restaurant, null, Modifier.size(20.dp), tint = col(0x9DB0BA))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(r.name ?: "", color = SD.ink, style = sd(15, FontWeight.ExtraBold))
                        r.description?.takeIf { it.isNotEmpty() }?.let {
                            Text(it, color = col(0x94A3B8L), style = sd(13, FontWeight.Medium),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = col(0xCBD5E1))
                }
            }
            // koch_leer is used when the search field is empty, and koch_nichts_gefunden when a
            // search leaves no recipe.
            if (recipes != null && list.isEmpty()) SDEmpty(
                T(if (search.isEmpty()) R.string.koch_leer else R.string.koch_nichts_gefunden))
        }
    }
}

private fun recipesScreenList(state: MutableState<List<Recipe>>): List<Recipe> = state.value

private fun recipesScreenQuery(state: MutableState<String>): String = state.value

private fun recipesScreenSelected(state: MutableState<Recipe?>): Recipe? = state.value

// Selects the given recipe on the recipes screen.
private fun goToRecipe(recipe: Recipe, state: MutableState<Recipe?>) {
    state.value = recipe
}

// Section heading: bold title with a short gold underline.
@Composable
private fun RecipeSection(text: String) {
    // A section heading is a bold title over a fixed 120 dp underline, with 8 dp extra space
    // above.
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(text, color = SD.ink, style = sd(15, FontWeight.ExtraBold))
        Box(Modifier.width(120.dp).height(2.dp).background(SD.gold))
    }
}

/**
 * Loads the portfolio once and lists its entries with date, text and a horizontally scrolling
 * photo strip. A consent note appears above the entries when photo_consent is not true.
 */
@Composable
fun PortfolioScreen() {
    val state = remember { mutableStateOf<PortfolioResponse?>(null) }
    // A failed request stores null, the same value as before loading, so the loading text remains
    // on screen.
    LaunchedEffect(Unit) { state.value = try { Api.portfolio() } catch (_: Exception) { null } }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_portfolio))
        val r = state.value
        if (r == null) SDEmpty(T(R.string.allg_laedt)) else {
            // A null consent flag is treated like a refused one and shows the note.
            if (r.photo_consent != true) {
                Text(T(R.string.portfolio_keine_einwilligung), color = col(0x92400E), style = sd(13, FontWeight.SemiBold),
                    modifier = Modifier.fillMaxWidth().background(col(0xFFFBEB), RoundedCornerShape(24.dp)).padding(14.dp))
            }
            for (e in r.entries ?: emptyList()) {
                Column(modifier = Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(e.title ?: "", color = SD.ink, style = sd(15, FontWeight.ExtraBold))
                    // Only the first ten characters of the date are shown, the day part of an ISO
                    // timestamp.
                    Text((e.date ?: "").take(10), color = col(0x94A3B8), style = sd(12, FontWeight.Medium))
                    e.text?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = col(0x475569), style = sd(14, FontWeight.Medium))
                    }
                    val photos = e.photos
                    // A null or empty photo list leaves out the strip entirely.
                    if (!photos.isNullOrEmpty())
                        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            for (p in photos) {
                                // Fotopfade sind relativ zu /kita/photos/.
                                TokenImage("/kita/photos/$p",
                                    modifier = Modifier.size(width = 120.dp, height = 90.dp).clip(RoundedCornerShape(8.dp)))
                            }
                        }
                }
            }
            // The empty text comes after the loop and shows when entries is null or empty.
            if ((r.entries ?: emptyList()).isEmpty())
                SDEmpty(T(R.string.portfolio_leer))
        }
    }
}

/**
 * Lays out the account sheet: account data, adding a child by code, the entry point to blocked
 * contacts, language and version info, and logout, which also closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(
    appState: AppState,
    onLogout: () -> Unit,
    onClose: () -> Unit,
) {
    // code holds at most six digits. busy blocks the add button while a request runs, message
    // shows its result, and blockedOpen toggles the blocked-contacts sheet.
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val blockedOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // account info
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A missing email shows a dash. The name row appears only when the name is non-empty.
            MiniInfo(T(R.string.konto_angemeldet_als), appState.me?.account?.email ?: "–")
            if (!appState.me?.account?.name.isNullOrEmpty()) {
                MiniInfo(T(R.string.konto_name), appState.me?.account?.name!!)
            }
        }

        // add another child
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(T(R.string.konto_weiteres_kind), color = SD.ink, style = sd(15, FontWeight.ExtraBold))
            Text(T(R.string.konto_weiteres_kind_hinweis), color = col(0x94A3B8L), style = sd(12, FontWeight.Medium))
            // The input filter runs on every change, so pasted text such as "12a3456789" becomes
            // "123456".
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // only digits, at most six of them
                Box(Modifier.weight(1f)) { SDTextField(code.value, { v -> code.value = v.filter { it.isDigit() }.take(6) }, placeholder = T(R.string.konto_code), textAlign = TextAlign.Center) }
                // can requires that no request is running and that at least one digit was entered.
                // It drives both the click and the dimmed label.
                val can = !busy.value && code.value.isNotEmpty()
                Box(
                    Modifier
                        .background(SD.tealGrad, RoundedCornerShape(16.dp))
                        .clickable(enabled = can) {
                            // Busy is set before the request starts, so the button is disabled
                            // until it finishes and a second tap cannot send another request.
                            busy.value = true; message.value = ""
                            scope.launch { addChildFromProfile(appState, onLogout, code, message, busy) }
                        }
                        .padding(horizontal = 19.dp, vertical = 13.dp),
                ) { Text(T(R.string.konto_hinzufuegen), color = Color.White.copy(alpha = if (can) 1f else 0.6f), style = sd(14, FontWeight.Black)) }
            }
            // A message starting with "✓" is styled as a success, and every other text as an
            // error.
            if (message.value.isNotEmpty()) Text(message.value, color = col(if (message.value.startsWith("✓")) 0x16A34AL else 0xB91C1CL), style = sd(13, FontWeight.SemiBold))
        }

        // blocked contacts
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(T(R.string.konto_blockierte), color = SD.ink, style = sd(15, FontWeight.ExtraBold))
            Text(T(R.string.konto_blockierte_hinweis), color = col(0x94A3B8L), style = sd(12, FontWeight.Medium))
            // The row only sets blockedOpen. The list itself is rendered in the modal sheet below.
            Row(Modifier.fillMaxWidth().clickable { blockedOpen.value = true }, verticalAlignment = Alignment.CenterVertically) {
                Text(T(R.string.konto_liste_oeffnen), modifier = Modifier.weight(1f), color = SD.teal, style = sd(13.5, FontWeight.ExtraBold))
                Icon(Icons.Outlined.ChevronRight, contentDescription = null, Modifier.size(16.dp), tint = SD.teal)
            }
        }

        // info
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SprachAbschnitt()
            MiniInfo(T(R.string.konto_app_version), SDApp.versionLabel(context))
            // An empty server string shows a dash.
            val host = Api.server
            MiniInfo(T(R.string.konto_kita_server), if (host.isNotEmpty()) host else "–")
        }

        // Logout calls onLogout first and then onClose.
        SDGhostButton(T(R.string.konto_abmelden), onClick = { onLogout(); onClose() })
    }

    // The list opens in a modal sheet on top of this one. Dismissing it only resets blockedOpen.
    if (blockedOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { blockedOpen.value = false },
            containerColor = SD.pageBG,
        ) {
            BlockedListScreen(appState)
        }
    }
}

// Content of the blocked-families screen: an error box, then a loading text,
// an empty-state card, or the list of blocked families, each with an unblock button.
@Composable
internal fun BlockierteFamilienContent(
    error: MutableState<String>,
    loaded: MutableState<Boolean>,
    entries: MutableState<List<BlockedEntry>>,
    scope: CoroutineScope,
    pendingKey: MutableState<String?>
) {
    // The three states are exclusive: a loading text until loaded is true, then an empty card if
    // there are no entries, otherwise one card per entry. The error box above is shown in every
    // state.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ErrorBox(error.value)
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
                // The blocked-since line appears only for a non-empty seit, which is formatted
                // through ChatHelper.dayLabel.
                entry.seit?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        T(R.string.konto_blockiert_seit, ChatHelper.dayLabel(it)),
                        color = col(0x94A3B8), style = sd(12, FontWeight.Medium)
                    )
                }
                // The label switches to the in-progress text only for the entry whose schluessel
                // equals pendingKey. All other entries keep the normal label.
                SDGhostButton(
                    if (pendingKey.value == entry.schluessel) T(R.string.konto_wird_aufgehoben) else T(R.string.konto_blockierung_aufheben)
                ) { blockierteFamilienOnClick(entry, scope, pendingKey, error, entries, loaded) }
            }
        }
    }
}

// State readers and writers for the polls screen, the loader that fetches polls, and the
// handlers for toggling an option and submitting a vote.
//
// The state is written through setPolls, setPollVotes and setPollsText further down in this file.

private fun readPolls(state: MutableState<List<Poll>>): List<Poll> {
    return state.value
}

private fun readPollVotes(state: MutableState<Map<String, Set<String>>>): Map<String, Set<String>> {
    return state.value
}

private fun readPollsText(state: MutableState<String>): String {
    return state.value
}

private fun readPollsLoaded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPollsLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pollsScreenLoad(
    scope: CoroutineScope,
    polls: MutableState<List<Poll>>,
    loaded: MutableState<Boolean>
) {
    // The fetch runs in its own coroutine. loaded is set after the list is written, whether or not
    // the request succeeded.
    scope.launch {
        // On failure the current list is kept.
        val list: List<Poll> = try {
            // A null polls field from the server becomes an empty list.
            Api.polls().polls ?: emptyList()
        } catch (e: Exception) {
            readPolls(polls)
        }
        setPolls(polls, list)
        setPollsLoaded(loaded, true)
    }
}

private fun togglePollOption(
    poll: Poll,
    selected: Boolean,
    option: PollOption,
    state: MutableState<Map<String, Set<String>>>
): Unit {
    // A poll without an entry starts from an empty set. toMutableSet creates a new set, so the set
    // stored in state is not changed in place before setPollVotes writes the new map.
    val set: Set<String>? = readPollVotes(state)[poll.id.value]
    val picked = (set ?: emptySet()).toMutableSet()
    if (poll.multi == true) {
        // In multi mode, selected is the option's current selection, so a selected option is
        // removed and an unselected one added.
        if (selected) {
            picked.remove(option.id.value)
        } else {
            picked.add(option.id.value)
        }
    } else {
        // In single-choice mode any click replaces the set with just this option. Clicking another
        // option moves the selection, and clicking the selected option keeps it.
        picked.clear()
        picked.add(option.id.value)
    }
    // Adding a Pair to a map returns a new map with this poll's entry replaced, which gives the
    // state a new value. Selections of other polls are kept.
    setPollVotes(state, readPollVotes(state) + Pair(poll.id.value, picked))
}

private fun submitPollVote(
    poll: Poll,
    scope: CoroutineScope,
    state: MutableState<Map<String, Set<String>>>,
    message: MutableState<String>,
    polls: MutableState<List<Poll>>,
    loaded: MutableState<Boolean>
): Unit {
    // The picked ids are turned into a list for the request. A missing or empty set stops here
    // with the please-choose message and sends nothing.
    val set: Set<String>? = readPollVotes(state)[poll.id.value]
    val list: List<String> = (set ?: emptySet()).toList()
    if (list.isEmpty()) {
        setPollsText(message, T(R.string.umfrage_bitte_waehlen))
        return
    }
    // The old message is cleared before the vote is sent. votePoll also receives the polls and
    // loaded holders.
    setPollsText(message, "")
    scope.launch {
        votePoll(poll, list, message, scope, polls, loaded)
    }
}

private fun readBusy(state: MutableState<Boolean>): Boolean { return state.value }

fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLoaded(state: MutableState<Boolean>): Boolean { return state.value }

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMessage(state: MutableState<InboxMessage?>): InboxMessage? { return state.value }

private fun readMessages(state: MutableState<List<InboxMessage>>): List<InboxMessage> { return state.value }

fun textValue(state: MutableState<String>): String { return state.value }

private fun readSelected(state: MutableState<InboxMessage?>): InboxMessage? = state.value

private fun inputValue(state: MutableState<String>): String = state.value

// Keeps the current list when the inbox cannot be fetched.
public fun loadInbox(scope: CoroutineScope, inbox: MutableState<List<InboxMessage>>, isLoaded: MutableState<Boolean>) {
    // The fetch runs on its own coroutine. On failure the current list is written back unchanged,
    // and loaded becomes true in both cases.
    scope.launch {
        val newMessages = try {
            Api.inbox().messages ?: emptyList()
        } catch (e: Exception) {
            readMessages(inbox)
        }
        inbox.value = newMessages
        setLoaded(isLoaded, true)
    }
}

// Shortens an ISO timestamp to "yyyy-MM-dd HH:mm".
private fun formatDate(raw: String?): String {
    // A null input becomes an empty string. Inputs shorter than 16 characters are kept whole
    // because the end index is capped at the length.
    val safe = raw ?: ""
    val cut = safe.substring(0, Math.min(16, safe.length))
    // replace changes every "T" in the cut. In an ISO timestamp that is only the date-time
    // separator.
    return cut.replace("T", " ")
}

private fun chooseMessage(state: MutableState<InboxMessage?>, item: InboxMessage) {
    state.value = item
}

private fun sendReplyClick(scope: CoroutineScope, input: MutableState<String>, busy: MutableState<Boolean>, subject: MutableState<String>, inbox: MutableState<List<InboxMessage>>, isLoaded: MutableState<Boolean>) {
    // The text is trimmed before the check, so whitespace-only input sends nothing. The trimmed
    // text is what gets sent.
    val text = inputValue(input).trim()
    if (text.isEmpty()) return
    scope.launch {
        sendInboxMessage(text, subject, input, busy, scope, inbox, isLoaded)
    }
}

private fun deleteClick(scope: CoroutineScope, pending: MutableState<InboxMessage?>, message: InboxMessage, selected: MutableState<InboxMessage?>, inbox: MutableState<List<InboxMessage>>, isLoaded: MutableState<Boolean>) {
    // Clearing pending first closes the confirm dialog before the delete request begins.
    pending.value = null
    scope.launch {
        deleteInboxMessage(message, selected, scope, inbox, isLoaded)
    }
}

private fun pickMessage(state: MutableState<InboxMessage?>, item: InboxMessage) {
    state.value = item
}

// State setters used by the screens and the click handler for a blocked family entry.

// Starts unblocking an entry, unless another unblock is still running or the entry has no reference.
internal fun onUnblockClick(
    entry: BlockedEntry,
    scope: CoroutineScope,
    unblockingKey: MutableState<String?>,
    unblockError: MutableState<String>,
    unblock: suspend CoroutineScope.(ref: String) -> Unit
) {
    // ref is read once into a local, so the null check below smart-casts it for the launched call.
    val ref = entry.ref
    // Only one unblock runs at a time: a non-null key means a request is still marked as running,
    // and the click is ignored. The key is not cleared in this function.
    if (unblockingKey.value == null) {
        // Entries without a ref are ignored without a message or a state change.
        if (!ref.isNullOrEmpty()) {
            // The key stored is the entry's schluessel, which the list compares to choose the
            // in-progress label, while the request itself receives ref.
            setBlockedUnblockingKey(unblockingKey, entry.schluessel)
            // The previous error is cleared before the request, so a stale failure does not remain
            // next to a new attempt.
            setBlockedError(unblockError, "")
            scope.launch { unblock(ref) }
        }
    }
}

private fun setHoursResponse(state: MutableState<HoursResponse?>, response: HoursResponse?) {
    state.value = response
}

private fun setHoursNotice(state: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    state.value = pair
}

private fun setHoursEntry(state: MutableState<HoursEntry?>, entry: HoursEntry?) {
    state.value = entry
}

internal fun setHoursText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPolls(state: MutableState<List<Poll>>, list: List<Poll>) {
    state.value = list
}

private fun setPollVotes(state: MutableState<Map<String, Set<String>>>, map: Map<String, Set<String>>) {
    state.value = map
}

internal fun setPollsText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMessages(state: MutableState<List<InboxMessage>?>, list: List<InboxMessage>?) {
    state.value = list
}

internal fun setOpenMessage(state: MutableState<InboxMessage?>, message: InboxMessage?) {
    state.value = message
}

internal fun setMessagesText(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setMessagesText2(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setReplyMessage(state: MutableState<InboxMessage?>, message: InboxMessage?) {
    state.value = message
}

private fun setMealPlanMenu(state: MutableState<MenuResponse?>, response: MenuResponse?) {
    state.value = response
}

internal fun setMealPlanSignup(state: MutableState<MealSignupResponse?>, response: MealSignupResponse?) {
    state.value = response
}

internal fun setMealPlanText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setMealPlanText2(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setMeals(state: MutableState<MealsResponse?>, response: MealsResponse?) {
    state.value = response
}

private fun setMealMoneySignup(state: MutableState<MealSignupResponse?>, response: MealSignupResponse?) {
    state.value = response
}

private fun setMealMoneyInt(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setMealMoneyText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setRecipes(state: MutableState<List<Recipe>?>, list: List<Recipe>?) {
    state.value = list
}

private fun setRecipesText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setOpenRecipe(state: MutableState<Recipe?>, recipe: Recipe?) {
    state.value = recipe
}

private fun setPortfolio(state: MutableState<PortfolioResponse?>, response: PortfolioResponse?) {
    state.value = response
}

internal fun setProfileText(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setProfileText2(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setBlockedEntries(state: MutableState<List<BlockedEntry>?>, list: List<BlockedEntry>?) {
    state.value = list
}

internal fun setBlockedUnblockingKey(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setBlockedError(state: MutableState<String>, s: String) {
    state.value = s
}
