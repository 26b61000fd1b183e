package de.bridato.eltern

import androidx.compose.runtime.MutableState

suspend fun sendAbsence(
    onDone: () -> Unit,
    absType: MutableState<String>, absFrom: MutableState<String>,
    absTo: MutableState<String>, absNote: MutableState<String>, absErr: MutableState<String>
) {
    // A failure shows its reason in absErr, and onDone runs only after a successful send.
    try {
        Api.sendAbsence(absType.value, absFrom.value, absTo.value, absNote.value)
        absErr.value = ""
        onDone()
    } catch (e: Exception) { absErr.value = e.friendlyError() }
}
