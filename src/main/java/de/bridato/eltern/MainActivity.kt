/*
 * Starts the parents' app and picks its first screen. The activity applies the chosen language,
 * prepares Api, Texte and scheduled notifications, and keeps the "bild" extra from the start
 * intent before it sets the Compose content. AppRoot reads server and token from Api once and
 * keeps them as Compose state. Every screen callback writes the Api field and the local state
 * together, because only the local state triggers the recomposition that switches screens.
 * SetupScreen normalises a typed or scanned address, checks it off the main path with
 * Api.pruefeServer, and then either saves it or offers to accept it anyway.
 */
package de.bridato.eltern

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // App-Sprache auf den Kontext anwenden.
    override fun attachBaseContext(newBase: Context) {
        // The wrapped context becomes the activity's base, so it has to go to super here; wrapping
        // it later would not change which resources the activity resolves.
        super.attachBaseContext(Sprachen.wende(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Einstellungen und Texte bereitstellen, bevor der erste Bildschirm Api.server liest;
        // nach einem Sprachwechsel (recreate) laedt dies die Texte in der neuen Sprache.
        Api.init(applicationContext)
        Texte.start(applicationContext)
        // This runs on every creation, including the recreate after a language change.
        SDNotifications.planen(applicationContext)
        // Content now draws behind the system bars, which is why SetupScreen applies
        // safeDrawingPadding.
        enableEdgeToEdge()
        // Bild-Extra aus dem Start-Intent vormerken.
        Bildwunsch.wert = intent?.getStringExtra("bild")
        setContent {
            val dark = isSystemInDarkTheme()
            // Wallpaper-based dynamic colours exist only from API 31 (S) on; older devices fall
            // back to the default light or dark scheme.
            val colorScheme = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    if (dark) dynamicDarkColorScheme(this) else dynamicLightColorScheme(this)
                dark -> darkColorScheme()
                else -> lightColorScheme()
            }
            ElternTheme(colorScheme = colorScheme) {
                AppRoot()
            }
        }
    }
}

/**
 * server and token are read from Api only on the first composition. From then on the callbacks
 * below must update both the Api field and the matching state variable, or the shown screen and
 * the stored values drift apart.
 */
@Composable
fun AppRoot() {
    var server by remember { mutableStateOf(Api.server) }
    var token by remember { mutableStateOf(Api.token) }

    // Statusleistenicons: dunkel, solange Einrichtung oder Anmeldung sichtbar sind, sonst hell
    val unauth = server.isEmpty() || token.isEmpty()
    val view = LocalView.current
    // In tool previews the view's context is not an Activity, so the window lookup and the cast
    // are skipped there.
    if (!view.isInEditMode) {
        val window = (view.context as Activity).window
        // SideEffect runs after every successful composition, so the icon colour follows unauth
        // each time server or token changes.
        SideEffect {
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = unauth
        }
    }

    when {
        // Server is checked before token, so clearing the server always returns to setup, whatever
        // the token holds. Starting the demo sets Demo.aktiv and fixed non-empty server and token
        // values, so both checks pass and MainScreen appears without any network check.
        server.isEmpty() -> SetupScreen(
            onSaved = { url -> Api.server = url; server = url },
            demoStarten = {
                Demo.aktiv = true
                Api.server = "demo.example"
                Api.token = "demo-token"
                server = "demo.example"
                token = "demo-token"
            },
        )
        // Changing the server also clears the token, so a new server always needs a new sign-in.
        // Logout clears only the token, which leads back to this screen with the same server.
        token.isEmpty() -> AuthScreen(
            onAuthed = { tok -> Api.token = tok; token = tok },
            onChangeServer = { Api.server = ""; Api.token = ""; server = ""; token = "" },
        )
        else -> MainScreen(onLogout = {
            // Abmelden beendet auch eine laufende Demo
            Demo.beenden()
            Api.token = ""
            token = ""
        })
    }
}

