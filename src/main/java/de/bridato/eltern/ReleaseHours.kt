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
        showFlash(scope, flash, T(R.string.stunden_abgegeben), false)
    } catch (e: Exception) {
        // A failure shows its reason; the list is reloaded below either way.
        showFlash(scope, flash, e.message ?: T(R.string.allg_fehler), true)
    }
    loadHours(scope, d)
}
