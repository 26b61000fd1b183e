package de.bridato.eltern

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Was die Bildschirme gemeinsam lesen: Konto und Kind, Ungelesenes und die Farbwelt des Kindes. */
class AppState {
    var me by mutableStateOf<Me?>(null)
    var unread by mutableStateOf(Unread())

    val theme: KidTheme get() = if (me?.child?.gender == "m") KidTheme.junge else KidTheme.maedchen

    /** Lädt Konto und Ungelesenes; eine abgelaufene Anmeldung (401) meldet ab. */
    suspend fun loadMe(onLogout: () -> Unit) {
        try {
            me = Api.me()
            unread = Api.unread()
        } catch (e: ApiException) {
            if (e.code == 401) onLogout()
        } catch (_: Exception) {
        }
    }
}
