package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Reports the hours entry [entry] with the note, then clears the note field. */
internal suspend fun reportHours(
    entry: HoursEntry,
    reportNote: MutableState<String>,
    scope: CoroutineScope,
    flash: MutableState<Pair<String, Boolean>?>,
    d: MutableState<HoursResponse?>,
) {
    try {
        Api.hoursReport(entry.id.value, reportNote.value)
        showFlash(scope, flash, T(R.string.stunden_danke), false)
    } catch (e: Exception) {
        // The exception's own message is not shown here; a fixed report-failure text is used
        // instead.
        showFlash(scope, flash, T(R.string.stunden_melden_fehler), true)
    }
    // The note is cleared whether or not the report succeeded.
    reportNote.value = ""
    loadHours(scope, d)
}
