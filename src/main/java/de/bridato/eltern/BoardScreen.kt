/*
 * Shows a paged board of posts, five per page, under a header with totals, and lets the user give
 * a post a thumbs-up. PinnwandScreen owns all state: it loads the list once through Api.board(),
 * splits it into pages, and passes each visible post to PostCard. PostCard holds no state and
 * reports taps through its onLike and onToggleExpand callbacks. A like flips the local copy at
 * once, then Api.likeBoard either confirms it with the server's values or the flip is reversed and
 * a message is shown.
 */
package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Calendar
import kotlinx.coroutines.launch

// -----------------------------------------------------------------------
// BoardScreen – Pinnwand: Infos der Kita (Daumen-Hoch-Reaktion,
// max. 5 pro Seite)
// -----------------------------------------------------------------------

@Composable
fun PinnwandScreen(app: AppState) {
    // posts is the single source for the header, the cards and the pager. Every change replaces it
    // with a modified copy, so Compose sees a new value and recomposes.
    var posts by remember { mutableStateOf(listOf<BoardPost>()) }
    var loaded by remember { mutableStateOf(false) }
    // page is 1-based and is not lowered when the list shrinks. Only the clamped p below is used
    // for display and navigation.
    var page by remember { mutableIntStateOf(1) }
    var expandedIds by remember { mutableStateOf(setOf<String>()) }
    // Holds the latest message from a failed first load or from like handling, shown by ErrorBox.
    // Each new message overwrites the previous one.
    var infoMsg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Bei einem Fehler bleibt die bisherige Liste erhalten
    suspend fun neuLaden() {
        // A null posts field becomes an empty list. Unlike the first load, this reload sets no
        // message.
        posts = try { (Api.board().posts ?: emptyList()) } catch (e: Exception) { posts }
    }

    // With the Unit key the block runs once each time the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        // The first load falls back to an empty list on any error and shows its reason. loaded is
        // set either way, so a failed first load also shows the empty hint.
        posts = try { (Api.board().posts ?: emptyList()) } catch (e: Exception) { infoMsg = e.friendlyError(); emptyList() }
        loaded = true
    }

    // Ceiling division by five: 11 posts give (11+4)/5 = 3 pages, and 0 posts give 0, which is
    // raised to 1.
    val maxPages = maxOf(1, (posts.size + 4) / 5)
    // Example: page is 3 and a reload leaves 6 posts, so maxPages is 2 and p becomes 2.
    val p = minOf(page, maxPages)
    // With p = 2 this skips 5 posts and takes the next up to 5, which are posts 6 to 10.
    val visible = posts.drop((p - 1) * 5).take(5)

    fun toggleLike(post: BoardPost) {
        // Looks the post up by id in the current list rather than trusting the captured object,
        // which may be an older copy.
        val i = posts.indexOfFirst { it.id.value == post.id.value }
        if (i < 0) return
        // A post without an id value cannot be sent to the server. The code shows a hint and
        // reloads, with no optimistic change.
        if (post.id.value.isEmpty()) {
            infoMsg = T(R.string.pinnwand_keine_kennung)
            scope.launch { neuLaden() }
            return
        }
        // prev is read before the flip and is used both for the direction of the local change and
        // for undoing it. Example: count 3 and not liked becomes 4 and liked. Liked with count 0
        // becomes 0, because of the clamp.
        val prev = posts[i].liked ?: false

        // Sofort-UI (optimistisch)
        posts = posts.toMutableList().also { list ->
            list[i] = list[i].copy(
                like_count = maxOf(0, (list[i].like_count ?: 0) + (if (prev) -1 else 1)),
                liked = !prev
            )
        }

        // The request runs after posts may have been reloaded or changed again, so each branch
        // searches for the post's index anew.
        scope.launch {
            try {
                // The server's like_count and liked replace the optimistic values. If either field
                // is null, the local value stays.
                val res = Api.likeBoard(post.id.value)
                val j = posts.indexOfFirst { it.id.value == post.id.value }
                if (j >= 0) {
                    posts = posts.toMutableList().also { list ->
                        list[j] = list[j].copy(
                            like_count = res.like_count ?: list[j].like_count,
                            liked = res.liked ?: list[j].liked
                        )
                    }
                }
            } catch (e: Exception) {
                // Rückgängig machen
                val idx = posts.indexOfFirst { it.id.value == post.id.value }
                // The undo applies the opposite step to the current count instead of restoring a
                // saved one. Example: an optimistic 4 returns to 3 and liked to false, and the
                // result is again clamped at 0.
                if (idx >= 0) {
                    posts = posts.toMutableList().also { list ->
                        list[idx] = list[idx].copy(
                            like_count = maxOf(0, (list[idx].like_count ?: 0) + (if (prev) 1 else -1)),
                            liked = prev
                        )
                    }
                }
                // The cases are checked in order, message text before HTTP code. So a 404 whose
                // message names the missing post triggers a reload, not the no-thumbs message.
                val msg = e.message ?: ""
                // Exceptions that are not ApiException get code 0 and end in the generic not-saved
                // message, which includes the raw text.
                val code = (e as? ApiException)?.code ?: 0
                infoMsg = when {
                    msg.contains("Lizenz") -> T(R.string.pinnwand_lizenz)
                    msg.contains("Beitrag nicht gefunden") -> {
                        // The reload finishes before the message is set, and it may replace the
                        // list that was just reverted.
                        neuLaden(); T(R.string.pinnwand_unbekannt)
                    }
                    code == 404 || code == 405 ->
                        T(R.string.pinnwand_kein_daumen)
                    else -> T(R.string.pinnwand_nicht_gespeichert, msg)
                }
            }
        }
    }

    // Kopffläche mit Statistik (Gesamt · neu diese Woche · ungelesen)
    HeaderCard(app, posts)

    // The message area sits between the header and the cards and stays until another message
    // replaces it.
    ErrorBox(infoMsg)

    // expandedIds is keyed by post id, so the expanded state survives paging and reloads.
    visible.forEach { post ->
        PostCard(
            app = app,
            post = post,
            expanded = expandedIds.contains(post.id.value),
            onLike = { toggleLike(post) },
            onToggleExpand = {
                expandedIds = if (expandedIds.contains(post.id.value)) expandedIds - post.id.value else expandedIds + post.id.value
            }
        )
    }

    // loaded keeps the empty hint hidden while the first request is still running.
    if (loaded && posts.isEmpty()) {
        SDEmpty(T(R.string.pinnwand_leer))
    }

    // The pager appears only from six posts upward.
    if (maxPages > 1) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // Both buttons step from the clamped p, so the pages stay within 1 to maxPages
                // even if page was out of range.
                SDGhostButton(T(R.string.allg_zurueck_pfeil), onClick = { if (p > 1) page = p - 1 })
            }
            Text(
                text = T(R.string.pinnwand_seite, p, maxPages),
                color = col(0x64748B), style = sd(13, FontWeight.Bold)
            )
            Box(modifier = Modifier.weight(1f)) {
                SDGhostButton(T(R.string.allg_weiter_pfeil), onClick = { if (p < maxPages) page = p + 1 })
            }
        }
    }
}

