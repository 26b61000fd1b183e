/*
 * Drives the parent sign-in screen through three modes held in one state variable: email login,
 * account setup with a six-digit code, and a sign-up request without a code. All form fields live
 * in remembered state at the top, and the layout below reads that state to choose which fields,
 * titles and links to show. Pressing the main button calls submit, which picks the Api call for
 * the current mode inside a coroutine. Login and code setup pass the returned token to onAuthed. A
 * sign-up request only flips the card to a success view. Switching mode re-runs an effect that
 * clears the error and loads the group list when needed.
 */
package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Anmeldung per E-Mail+Passwort, Registrierung mit Zugangscode oder Neu-Anmeldung ohne Code. */
@Composable
fun AuthScreen(onAuthed: (String) -> Unit, onChangeServer: () -> Unit) {
    // Mode decides which fields appear, which Api call submit makes and which texts the title,
    // hint and button show; every mode link just assigns this value.
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var group by remember { mutableStateOf("") }
    var childName by remember { mutableStateOf("") }
    // Filled once on the first entry into SIGNUP and kept across mode switches; a failed or empty
    // load leaves it empty, so the next entry into SIGNUP tries again.
    var groups by remember { mutableStateOf<List<String>>(emptyList()) }
    // While true, the whole form is replaced by the success view, and only its button sets this
    // back to false.
    var signupDone by remember { mutableStateOf(false) } // Registrierungsanfrage gesendet
    var err by remember { mutableStateOf("") }
    // Set before any request and cleared after it finishes or fails, so the main button is
    // disabled and cannot send a second request in parallel.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on mode, so this runs on the first composition and again after every mode change,
    // which drops an error left over from the previous mode.
    LaunchedEffect(mode) {
        err = ""
        if (mode == AuthMode.SIGNUP && groups.isEmpty()) {
            // Load errors are swallowed and leave the list empty; the dropdown then simply has no
            // entries, and submitting without a group shows the group error instead of a network
            // error.
            groups = try { Api.signupGroups().groups ?: emptyList() } catch (e: Exception) { emptyList() }
        }
    }

    // Reads the field values at the moment the coroutine runs. Email, code and names are trimmed,
    // but the password is sent exactly as typed.
    fun submit() {
        err = ""; busy = true
        scope.launch {
            try {
                when (mode) {
                    AuthMode.LOGIN -> onAuthed(Api.loginEmail(email.trim(), password).token)
                    AuthMode.REGISTER -> onAuthed(Api.register(code.trim(), email.trim(), password, name.trim()).token)
                    AuthMode.SIGNUP -> {
                        // A missing group is checked only here, so no request is sent and busy is
                        // still reset below. Name and email are not checked before sending.
                        if (group.isEmpty()) err = T(R.string.login_gruppe_waehlen_fehler)
                        else { Api.signup(name.trim(), email.trim(), password, group, childName.trim()); signupDone = true }
                    }
                }
            } catch (e: Exception) { err = e.message ?: T(R.string.allg_fehler) }
            // Placed after the try/catch so the button is re-enabled on success, on validation
            // failure and on a thrown error alike.
            busy = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        SDPageBackground()
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))
            SprachZeile(Modifier.padding(bottom = 14.dp))
            Column(
                Modifier.widthIn(max = 420.dp)
                    .weicherSchein(SD.ink, 0.22f, 24.dp, 14.dp, 28.dp)
                    .background(Color.White, RoundedCornerShape(28.dp))
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The success view also hides the mode and server links, so the only way back is
                // the button below.
                if (signupDone) {
                    // Erfolgsansicht: "Anfrage gesendet" mit Briefsymbol.
                    Text("📨", style = sd(44))
                    Text(T(R.string.login_anfrage_gesendet), style = sd(20, FontWeight.Black), color = SD.ink)
                    Text(T(R.string.login_anfrage_hinweis),
                        style = sd(14, FontWeight.Medium), color = col(0x475569), textAlign = TextAlign.Center)
                    // The typed email and password stay in state, so the login form opens
                    // prefilled; setting the mode also triggers the effect that clears err.
                    SDPrimaryButton(T(R.string.login_zum_login), onClick = { signupDone = false; mode = AuthMode.LOGIN })
                } else {
                    // Wortmarke: SHIFT + DECK (gold) + " · Eltern".
                    Text(buildAnnotatedString {
                        withStyle(SpanStyle(color = SD.ink)) { append("SHIFT") }
                        withStyle(SpanStyle(color = SD.gold2)) { append("DECK") }
                        withStyle(SpanStyle(color = SD.ink)) { append(" · Eltern") }
                    }, style = sd(15, FontWeight.Black).copy(letterSpacing = 2.sp))
                    Text(when (mode) {
                        AuthMode.LOGIN -> T(R.string.login_willkommen_zurueck)
                        AuthMode.REGISTER -> T(R.string.login_konto_einrichten)
                        AuthMode.SIGNUP -> T(R.string.login_neu_registrieren_titel)
                    }, style = sd(22, FontWeight.Black), color = SD.ink,
                        modifier = Modifier.padding(top = 6.dp))
                    Text(when (mode) {
                        AuthMode.LOGIN -> T(R.string.login_hinweis_login)
                        AuthMode.REGISTER -> T(R.string.login_hinweis_code)
                        AuthMode.SIGNUP -> T(R.string.login_hinweis_signup)
                    }, style = sd(14, FontWeight.Medium), color = col(0x64748B),
                        textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 8.dp))
                    if (mode == AuthMode.REGISTER) {
                        FieldLabel(T(R.string.login_zugangscode))
                        // Keeps only digits and cuts to six characters, so pasting "12a3456789"
                        // leaves "123456"; the number-password keyboard masks the input.
                        SDTextField(code, { code = it.filter(Char::isDigit).take(6) }, placeholder = T(R.string.login_code_platzhalter),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            textAlign = TextAlign.Center)
                    }
                    if (mode != AuthMode.LOGIN) {
                        // The name is labelled optional in REGISTER and required in SIGNUP, but
                        // submit sends it in either case without checking it.
                        FieldLabel(T(if (mode == AuthMode.REGISTER) R.string.login_dein_name_optional else R.string.login_dein_name))
                        SDTextField(name, { name = it }, placeholder = T(R.string.login_vor_nachname))
                    }
                    if (mode == AuthMode.SIGNUP) {
                        // Auswahl der Gruppe aus der vom Server geladenen Liste
                        var groupMenuOpen by remember { mutableStateOf(false) }
                        FieldLabel(T(R.string.login_gruppe_kind))
                        Box(Modifier.fillMaxWidth()) {
                            Row(
                                Modifier.fillMaxWidth().background(SD.fieldBG, RoundedCornerShape(14.dp))
                                    .clickable { groupMenuOpen = true }.padding(horizontal = 15.dp, vertical = 13.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Shows the prompt in the muted colour until a group is picked,
                                // then the group name in the ink colour.
                                Text(if (group.isEmpty()) T(R.string.login_bitte_waehlen) else group,
                                    style = sd(15, FontWeight.Bold),
                                    color = if (group.isEmpty()) SD.mut else SD.ink,
                                    modifier = Modifier.weight(1f))
                                Text("▾", color = SD.mut)
                            }
                            DropdownMenu(expanded = groupMenuOpen, onDismissRequest = { groupMenuOpen = false }) {
                                // Picking an entry stores the plain group string that submit later
                                // sends and closes the menu.
                                groups.forEach { g -> DropdownMenuItem(text = { Text(g) }, onClick = { group = g; groupMenuOpen = false }) }
                            }
                        }
                        FieldLabel(T(R.string.login_name_kind_optional))
                        SDTextField(childName, { childName = it }, placeholder = T(R.string.login_name_kind_hinweis))
                    }
                    FieldLabel(T(R.string.login_email))
                    SDTextField(email, { email = it }, placeholder = T(R.string.login_email_platzhalter),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    FieldLabel(T(R.string.login_passwort))
                    // Only LOGIN uses the bare label as placeholder; the other two modes show the
                    // password hint because a new password is being set.
                    SDTextField(password, { password = it },
                        placeholder = T(if (mode == AuthMode.LOGIN) R.string.login_passwort else R.string.login_passwort_hinweis),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation())
                    // Shown only when err is non-empty, so clearing err in submit or the mode
                    // effect removes the message.
                    if (err.isNotEmpty()) Text(err, color = col(0xB91C1C), style = sd(13, FontWeight.SemiBold),
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
                    SDPrimaryButton(
                        if (busy) T(R.string.login_bitte_warten) else when (mode) {
                            AuthMode.LOGIN -> T(R.string.login_anmelden)
                            AuthMode.REGISTER -> T(R.string.login_registrieren)
                            AuthMode.SIGNUP -> T(R.string.login_registrierung_absenden)
                        },
                        onClick = { submit() }, modifier = Modifier.padding(top = 8.dp), enabled = !busy
                    )
                    // Links zum Wechsel des Modus und des Servers.
                    Column(Modifier.padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // LOGIN offers both other modes; REGISTER and SIGNUP only offer the way
                        // back to LOGIN, so moving between those two passes through LOGIN.
                        if (mode == AuthMode.LOGIN) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                Text(T(R.string.login_noch_kein_konto),
                                    style = sd(13), color = col(0x64748B))
                                Text(T(R.string.login_neu_registrieren),
                                    style = sd(13, FontWeight.Black), color = SD.gold2,
                                    modifier = Modifier.clickable { mode = AuthMode.SIGNUP })
                            }
                            Text(T(R.string.login_habe_code),
                                style = sd(13, FontWeight.Black), color = SD.gold2,
                                modifier = Modifier.clickable { mode = AuthMode.REGISTER })
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                Text(T(R.string.login_bereits_registriert),
                                    style = sd(13), color = col(0x64748B))
                                Text(T(R.string.login_zum_login),
                                    style = sd(13, FontWeight.Black), color = SD.gold2,
                                    modifier = Modifier.clickable { mode = AuthMode.LOGIN })
                            }
                        }
                        // Shown under every mode of the form; the caller handles the change and no
                        // field or mode state is reset here.
                        Text(T(R.string.login_server_wechseln), style = sd(13), color = SD.mut,
                            modifier = Modifier.padding(top = 6.dp).clickable { onChangeServer() })
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Full width so the label starts at the left edge even though the surrounding column centres its
 * children.
 */
@Composable
private fun FieldLabel(text: String) = Text(text, style = sd(12, FontWeight.ExtraBold), color = SD.mut,
    modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