@Composable
fun SetupScreen(onSaved: (String) -> Unit, demoStarten: () -> Unit) {
    // Holds the text field's contents; save overwrites it with the normalised host, so the user
    // sees exactly what is being checked.
    var eingabe by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Erst pruefen, dann erst speichern
    var pruefe by remember { mutableStateOf(false) }
    // Adresse, die trotz fehlgeschlagener Pruefung uebernommen werden kann
    var trotzdem by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition. If the screen leaves before a check finishes, the
    // check is cancelled and its result is never applied.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Adresse uebernehmen: Meldungen zuruecksetzen, dann speichern
    fun uebernehmen(s: String) {
        // Both the successful check and the accept-anyway button end here. onSaved therefore only
        // ever receives a host that save has already normalised.
        error = ""; trotzdem = null; onSaved(s)
    }

    fun save(s: String) {
        var host = s.trim().replace("https://", "").replace("http://", "")
        val slash = host.indexOf('/'); if (slash >= 0) host = host.substring(0, slash)
        // An empty host, or one without a dot such as "localhost", is rejected without any network
        // call. Clearing trotzdem here keeps an older failed host from being accepted.
        if (host.isEmpty() || !host.contains(".")) { error = T(R.string.setup_adresse_ungueltig); trotzdem = null; return }
        eingabe = host
        // While pruefe is true, the main button is disabled and shows the checking label.
        error = ""; trotzdem = null; pruefe = true
        scope.launch {
            // This call suspends until the check ends. pruefe is reset before branching, so every
            // outcome enables the button again.
            val ergebnis = Api.pruefeServer(host)
            pruefe = false
            // Every failure shows its own message and offers the checked host for the
            // accept-anyway button; only OK saves straight away.
            when (ergebnis) {
                Api.ServerPruefung.OK -> uebernehmen(host)
                Api.ServerPruefung.KEIN_HTTPS -> { error = T(R.string.setup_kein_https); trotzdem = host }
                Api.ServerPruefung.ZEITABLAUF -> { error = T(R.string.setup_zeitablauf); trotzdem = host }
                Api.ServerPruefung.KEIN_BRIDATO -> { error = T(R.string.setup_kein_bridato); trotzdem = host }
            }
        }
    }

    // QR-Scanner: Code = Server-Adresse
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { save(it) }
    }

    // SDPageBackground is the Box's first child, so it is drawn behind the scrolling column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { SDPageBackground()
        // safeDrawingPadding keeps the form clear of the status bar, navigation bar and keyboard,
        // because the activity draws edge to edge.
        Column(modifier = Modifier.fillMaxSize()
        .safeDrawingPadding()
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { SprachZeile(modifier = Modifier.padding(bottom = 14.dp))
        // The card is capped at 440 dp wide, so it stays compact on tablets and in landscape.
        Column(
            modifier = Modifier.widthIn(max = 440.dp)
                .weicherSchein(Color.Black, 0.12f, 24.dp, 14.dp, 28.dp)
                .background(Color.White, RoundedCornerShape(28.dp))
                .padding(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The wordmark is built from three styled spans inside one Text.
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = SD.mut)) { append("SHIFT") }
                    withStyle(SpanStyle(color = SD.gold2)) { append("DECK") }
                    withStyle(SpanStyle(color = SD.mut)) { append(" · ELTERN") }
                },
                style = sd(12, FontWeight.ExtraBold).copy(letterSpacing = 2.sp)
            )
            Text(T(R.string.setup_willkommen), color = SD.ink, style = sd(26, FontWeight.ExtraBold))
            Text(T(R.string.setup_erklaerung), color = SD.mut, style = sd(14, FontWeight.Medium), textAlign = TextAlign.Center)

            // KeyboardType.Uri asks for a keyboard suited to typing web addresses.
            SDTextField(eingabe, { eingabe = it },
                placeholder = T(R.string.setup_platzhalter),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))

            // An empty error string means no message, so the line is left out entirely.
            if (error.isNotEmpty())
                Text(error, color = col(0xE11D48L), style = sd(13, FontWeight.SemiBold))

            // "Los geht's" prueft die eingetragene Adresse
            SDPrimaryButton(
                if (pruefe) T(R.string.setup_wird_geprueft) else T(R.string.setup_los_gehts),
                onClick = { save(eingabe) }, enabled = !pruefe
            )
            // The button carries the host that failed its check, not the current field. Editing
            // the field afterwards does not clear it, and pressing it still saves the checked
            // host.
            trotzdem?.let { gemeldet ->
                SDGhostButton(T(R.string.setup_trotzdem), onClick = { uebernehmen(gemeldet) })
            }

            // QR-Scan als Alternative zum Tippen
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(col(0xF0FAF8L), RoundedCornerShape(16.dp))
                    .border(2.dp, col(0x99E5D9L), RoundedCornerShape(16.dp))
                    .clickable {
                        // A scan result goes through save like typed input, so it gets the same
                        // normalisation and check. A cancelled scan returns null contents and is
                        // ignored.
                        scanLauncher.launch(ScanOptions().apply {
                            // Only QR codes are accepted; the beep is off and the scanner
                            // orientation is locked.
                            setDesiredBarcodeFormats("QR_CODE")
                            setPrompt(T(R.string.setup_qr_scannen))
                            setBeepEnabled(false)
                            setOrientationLocked(true)
                        })
                    }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the text beside it already names
                    // the action.
                    Icon(Icons.Outlined.QrCodeScanner, null, tint = SD.teal, modifier = Modifier.height(20.dp))
                    Text(T(R.string.setup_qr_scannen), color = SD.teal, style = sd(15, FontWeight.ExtraBold))
                }
            }

            // Demo ohne eigenen Server
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(col(0xF6F1FBL), RoundedCornerShape(16.dp))
                    .border(2.dp, col(0xD9C7ECL), RoundedCornerShape(16.dp))
                    .clickable { demoStarten() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // This button calls demoStarten directly, which skips the address check entirely.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.PlayCircleOutline, null, tint = SD.ink, modifier = Modifier.height(20.dp))
                    Text(T(R.string.setup_demo), color = SD.ink, style = sd(15, FontWeight.ExtraBold))
                }
            }
            Text(T(R.string.setup_demo_hinweis), color = SD.mut, style = sd(12, FontWeight.Medium),
                textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(10.dp))
        // The version label sits below the card and is drawn at 70 percent opacity of the muted
        // colour.
        Text(SDApp.versionLabel(context), color = SD.mut.copy(alpha = 0.7f), style = sd(11, FontWeight.ExtraBold))
    } }
}
