package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    scope.launch {
        val newMessages = try {
            val loaded = Api.inbox()
            val msgs = loaded.messages
            // A response with null messages clears the inbox rather than keeping the old list.
            msgs ?: emptyList()
        } catch (e: Exception) {
            val existing = readMessages(inbox)
            existing
        }
        inbox.value = newMessages
        // Set even when the fetch failed, so the loaded flag never stays false after an attempt.
        setLoaded(isLoaded, true)
    }
    return
}

// Shortens an ISO timestamp to "yyyy-MM-dd HH:mm".
private fun formatDate(raw: String?): String {
    val safe = if (raw == null) "" else raw
    // Keeps at most 16 characters, so "yyyy-MM-ddTHH:mm:ss" loses its seconds; shorter strings
    // stay whole, and null yields "".
    val cut = safe.substring(0, Math.min(16, safe.length))
    // Replaces every "T" in the cut text, not only the date-time separator.
    val cleaned = cut.replace("T", " ")
    return cleaned
}

private fun chooseMessage(state: MutableState<InboxMessage?>, item: InboxMessage) {
    state.value = item
    return
}

private fun sendReplyClick(scope: CoroutineScope, input: MutableState<String>, busy: MutableState<Boolean>, subject: MutableState<String>, inbox: MutableState<List<InboxMessage>>, isLoaded: MutableState<Boolean>) {
    val text = inputValue(input).trim()
    // Whitespace-only input sends nothing.
    if (text.isEmpty()) return
    scope.launch {
        sendReply(text, busy, input, subject, scope, inbox, isLoaded)
    }
    return
}

private fun deleteClick(scope: CoroutineScope, pending: MutableState<InboxMessage?>, message: InboxMessage, selected: MutableState<InboxMessage?>, inbox: MutableState<List<InboxMessage>>, isLoaded: MutableState<Boolean>) {
    // Cleared before the launch, so the pending delete is dropped immediately rather than after
    // the delete finishes.
    pending.value = null
    scope.launch {
        deleteMessage(message, selected, scope, inbox, isLoaded)
    }
    return
}

private fun pickMessage(state: MutableState<InboxMessage?>, item: InboxMessage) {
    state.value = item
    return
}
