package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file holds one part of the top-level functions for the hours screens. It covers reading
// and writing the screen state, loading hours, showing a short-lived flash message, formatting
// hour values, and launching the jobs behind the hours and entry actions.
//
// Members used here that are declared in other parts:
//   private fun writeHoursResponse(state: MutableState<HoursResponse>, response: HoursResponse)
//   private fun writeFlash(state: MutableState<Pair<String, Boolean>?>, flash: Pair<String, Boolean>?)
//   private fun writeHoursEntry(state: MutableState<HoursEntry?>, entry: HoursEntry?)
//   internal fun writeText(state: MutableState<String>, s: String)

/* Read the current value of each screen state. */
private fun readHoursResponse(state: MutableState<HoursResponse>): HoursResponse = state.value
private fun readFlash(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? = state.value
private fun readHoursEntry(state: MutableState<HoursEntry?>): HoursEntry? = state.value
private fun readText(state: MutableState<String>): String = state.value

/* On failure the current hours are kept. */
private fun loadHours(scope: CoroutineScope, data: MutableState<HoursResponse>) {
    scope.launch {
        val next = try {
            Api.hours()
        } catch (e: Exception) {
            // Writing back the value already held leaves the screen unchanged when the request
            // fails.
            readHoursResponse(data)
        }
        writeHoursResponse(data, next)
    }
}

private fun showFlash(scope: CoroutineScope, state: MutableState<Pair<String, Boolean>?>, text: String, failed: Boolean) {
    writeFlash(state, text to failed)
    // The flash is set at once and cleared 4000 ms (4 seconds) later.
    scope.launch {
        delay(4000)
        writeFlash(state, null)
    }
}

/* Whole hours without a decimal, others with one decimal in the app locale. */
private fun formatHours(hours: Double): String =
    if (hours == Math.rint(hours)) hours.toInt().toString()
    else String.format(Sprachen.locale, "%.1f", hours)

private suspend fun hoursTaskJob(
    task: HoursTask,
    scope: CoroutineScope,
    data: MutableState<HoursResponse>,
    flash: MutableState<Pair<String, Boolean>?>,
) {
    try {
        // Sends the opposite of the task's current done flag, so each call toggles it.
        Api.taskDone(task.id, !task.done)
        val next = Api.hours()
        writeHoursResponse(data, next)
    } catch (e: Exception) {
        // The true flag marks this flash as an error.
        showFlash(scope, flash, Sprachen.apiText(e).fehler(), true)
        loadHours(scope, data)
    }
}

private fun launchHoursTask(scope: CoroutineScope, task: HoursTask, data: MutableState<HoursResponse>, flash: MutableState<Pair<String, Boolean>?>) {
    scope.launch {
        hoursTaskJob(task, scope, data, flash)
    }
}

private fun launchEntry(scope: CoroutineScope, entry: HoursEntry, data: MutableState<HoursResponse>, flash: MutableState<Pair<String, Boolean>?>) {
    scope.launch {
        entryJob(entry, scope, data, flash)
    }
}

private fun selectEntry(entry: HoursEntry, selected: MutableState<HoursEntry?>, note: MutableState<String>) {
    writeHoursEntry(selected, entry)
    // Clears the note so text typed for another entry does not carry over.
    writeText(note, "")
}

/* Close the open entry, then run the job for it. */
private fun resetAndLaunch(entry: HoursEntry, scope: CoroutineScope, selected: MutableState<HoursEntry?>, loading: MutableState<String?>, flash: MutableState<Pair<String, Boolean>?>, data: MutableState<HoursResponse>) {
    // Cleared before the job starts, so the open entry closes at once rather than when the job
    // ends.
    writeHoursEntry(selected, null)
    scope.launch {
        entryRefreshJob(entry, loading, scope, flash, data)
    }
}