/**
 * Counts all posts, the posts from roughly the last seven days, and app.unread.board (0 when
 * null), and shows them as three tiles under the title.
 */
@Composable
private fun HeaderCard(app: AppState, list: List<BoardPost>) {
    // Goes back seven days from the current moment, time of day included, before the value is
    // turned into a string.
    val cal = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, -7) }
    val since = DateHelper.isoString(cal.time)
    // Compares the first ten characters of created_at and since as plain strings. The count is
    // correct only when both use the same sortable date layout.
    val week = list.count { (it.created_at ?: "").take(10) >= since }

    // The modifier is built first and handed to the Column through let. padding comes last in the
    // chain, so the glow, gradient and stars cover the padded area.
    Modifier.fillMaxWidth()
        .weicherSchein(app.theme.primary, 0.45f, 18.dp, 11.dp, 24.dp)
        .background(app.theme.heroGrad, RoundedCornerShape(24.dp))
        .sternchen(listOf(
            Triple(0.75f, 0.2f, 8.dp), Triple(0.88f, 0.5f, 5.dp),
            Triple(0.6f, 0.1f, 10.dp), Triple(0.95f, 0.35f, 6.dp)
        ), 0.3f)
        .padding(16.dp)
        .let { m ->
            Column(
                modifier = m,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        Modifier.size(40.dp).background(Color.White, RoundedCornerShape(13.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Outlined.PushPin, null, modifier = Modifier.size(17.dp).rotate(30f),
                            tint = app.theme.primary)
                    }
                    Text(T(R.string.pinnwand_titel), color = Color.White, style = sd(20, FontWeight.Black))
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // All three tiles use weight(1f), so they split the row width equally.
                    StatTile(Modifier.weight(1f), Icons.Outlined.Article, list.size.toString(),
                        T(R.string.pinnwand_beitraege), col(0x6D28D9))
                    StatTile(Modifier.weight(1f), Icons.Outlined.AutoAwesome, week.toString(),
                        T(R.string.pinnwand_diese_woche), col(0xBE185D))
                    StatTile(Modifier.weight(1f), Icons.Outlined.NotificationsActive,
                        (app.unread.board ?: 0).toString(),
                        T(R.string.pinnwand_neu), col(0x2563EB))
                }
            }
        }
}

