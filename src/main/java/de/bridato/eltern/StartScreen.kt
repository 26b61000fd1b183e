package de.bridato.eltern

import android.Manifest
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.launch

// -----------------------------------------------------------------------
// StartScreen – Übersicht: Gruß, heute, Essen, Mein Tag, Schließtage und
// Termine, Abwesenheit melden, Schnellzugriff, Weiterempfehlen
// -----------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StartScreen(app: AppState, openSection: (MoreSection) -> Unit) {
    var menu by remember { mutableStateOf<MenuResponse?>(null) }
    var daily by remember { mutableStateOf<DailyResponse?>(null) }
    var closing by remember { mutableStateOf<ClosingDaysResponse?>(null) }
    var fehler by remember { mutableStateOf("") }
    var meldung by remember { mutableStateOf("") }
    // Gefragter und (während der Rechteabfrage) wartender Kalendereintrag: Titel, Datum, Notiz
    var frageTag by remember { mutableStateOf<ClosingDay?>(null) }
    var frageAusflug by remember { mutableStateOf<Excursion?>(null) }
    var wartend by remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    var abwesenheit by remember { mutableStateOf(false) }
    val absType = remember { mutableStateOf("sick") }
    val absFrom = remember { mutableStateOf("") }
    val absTo = remember { mutableStateOf("") }
    val absNote = remember { mutableStateOf("") }
    val absErr = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        try { menu = Api.menu() } catch (e: Exception) { fehler = e.friendlyError() }
        try { daily = Api.daily() } catch (e: Exception) { fehler = e.friendlyError() }
        try { closing = Api.closingDays() } catch (e: Exception) { fehler = e.friendlyError() }
        // Plant die Erinnerungen an die Schließtage
        loadClosingDays(context)
    }

    fun eintragen(e: Triple<String, String, String?>) {
        meldung = T(if (kalenderEintragen(context, e.first, e.second, e.third)) R.string.start_kalender_ok else R.string.start_kalender_fehler)
    }
    val rechte = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { erteilt ->
        val e = wartend ?: return@rememberLauncherForActivityResult
        wartend = null
        if (erteilt.values.all { it }) eintragen(e) else meldung = T(R.string.start_kalender_kein_zugriff)
    }
    fun kalender(e: Triple<String, String, String?>) {
        val kalenderRechte = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        if (kalenderRechte.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) eintragen(e)
        else { wartend = e; rechte.launch(kalenderRechte) }
    }

    // Gruß mit Familie, heutiges Datum und Check-in
    val me = app.me
    val stunde = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    Column(
        Modifier.fillMaxWidth().weicherSchein(app.theme.primary, 0.3f, 16.dp, 10.dp, 24.dp)
            .background(app.theme.heroGrad, RoundedCornerShape(24.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val gruss = T(when { stunde < 11 -> R.string.start_gruss_morgen; stunde < 18 -> R.string.start_gruss_tag; else -> R.string.start_gruss_abend })
        val familie = me?.child?.last_name?.let { "${T(R.string.start_familie)} $it" }
        Text(listOfNotNull(gruss, familie).joinToString(", "), color = Color.White, style = sd(22, FontWeight.Black))
        Text(T(R.string.start_heute_ist, DateFormat.getDateInstance(DateFormat.FULL, Sprachen.locale).format(Date())),
            color = Color.White.copy(alpha = 0.85f), style = sd(13.5, FontWeight.Bold))
        me?.today?.check_in?.let { ein ->
            val aus = me?.today?.check_out?.let { uhrzeit(it) } ?: "…"
            Text("${T(R.string.start_in_der_kita)} · ${uhrzeit(ein)} – $aus", color = Color.White, style = sd(14, FontWeight.ExtraBold))
        }
    }

    ErrorBox(fehler)
    if (meldung.isNotEmpty()) Text(meldung, color = SD.teal, style = sd(13.5, FontWeight.ExtraBold), modifier = Modifier.padding(horizontal = 4.dp))

    // Heute zu essen
    Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(T(R.string.start_heute_zu_essen), color = col(0x16A34A), style = sd(11, FontWeight.Black))
        val heute = MenuHelper.todayKey()?.let { menu?.menu?.get(it) }
        Text(MenuHelper.dayText(heute, menu?.dishes).ifEmpty { T(R.string.start_kein_speiseplan) }, color = SD.ink, style = sd(16, FontWeight.Black))
    }

    // Mein Tag: Tagesbericht von heute
    daily?.entries?.firstOrNull { it.date?.take(10) == DateHelper.today() }?.let { tag ->
        Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(T(R.string.start_mein_tag), color = SD.ink, style = sd(17, FontWeight.Black))
            val geschlafen = listOfNotNull(tag.sleep_from, tag.sleep_to).filter { it.isNotEmpty() }.joinToString(" – ")
            listOf(R.string.start_gegessen to tag.meals, R.string.start_geschlafen to geschlafen,
                R.string.start_stimmung to tag.mood, R.string.start_windel to tag.diaper, R.string.start_notiz to tag.note)
                .forEach { (label, wert) -> if (!wert.isNullOrEmpty()) MiniInfo(T(label), wert) }
            if (!tag.activities.isNullOrEmpty()) Text(tag.activities, color = SD.ink, style = sd(13.5, FontWeight.Medium))
        }
    }

    // Schließtage und Termine; antippen trägt sie in den Kalender ein
    Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(T(R.string.start_schliesstage), color = SD.ink, style = sd(17, FontWeight.Black))
        val tage = closing?.closing_days ?: emptyList()
        val ausfluege = closing?.excursions ?: emptyList()
        if (tage.any { it.date.take(10) == DateHelper.today() })
            Text(T(R.string.start_schliessung_achtung), color = SD.rose, style = sd(14, FontWeight.Black))
        if (tage.isEmpty()) Text(T(R.string.start_keine_schliesstage), color = SD.mut, style = sd(13, FontWeight.Bold))
        tage.forEach { d ->
            TerminZeile(d.name ?: T(R.string.start_geschlossen), T(R.string.start_geschlossen_am, DateHelper.weekdayShort(d.date)),
                T(R.string.start_geschlossen), SD.rose) { frageTag = d }
        }
        ausfluege.forEach { a ->
            val unter = listOf(DateHelper.weekdayShort(a.date), a.note ?: "").filter { it.isNotEmpty() }.joinToString(" · ")
            // Mit Hinweis (z.B. was mitzugeben ist) ein Ausflug, sonst ein Termin
            TerminZeile(a.title ?: T(R.string.start_kita_termin), unter,
                T(if (a.note.isNullOrEmpty()) R.string.start_termin else R.string.start_ausflug), SD.teal) { frageAusflug = a }
        }
        if (tage.isNotEmpty() || ausfluege.isNotEmpty())
            Text(T(R.string.start_kalender_tipp), color = SD.mut, style = sd(12, FontWeight.Medium))
    }

    // Abwesenheit melden
    Row(
        Modifier.sdCard().clickable { abwesenheit = true },
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.EventBusy, null, Modifier.size(26.dp), tint = SD.rose)
        Column(Modifier.weight(1f)) {
            Text(T(R.string.start_krank_melden), color = SD.ink, style = sd(15, FontWeight.Black))
            Text(T(R.string.start_krank_sub), color = SD.mut, style = sd(12, FontWeight.Medium))
        }
    }

    // Schnellzugriff auf die Bereiche von „Mehr“
    Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(T(R.string.start_schnellzugriff), color = SD.ink, style = sd(17, FontWeight.Black))
        MoreSection.entries.chunked(4).forEach { reihe ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                reihe.forEach { s ->
                    Column(Modifier.weight(1f).clickable { openSection(s) }.padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(s.icon, null, Modifier.size(24.dp), tint = col(s.colorHex))
                        Text(s.label, color = SD.ink, style = sd(11, FontWeight.ExtraBold), maxLines = 1)
                    }
                }
            }
        }
    }

    // Weiterempfehlen: Teilen-Dialog mit dem Empfehlungstext
    Row(
        Modifier.sdCard().clickable {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, T(R.string.start_empfehlung))
            context.startActivity(Intent.createChooser(send, T(R.string.start_weiterempfehlen)))
        },
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Share, null, Modifier.size(26.dp), tint = SD.teal)
        Column(Modifier.weight(1f)) {
            Text(T(R.string.start_weiterempfehlen), color = SD.ink, style = sd(15, FontWeight.Black))
            Text(T(R.string.start_weiterempfehlen_sub), color = SD.mut, style = sd(12, FontWeight.Medium))
        }
    }

    frageTag?.let { d ->
        val name = d.name ?: T(R.string.start_geschlossen)
        KalenderFrage(T(R.string.start_kalender_zeile, name, DateHelper.weekdayShort(d.date)),
            ComposableSingletonsStartScreen.closingDayConfirm, ComposableSingletonsStartScreen.closingDayCancel,
            ComposableSingletonsStartScreen.closingDayTitle,
            onConfirm = { frageTag = null; kalender(Triple(T(R.string.start_kalender_titel, name), d.date, null)) },
            onDismiss = { frageTag = null })
    }
    frageAusflug?.let { a ->
        val titel = a.title ?: T(R.string.start_kita_termin)
        KalenderFrage(T(R.string.start_kalender_zeile, titel, DateHelper.weekdayShort(a.date)),
            ComposableSingletonsStartScreen.excursionConfirm, ComposableSingletonsStartScreen.excursionCancel,
            ComposableSingletonsStartScreen.excursionTitle,
            onConfirm = { frageAusflug = null; kalender(Triple(T(R.string.start_kalender_titel, titel), a.date, a.note)) },
            onDismiss = { frageAusflug = null })
    }

    if (abwesenheit) {
        ModalBottomSheet(onDismissRequest = { abwesenheit = false }, containerColor = SD.pageBG) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SDHeading(T(R.string.start_krank_melden))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("sick" to R.string.start_abw_krank, "holiday" to R.string.start_abw_urlaub, "other" to R.string.start_abw_sonstiges)
                        .forEach { (typ, label) ->
                            val an = absType.value == typ
                            Text(T(label), color = if (an) Color.White else SD.ink, style = sd(13, FontWeight.ExtraBold),
                                modifier = Modifier.background(if (an) SD.teal else SD.fieldBG, RoundedCornerShape(12.dp))
                                    .clickable { absType.value = typ }.padding(horizontal = 12.dp, vertical = 8.dp))
                        }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(R.string.start_von to absFrom, R.string.start_bis to absTo).forEach { (label, feld) ->
                        MiniInfo(T(label), feld.value.ifEmpty { T(R.string.start_waehlen) },
                            Modifier.weight(1f).clickable { datumWaehlen(context, feld.value) { feld.value = it } })
                    }
                }
                SDTextField(absNote.value, { absNote.value = it }, placeholder = T(R.string.start_notiz_feld), singleLine = false)
                ErrorBox(absErr.value)
                // Ohne Von-Datum wird nichts gesendet
                SDPrimaryButton(T(R.string.start_melden), enabled = absFrom.value.isNotEmpty()) {
                    scope.launch {
                        sendAbsence({
                            abwesenheit = false; absFrom.value = ""; absTo.value = ""; absNote.value = ""
                            meldung = T(R.string.start_meldung_uebermittelt)
                        }, absType, absFrom, absTo, absNote, absErr)
                    }
                }
            }
        }
    }
}

