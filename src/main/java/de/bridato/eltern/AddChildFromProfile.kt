/*
 * Links a child using the entered code and writes the outcome to msg; on success it clears the
 * code and reloads the account, and busy is cleared on both paths.
 */
package de.bridato.eltern

import androidx.compose.runtime.MutableState

internal suspend fun addChildFromProfile(
    app: AppState,
    logout: () -> Unit,
    code: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = Api.addChild(code.value)
        // When the response carries no child name, a generic child label fills the message.
        msg.value = T(R.string.konto_kind_hinzugefuegt, r.child_name ?: T(R.string.konto_kind))
        code.value = ""
        app.loadMe(logout)
    } catch (e: Exception) {
        msg.value = e.message ?: T(R.string.allg_fehler)
    }
    busy.value = false
}