/**
 * A fixed white tile with icon, value and label. The label is cut to one line so the tiles in a
 * row stay the same height.
 */
@Composable
private fun StatTile(
    modifier: Modifier,
    vector: ImageVector,
    value: String,
    label: String,
    color: Color
) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(vector, null, modifier = Modifier.size(15.dp), tint = color)
        Text(text = value, color = SD.ink, style = sd(19, FontWeight.Black))
        Text(text = label, color = SD.mut, style = sd(9.5, FontWeight.ExtraBold), maxLines = 1)
    }
}

/**
 * Renders one post with no state of its own. The expanded flag and both actions come from
 * PinnwandScreen, which keys them by post id.
 */
@Composable
private fun PostCard(
    app: AppState,
    post: BoardPost,
    expanded: Boolean,
    onLike: () -> Unit,
    onToggleExpand: () -> Unit
) {
    // A null liked counts as not liked, for the colours and the icon tint.
    val liked = post.liked == true

    Column(
        modifier = Modifier.sdCard(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Kopf
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no author name, the avatar falls back to the letter K, while the name line uses
            // a localized fallback.
            val initial = (post.author_name ?: "K").take(1).uppercase()
            Box(
                modifier = Modifier.size(40.dp).background(col(0xFDEEF3), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(text = initial, color = col(0xBE185D), style = sd(15, FontWeight.Black))
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Text(
                    text = post.author_name ?: T(R.string.allg_kita),
                    color = SD.ink, style = sd(14, FontWeight.Black)
                )
                Text(
                    text = DateHelper.relativeDate(post.created_at),
                    color = SD.mut, style = sd(11, FontWeight.Bold)
                )
            }
            Icon(Icons.Outlined.PushPin, null, modifier = Modifier.size(13.dp).rotate(30f),
                tint = col(0xCBD5E1))
        }

        Text(text = post.title ?: "", color = SD.ink, style = sd(16, FontWeight.Black))

        val img = post.image
        // The image is shown only when a value is present and non-empty, and it is always cropped
        // to 180 dp high.
        if (!img.isNullOrEmpty()) {
            RemoteImage(
                img,
                Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(14.dp))
            )
        }

        val txt = post.text
        if (!txt.isNullOrEmpty()) {
            // The more/less toggle is offered only for texts over 180 characters or with a line
            // break. Any other text is still limited to four lines while collapsed.
            val isLong = txt.length > 180 || txt.contains("\n")
            Text(
                text = txt,
                color = col(0x475569),
                style = sd(14, FontWeight.Medium),
                maxLines = if (expanded) Int.MAX_VALUE else 4
            )
            if (isLong) {
                Row(
                    modifier = Modifier.clickable(onClick = onToggleExpand),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = if (expanded) T(R.string.pinnwand_weniger) else T(R.string.pinnwand_mehr),
                        color = app.theme.primary, style = sd(12.5, FontWeight.ExtraBold)
                    )
                    Icon(
                        if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        null, modifier = Modifier.size(14.dp), tint = app.theme.primary
                    )
                }
            }
        }

        // Daumen-Hoch-Reaktion
        Row(
            modifier = Modifier
                .clickable(onClick = onLike)
                .background(
                    if (liked) app.theme.primary else app.theme.chipBG,
                    RoundedCornerShape(99.dp)
                )
                .padding(horizontal = 13.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                Icons.Outlined.ThumbUp, null, modifier = Modifier.size(14.dp),
                tint = if (liked) Color.White else app.theme.primary
            )
            // A null count shows as 0. A tap anywhere on the pill calls onLike, which changes both
            // the colour and the number at once.
            Text(
                text = (post.like_count ?: 0).toString(),
                color = if (liked) Color.White else app.theme.primary,
                style = sd(13, FontWeight.ExtraBold)
            )
        }
    }
}