@Composable
private fun TerminZeile(titel: String, unter: String, art: String, farbe: Color, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titel, color = SD.ink, style = sd(14, FontWeight.Black))
            Text(unter, color = SD.mut, style = sd(12, FontWeight.Bold))
        }
        Text(art, color = farbe, style = sd(11, FontWeight.Black),
            modifier = Modifier.background(farbe.copy(alpha = 0.1f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 4.dp))
    }
}

@Composable
private fun KalenderFrage(
    zeile: String, eintragen: @Composable RowScope.() -> Unit, abbrechen: @Composable RowScope.() -> Unit,
    titel: @Composable () -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        title = titel,
        text = { Text(zeile, color = SD.ink, style = sd(14, FontWeight.Medium)) },
        confirmButton = { TextButton(onClick = onConfirm, content = eintragen) },
        dismissButton = { TextButton(onClick = onDismiss, content = abbrechen) },
    )
}

/** "HH:mm" aus einer Uhrzeit oder einem ISO-Zeitstempel. */
private fun uhrzeit(s: String): String = s.substringAfter('T').take(5)

/** Datumsauswahl des Systems; liefert "yyyy-MM-dd". */
private fun datumWaehlen(context: Context, bisher: String, gewaehlt: (String) -> Unit) {
    val c = Calendar.getInstance().apply { DateHelper.parseIso(bisher)?.let { time = it } }
    DatePickerDialog(context, { _, j, m, t ->
        gewaehlt(DateHelper.isoString(Calendar.getInstance().apply { set(j, m, t) }.time))
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
}

/** Trägt einen ganztägigen Termin in den ersten Kalender des Geräts ein. */
private fun kalenderEintragen(context: Context, titel: String, datum: String, notiz: String?): Boolean {
    return try {
        val cr = context.contentResolver
        val kalender = cr.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return false
        val tag = DateHelper.parseIso(datum) ?: return false
        // Ganztägige Termine beginnen um Mitternacht UTC
        val beginn = tag.time + TimeZone.getDefault().getOffset(tag.time)
        val werte = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, kalender)
            put(CalendarContract.Events.TITLE, titel)
            if (!notiz.isNullOrEmpty()) put(CalendarContract.Events.DESCRIPTION, notiz)
            put(CalendarContract.Events.DTSTART, beginn)
            put(CalendarContract.Events.DTEND, beginn + 86_400_000L)
            put(CalendarContract.Events.ALL_DAY, 1)
            put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
        }
        cr.insert(CalendarContract.Events.CONTENT_URI, werte) != null
    } catch (_: Exception) {
        false
    }
}
