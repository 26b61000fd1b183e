/*
 * Submits the chosen option ids for a poll and records any failure message in err, then reloads
 * the polls whether or not the vote succeeded.
 */
package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun votePoll(
    p: Poll,
    ids: List<String>,
    err: MutableState<String>,
    scope: CoroutineScope,
    polls: MutableState<List<Poll>>,
    loaded: MutableState<Boolean>,
) {
    try {
        Api.pollVote(p.id.value, ids)
    } catch (e: Exception) {
        err.value = e.message ?: T(R.string.allg_fehler)
    }
    pollsScreenLoad(scope, polls, loaded)
}
