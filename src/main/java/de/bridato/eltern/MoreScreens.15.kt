package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Account sheet: who is signed in, adding a child by code, blocked contacts, language and app
 * info, and logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(
    appState: AppState,
    onLogout: () -> Unit,
    onClose: () -> Unit,
) {
    // Holds only digits, at most six, because the field's change handler filters every edit.
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val blockedOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // account info
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MiniInfo(T(R.string.konto_angemeldet_als), appState.me?.account?.email ?: "–")
            // The name row is shown only for a non-empty name, which is why the non-null assertion
            // below holds.
            if (!appState.me?.account?.name.isNullOrEmpty()) {
                MiniInfo(T(R.string.konto_name), appState.me?.account?.name!!)
            }
        }

        // add another child
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(T(R.string.konto_weiteres_kind), color = SD.ink, style = sd(15, FontWeight.ExtraBold))
            Text(T(R.string.konto_weiteres_kind_hinweis), color = col(0x94A3B8L), style = sd(12, FontWeight.Medium))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // only digits, at most six of them
                Box(Modifier.weight(1f)) { SDTextField(code.value, { v -> code.value = v.filter { it.isDigit() }.take(6) }, label = T(R.string.konto_code), textAlign = TextAlign.Center) }
                val can = !busy.value && code.value.isNotEmpty()
                Box(
                    Modifier
                        .background(SD.tealGrad, RoundedCornerShape(16.dp))
                        .clickable(enabled = can) {
                            // Busy is set before the request starts, so the button is disabled
                            // until it finishes and a second tap cannot send another onboard call.
                            busy.value = true; message.value = ""
                            scope.launch {
                                // A blank chosen server falls back to the global Api.server.
                                val r = Api.onboard(appState.chosenServer.ifBlank { Api.server }, code.value.trim())
                                if (r.ok) { message.value = "✓ " + (r.child ?: r.instance?.display_name ?: "Kind hinzugefügt"); code.value = ""; appState.refreshAll() }
                                else message.value = r.error ?: "Nicht gefunden"
                                busy.value = false
                            }
                        }
                        .padding(horizontal = 19.dp, vertical = 13.dp),
                ) { Text(T(R.string.konto_hinzufuegen), color = Color.White.copy(alpha = if (can) 1f else 0.6f), style = sd(14, FontWeight.Black)) }
            }
            // Shows green when the message starts with "✓" and red otherwise, so error texts must
            // not carry that prefix.
            if (message.value.isNotEmpty()) Text(message.value, color = col(if (message.value.startsWith("✓")) 0x16A34AL else 0xB91C1CL), style = sd(13, FontWeight.SemiBold))
        }

        // blocked contacts
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(T(R.string.konto_blockierte), color = SD.ink, style = sd(15, FontWeight.ExtraBold))
            Text(T(R.string.konto_blockierte_hinweis), color = col(0x94A3B8L), style = sd(12, FontWeight.Medium))
            Row(Modifier.fillMaxWidth().clickable { blockedOpen.value = true }, verticalAlignment = Alignment.CenterVertically) {
                Text(T(R.string.konto_liste_oeffnen), modifier = Modifier.weight(1f), color = SD.teal, style = sd(13.5, FontWeight.ExtraBold))
                Icon(Icons.Outlined.ChevronRight, contentDescription = null, Modifier.size(16.dp), tint = SD.teal)
            }
        }

        // info
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SprachAbschnitt()
            MiniInfo(T(R.string.konto_app_version), SDApp.versionLabel(context))
            val host = Api.server
            // Shows a dash when no server host is set.
            MiniInfo(T(R.string.konto_kita_server), if (host.isNotEmpty()) host else "–")
        }

        // Logout runs before the sheet closes.
        SDGhostButton(T(R.string.konto_abmelden), onClick = { onLogout(); onClose() })
    }

    // Lives outside the scrolling column so the sheet overlays it. Dismissing it clears the flag.
    if (blockedOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { blockedOpen.value = false },
            containerColor = SD.bg,
        ) {
            BlockedListScreen(appState)
        }
    }
}
