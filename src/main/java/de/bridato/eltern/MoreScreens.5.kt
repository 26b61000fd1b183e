package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

@Composable fun MessagesScreen() {
    var messages by remember { mutableStateOf(listOf<InboxMessage>()) }
    var selectedMessage by remember { mutableStateOf<InboxMessage?>(null) }
    var showCompose by remember { mutableStateOf(false) }
    var subject by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // Separates "not fetched yet" from "fetched and empty", so the empty placeholder is not shown
    // before the first load.
    var loaded by remember { mutableStateOf(false) }
    // Löschen wird über ein Bestätigungsfenster abgesichert.
    var pendingDelete by remember { mutableStateOf<InboxMessage?>(null) }
    val scope = rememberCoroutineScope()
    // Errors are swallowed, and loaded is set even when the fetch fails, so a failed load shows
    // the empty placeholder. markParentSeen runs only after getInbox has returned.
    fun load() { scope.launch { try { messages = Api.portal.getInbox(); Api.markParentSeen("messages") } catch (e: Exception) {}; loaded = true } }
    // Keeps the first 16 characters and swaps 'T' for a space, e.g. "yyyy-MM-ddTHH:mm:ss" becomes
    // "yyyy-MM-dd HH:mm". Null gives an empty string.
    fun fmtDate(s: String?): String = s?.take(16)?.replace('T', ' ') ?: ""
    LaunchedEffect(Unit) { load() }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Copied into a local val because a delegated state property cannot be smart-cast to
        // non-null.
        val open = selectedMessage
        if (open != null) {
            Text(T(R.string.post_zurueck), color = SD.teal, style = sd(14, FontWeight.Bold),
                modifier = Modifier.clickable { selectedMessage = null })
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only "parent" gets the parent style. Any other sender value is shown as
                        // the KITA.
                        Box(Modifier.size(30.dp).background(col(if (open.from == "parent") 0xD1FAE5L else 0xCCFBF1L), CircleShape), contentAlignment = Alignment.Center) {
                            Text(if (open.from == "parent") "🙋" else "🏫", style = sd(15)) }
                        Text(T(if (open.from == "parent") R.string.post_du else R.string.allg_kita), color = if (open.from == "parent") SD.mint2 else SD.teal, style = sd(13, FontWeight.ExtraBold))
                    }
                    Text(fmtDate(open.created_at), color = col(0x94A3B8L), style = sd(12, FontWeight.Medium))
                }
                Text(open.subject?.takeIf { it.isNotEmpty() } ?: T(R.string.post_ohne_betreff), color = SD.ink, style = sd(18, FontWeight.ExtraBold))
                Text(open.text ?: "", color = col(0x334155L), style = sd(15, FontWeight.Medium).copy(lineHeight = 22.sp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    SDPrimaryButton(T(R.string.post_antworten), onClick = {
                        // Antwort übernimmt den Betreff, bei Bedarf mit „Re:“-Präfix
                        val s = open.subject
                        subject = if (s.isNullOrEmpty()) "" else if (s.lowercase(Locale.ROOT).startsWith("re:")) s else T(R.string.post_re, s)
                        selectedMessage = null; showCompose = true })
                }
                Box(Modifier.weight(1f)) {
                    SDGhostButton(T(R.string.post_loeschen), color = col(0xB91C1CL), onClick = { pendingDelete = open })
                }
            }
        } else if (showCompose) {
            Text(T(R.string.post_abbrechen_pfeil), color = SD.teal, style = sd(14, FontWeight.Bold),
                modifier = Modifier.clickable { showCompose = false })
            SDHeading(T(R.string.post_neue_nachricht))
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SDTextField(value = subject, onValueChange = { subject = it }, label = T(R.string.post_betreff))
                SDTextField(value = text, onValueChange = { text = it }, label = T(R.string.post_nachricht_platzhalter),
                    modifier = Modifier.heightIn(min = 130.dp), singleLine = false)
                // The subject is sent as null when empty. The draft is cleared and the form closed
                // only after sendMessage succeeds, so a failed send keeps the typed text.
                SDPrimaryButton(T(R.string.post_senden), onClick = { scope.launch { try { Api.portal.sendMessage(MsgSend(text = text, subject = subject.ifEmpty { null })); subject = ""; text = ""; showCompose = false; load() } catch (e: Exception) {} } })
            }
        } else {
            SDHeading(T(R.string.mehr_postfach))
            // Clears both fields so that a subject prefilled by a reply does not carry over into a
            // new message.
            SDPrimaryButton(T(R.string.post_neue_schreiben), onClick = { subject = ""; text = ""; showCompose = true })
            if (loaded && messages.isEmpty()) SDEmpty(T(R.string.post_leer))
            // Shown in the reverse of the order getInbox returns.
            messages.reversed().forEach { m ->
                // Ungelesen: von der KITA und noch nicht als gelesen markiert.
                val unread = m.from == "kita" && m.read != true
                Row(Modifier.fillMaxWidth().weicherSchein(SD.ink, 0.1f, 12.dp, 7.dp, 24.dp).background(Color.White, RoundedCornerShape(24.dp))
                    .clickable { selectedMessage = m }.padding(12.dp),
                    verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.size(36.dp).background(col(if (m.from == "parent") 0xD1FAE5L else 0xCCFBF1L), CircleShape), contentAlignment = Alignment.Center) {
                        Text(if (m.from == "parent") "🙋" else "🏫", style = sd(17)) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(T(if (m.from == "parent") R.string.post_du else R.string.allg_kita),
                                color = if (m.from == "parent") SD.mint2 else SD.teal,
                                style = sd(12, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
                            Text(fmtDate(m.created_at), color = col(0x94A3B8L), style = sd(11, FontWeight.Medium))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            if (unread) Box(Modifier.size(7.dp).background(SD.mint2, CircleShape))
                            Text(m.subject?.takeIf { it.isNotEmpty() } ?: T(R.string.post_ohne_betreff), color = SD.ink,
                                style = sd(15, if (unread) FontWeight.ExtraBold else FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text(m.text ?: "", color = col(0x64748BL), style = sd(13, FontWeight.Medium),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }

    // Placed outside the Column so the dialog shows whichever view is active. It uses the captured
    // message md, so the id stays fixed while the delete runs.
    pendingDelete?.let { md ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(T(R.string.post_loesch_titel)) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // A failed delete is ignored. The dialog still closes, the detail view is
                        // left and the list reloads, so the message stays in the list if the
                        // delete failed.
                        try { Api.portal.deleteMessage(md.id) } catch (e: Exception) {}
                        pendingDelete = null; selectedMessage = null; load()
                    }
                }) { Text(T(R.string.allg_loeschen), color = col(0xB91C1CL), fontWeight = FontWeight.ExtraBold) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(T(R.string.allg_abbrechen)) } },
            containerColor = Color.White
        )
    }
}
