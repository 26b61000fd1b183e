package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the polls screen, the loader that fetches polls, and the
// handlers for toggling an option and submitting a vote.
//
// Members used here that are declared elsewhere in this file:
//   private fun pollsScreenLambda2(state: MutableState<List<Poll>>, list: List<Poll>)
//   private fun pollsScreenLambda5(state: MutableState<Map<String, Set<String>>>, map: Map<String, Set<String>>)
//   internal fun pollsScreenLambda8(state: MutableState<String>, s: String)

private fun pollsScreenLambda1(state: MutableState<List<Poll>>): List<Poll> {
    return state.value
}

private fun pollsScreenLambda4(state: MutableState<Map<String, Set<String>>>): Map<String, Set<String>> {
    return state.value
}

private fun pollsScreenLambda7(state: MutableState<String>): String {
    return state.value
}

private fun pollsScreenLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun pollsScreenLambda11(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun pollsScreenLoad(
    scope: CoroutineScope,
    polls: MutableState<List<Poll>>,
    loaded: MutableState<Boolean>
) {
    scope.launch {
        // On failure the current list is kept.
        val list: List<Poll> = try {
            // A null poll list shows as empty, while a failed request keeps the current list.
            Api.polls().polls ?: emptyList()
        } catch (e: Exception) {
            pollsScreenLambda1(polls)
        }
        pollsScreenLambda2(polls, list)
        // Loaded is set to true even when the request failed, so the screen stops waiting either
        // way.
        pollsScreenLambda11(loaded, true)
    }
}

private fun pollsScreenLambda13Toggle(
    poll: Poll,
    z: Boolean,
    option: PollOption,
    state: MutableState<Map<String, Set<String>>>
): Unit {
    val set: Set<String>? = pollsScreenLambda4(state)[poll.id.value]
    // Copied so the set held in state is never changed in place.
    val set1 = (set ?: emptySet()).toMutableSet()
    // A null multi counts as single choice, where the new option replaces any earlier pick.
    if (poll.multi == true) {
        // In multi mode, z is taken as the option's current selection, so a selected option is
        // removed and an unselected one added.
        if (z) {
            set1.remove(option.id.value)
        } else {
            set1.add(option.id.value)
        }
    } else {
        set1.clear()
        set1.add(option.id.value)
    }
    pollsScreenLambda5(state, pollsScreenLambda4(state) + Pair(poll.id.value, set1))
    return Unit
}

private fun pollsScreenLambda13Vote(
    poll: Poll,
    scope: CoroutineScope,
    state: MutableState<Map<String, Set<String>>>,
    state1: MutableState<String>,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>
): Unit {
    val set: Set<String>? = pollsScreenLambda4(state)[poll.id.value]
    val list: List<String> = (set ?: emptySet()).toList()
    // With nothing picked, only the hint is shown and no vote is sent.
    if (list.isEmpty()) {
        pollsScreenLambda8(state1, T(de.bridato.eltern.R.string.umfrage_bitte_waehlen))
        return Unit
    }
    // Clears any earlier hint before sending.
    pollsScreenLambda8(state1, "")
    scope.launch {
        pollsScreenSendVote(poll, list, state1, scope, state2, state3)
    }
    return Unit
}
