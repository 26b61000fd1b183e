package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Claims the hours task [task] and shows the outcome as a flash. */
internal suspend fun claimHours(
    task: HoursTask,
    scope: CoroutineScope,
    flash: MutableState<Pair<String, Boolean>?>,
    d: MutableState<HoursResponse?>,
) {
    try {
        Api.hoursClaim(task.id.value)
        showFlash(scope, flash, T(R.string.stunden_uebernommen_hinweis), false)
    } catch (e: Exception) {
        // Falls back to the generic error text when the exception has no message.
        showFlash(scope, flash, e.message ?: T(R.string.allg_fehler), true)
    }
    // Reloads after success and failure alike, so the list shows the server's current state.
    loadHours(scope, d)
}
