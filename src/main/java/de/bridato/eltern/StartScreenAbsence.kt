package de.bridato.eltern

import androidx.compose.runtime.MutableState

suspend fun sendAbsence(
    onDone: () -> Unit,
    absType: MutableState<String>, absFrom: MutableState<String>,
    absTo: MutableState<String>, absNote: MutableState<String>
) {
    // Any failure is swallowed, and onDone runs only after a successful send.
    try {
        Api.sendAbsence(absType.value, absFrom.value, absTo.value, absNote.value)
        onDone()
    } catch (_: Exception) {}
}
