@file:Suppress("FunctionName")

package de.bridato.eltern

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

@Composable
private fun PortfolioScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    var res by remember { mutableStateOf<PortfolioResponse?>(null) }
    LaunchedEffect(Unit) {
        // A failed load falls back to three empty lists, so the loader is always replaced and
        // never spins forever.
        res = (app.portfolio.loadCatching()).getOrDefault(PortfolioResponse(emptyList(), emptyList(), emptyList()))
    }
    // This local copy lets the null check smart-cast, which the delegated res property does not
    // allow.
    val r = res
    SeitenGeruest(title = T(R.string.bereich_portfolio), subtitle = "Bilder, Videos, Notizen, Links.", onBack = { app.closePortfolio() }, onRefresh = {
        scope.launch { res = app.portfolio.loadCatching().getOrDefault(PortfolioResponse(emptyList(), emptyList(), emptyList())) }
    }) {
        // While loading, the content lambda returns early and only the loader is drawn.
        if (r == null) { LdLader(); return@SeitenGeruest }
        KachelKarte(title = T(R.string.bereich_portfolio), subtitle = "Alle Portfolio-Einträge im Browser verwalten.", subject = null, onClick = { app.openMobileLink("portfolio") })
    }
}

@Composable
fun ProfileSheet(app: AppState, logout: () -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var notifyOpt by remember { mutableStateOf(false) }
    var showBlocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The blocked-families screen replaces the whole sheet while it is open.
    if (showBlocked) {
        BlockierteFamilien(onDismiss = { showBlocked = false })
        return
    }
    VollbildBlatt(title = T(R.string.konto_titel), onDismiss = onDismiss) {
        Kachel(title = "Profil", subtitle = "Name und E-Mail der Familie ändern.") {
            Feld(label = T(R.string.konto_name), value = name, onValue = { name = it })
            Feld(label = T(R.string.konto_email), value = email, onValue = { email = it }, type = FeldTyp.Email)
            PrimärKnopf(text = T(R.string.aktion_speichern), icon = Lucide.Check, onClick = {
                scope.launch { app.status.show(if (app.settings.updateProfile(name, email)) "Profil gespeichert." else "Profil konnte nicht gespeichert werden.", if (app.settings.error.value == null) StatusTon.Ok else StatusTon.Fehler) }
            })
        }
        Kachel(title = "Mitteilungen", subtitle = "Nachverfolgen, Zuweisungen, Fotos und Änderungen.") {
            SchalterZeile(title = "E-Mail-Mitteilungen", subtitle = "Wichtige Familienänderungen per E-Mail.", wert = notifyOpt, onToggle = { an ->
                scope.launch { app.status.show(if (app.settings.updateNotificationPrefs(an)) "Mitteilungsoption gespeichert." else "Mitteilungsoption konnte nicht gespeichert werden.", if (app.settings.error.value == null) StatusTon.Ok else StatusTon.Fehler) }
            }, icon = Lucide.Bell)
        }
        Kachel(title = "Sicherheit", subtitle = "Geräte und Datenschutz der Familie steuern.") {
            AktionsZeile(title = "Mobile-Code erzeugen", subtitle = "Für die native Registrierung scannen.", icon = Lucide.Smartphone, onClick = { app.settings.openLinkRegister() })
            AktionsZeile(title = T(R.string.bereich_blockierte_familien), subtitle = "Blockierte Familiencodes verwalten.", icon = Lucide.UserX, onClick = { showBlocked = true })
        }
        Kachel(title = "Cloud", subtitle = "Speicher öffnen und Inhalte sicherbar halten.") {
            // Disabled while a backup is running, so auto-backup cannot be started twice.
            PrimärKnopf(text = T(R.string.aktion_backup_auto), icon = Lucide.Cloud, enabled = !app.backup.busy.value, onClick = app.backup::enableAutoBackup)
        }
        val legalTitles = listOf(T(R.string.rechtliches_datenschutz), T(R.string.rechtliches_agb), T(R.string.rechtliches_impressum), T(R.string.rechtliches_barrierefreiheit))
        Kachel(title = "Rechtliches", subtitle = "Datenschutz, AGB, Impressum und Barrierefreiheit.") {
            legalTitles.forEachIndexed { i, label ->
                ZeilenTrenner()
                // The index passed to openLegal follows the order of legalTitles: 0 privacy, 1
                // terms, 2 imprint, 3 accessibility. Reordering the list changes which page each
                // row opens.
                AktionsZeile(title = T(R.string.rechtliches_titel) + " - " + label, icon = Lucide.Info, onClick = { app.settings.openLegal(i) })
            }
        }
        QuelleKarte(imHauptRahmen = false, onSource = app::openSource)
        // The purchase hint shows when the settings error text contains "411" or "402" anywhere as
        // a substring. A null error never triggers it. The status tone is Info if billing is
        // available, otherwise Fehler.
        MonatsKarte(premium = app.isPremium, benoetigt = app.settings.error.value?.contains("411") == true || app.settings.error.value?.contains("402") == true, status = com.bridato.eltern.iap.Iap.productLabel(context, com.bridato.eltern.iap.Iap.PRODUCT_ID), onUpdate = app::openAppUpdate, onPurchase = { activity -> scope.launch { app.status.show(if (com.bridato.eltern.iap.Iap.purchase(activity)) "Kaufdialog geöffnet." else "Im Play Store konnte nichts ausgelöst werden.", if (com.bridato.eltern.iap.Iap.isAvailable(activity)) StatusTon.Info else StatusTon.Fehler) } })
        PrimärKnopf(text = T(R.string.aktion_logout), icon = Lucide.LogOut, secondary = true, onClick = logout)
    }
}
