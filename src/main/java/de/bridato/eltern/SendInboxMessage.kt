package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendInboxMessage(
    t: String,
    subject: MutableState<String>,
    text: MutableState<String>,
    composing: MutableState<Boolean>,
    scope: CoroutineScope,
    msgs: MutableState<List<InboxMessage>>,
    loaded: MutableState<Boolean>,
) {
    try {
        // Only the subject is trimmed; the text is passed as given.
        Api.sendInbox(t, subject.value.trim())
    } catch (e: Exception) {
        // The draft and the open form stay, so a failed send loses nothing.
        return
    }
    text.value = ""
    subject.value = ""
    composing.value = false
    // The list is reloaded from the server rather than updated locally.
    loadInbox(scope, msgs, loaded)
}
