package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Lifts a block. A 404 is not reported as an error; the list is refreshed
 * either way.
 */
private suspend fun unblockFamily(
    entry: BlockedEntry,
    ref: String,
    err: MutableState<String>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    eintraege: MutableState<List<BlockedEntry>>,
    geladen: MutableState<Boolean>,
) {
    // Any failure other than an API 404, including non-API exceptions, sets the error text; a 404
    // is passed over silently.
    try {
        Api.chatUnblock(entry.kind ?: "parent", ref)
    } catch (e: Exception) {
        if (e !is ApiException || e.code != 404) {
            err.value = meldenBlockierenFehler(e)
        }
    }
    // Busy is cleared and the list reloaded whether or not the unblock call threw.
    busy.value = null
    loadBlocked(scope, eintraege, err, geladen)
}
