package de.bridato.eltern

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Liest das gewählte Bild (Galerie-URI) und lädt es hoch. Die gewählte
 *  Einmal-Ansicht wirkt nur auf dieses Bild und wird nach dem Senden
 *  zurückgesetzt; danach wird die Gruppe neu geladen. */
suspend fun chatRoomSendPhoto(context: Context, uri: Uri, group: ChatGroup, sending: MutableState<Boolean>, err: MutableState<String>, viewOnce: MutableState<Boolean>, scope: CoroutineScope, msgs: MutableState<List<ChatMessage>>) {
    sending.value = true
    err.value = ""
    try {
        // A null stream or undecodable bytes both end in a null bitmap.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        val bitmap = if (bytes == null) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            err.value = T(R.string.chat_bild_nicht_vorbereitet)
        } else {
            Api.chatSendImage(group.id.value, bitmap, viewOnce.value)
            // Reset only after a successful upload; on failure the view-once choice stays for a
            // retry.
            viewOnce.value = false
        }
    } catch (e: Exception) {
        err.value = chatUploadError(e, T(R.string.chat_das_bild))
    }
    // Reached on success and failure alike.
    sending.value = false
    chatRoomLoad(scope, group, msgs)
}
