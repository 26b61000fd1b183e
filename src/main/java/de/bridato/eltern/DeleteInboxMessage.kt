/*
 * Deletes an inbox message on the server; only when that call succeeds is the open message closed
 * and the inbox reloaded through the given scope.
 */
package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteInboxMessage(
    msg: InboxMessage,
    open: MutableState<InboxMessage?>,
    scope: CoroutineScope,
    msgs: MutableState<List<InboxMessage>>,
    loaded: MutableState<Boolean>,
) {
    try {
        Api.deleteInbox(msg.id.value)
    } catch (e: Exception) {
        // A failed delete leaves the message open.
        return
    }
    open.value = null
    loadInbox(scope, msgs, loaded)
}
