package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Releases the hours entry [entry] and reloads the list. */
internal suspend fun releaseHours(
    entry: HoursEntry,
    scope: CoroutineScope,
    flash: MutableState<Pair<String, Boolean>?>,
    d: MutableState<HoursResponse?>,
) {
    try {
        Api.hoursRelease(entry.id.value)
    } catch (_: Exception) {
        // failures are ignored; the list is reloaded below
    }
    // The release result is not checked, so this flash appears even when the call threw; the
    // reload shows the real state.
    showFlash(scope, flash, T(R.string.stunden_abgegeben), false)
    loadHours(scope, d)
}
