package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PollsScreen() {
    // These states survive recomposition but start over when the screen leaves composition, so
    // every new visit begins with no polls, no selections and no message.
    val polls = remember { mutableStateOf<List<Poll>>(emptyList()) }
    val votes = remember { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    val message = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val pollsScope = rememberCoroutineScope()

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { loadPolls(pollsScope, polls, loaded) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_umfragen))

        val shownMessage = message.value
        // An empty string means there is no message, so no empty red line takes up space.
        if (shownMessage.isNotEmpty()) {
            Text(shownMessage, color = col(0xB91C1C), style = sd(13, FontWeight.SemiBold))
        }

        // The loaded check keeps the "no polls" hint hidden until the first load has finished,
        // instead of showing it while the list is still empty.
        if (loaded.value && polls.value.isEmpty()) {
            SDEmpty(T(R.string.umfrage_keine))
        }

        polls.value.forEach { poll ->
            val myVote = poll.my_vote
            // A null or empty my_vote both count as not voted.
            val voted = !myVote.isNullOrEmpty()
            // Results are shown once the user has voted or the poll is no longer open
            val showResults = voted || poll.open != true
            // A missing total counts as 0, which the fraction below relies on.
            val total = poll.total_votes ?: 0

            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(poll.question ?: "", color = SD.ink, style = sd(15, FontWeight.ExtraBold))

                // Open polls with ends_at show their end weekday, and open polls without it show
                // as running. Anything not open, including a null open flag, shows as ended. The
                // multiple-choice note is appended in every case.
                val status = (if (poll.open == true) {
                    poll.ends_at?.let { end ->
                        T(R.string.umfrage_gueltig_bis, DateHelper.weekdayShort(end))
                    } ?: T(R.string.umfrage_laeuft)
                } else T(R.string.umfrage_beendet)) +
                    if (poll.multi == true) T(R.string.umfrage_mehrfach) else ""

                Text(
                    status,
                    color = if (poll.open == true) col(0x64748B) else col(0xB91C1C),
                    style = sd(12, FontWeight.Medium),
                )

                (poll.options ?: emptyList()).forEach { option ->
                    if (showResults) {
                        // Ids are matched by their value, so an option counts as the user's only
                        // when my_vote holds that same value.
                        val isMine = myVote?.any { it.value == option.id.value } == true
                        val count = poll.counts?.get(option.id.value) ?: 0
                        // The guard avoids dividing by zero when there are no votes. For example,
                        // 3 of 12 votes gives 0.25, which shows as 25% and fills a quarter of the
                        // bar. toInt truncates, so 2 of 3 shows 66.
                        val fraction = if (total > 0) count.toDouble() / total else 0.0

                        Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Row {
                                Text(
                                    text = (if (isMine) "\u2713 " else "") + (option.text ?: ""),
                                    modifier = Modifier.weight(1f),
                                    color = if (isMine) SD.mint2 else col(0x334155),
                                    style = sd(13, if (isMine) FontWeight.ExtraBold else FontWeight.SemiBold),
                                )
                                Text(
                                    T(R.string.umfrage_stimmen_anteil, count, (100 * fraction).toInt()),
                                    color = col(0x334155),
                                    style = sd(13, FontWeight.SemiBold),
                                )
                            }
                            Box(
                                Modifier.fillMaxWidth().height(8.dp)
                                    .background(col(0xEEF2F7), RoundedCornerShape(4.dp))
                            ) {
                                Box(
                                    Modifier.fillMaxWidth(fraction.toFloat()).height(8.dp)
                                        .background(if (isMine) SD.mint else col(0xCBD5E1), RoundedCornerShape(4.dp))
                                )
                            }
                        }
                    } else {
                        // Selections are keyed by poll id value and hold option id values. A poll
                        // with no entry has nothing selected.
                        val selected = votes.value[poll.id.value]?.contains(option.id.value) == true

                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (selected) col(0xECFDF5) else Color.White, RoundedCornerShape(10.dp))
                                .border(1.5.dp, if (selected) SD.mint2 else col(0xE2E8F0), RoundedCornerShape(10.dp))
                                .clickable { pollOptionClicked(poll, selected, option, votes) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                if (selected) Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked,
                                null, Modifier.size(18.dp),
                                tint = if (selected) SD.mint2 else SD.mut,
                            )
                            Text(option.text ?: "", color = SD.ink, style = sd(14, FontWeight.SemiBold))
                        }
                    }
                }

                // Once results are shown, this footer replaces the vote button.
                if (showResults) {
                    Text(
                        T(R.string.umfrage_stimmen, total) + (if (voted) T(R.string.umfrage_abgestimmt) else ""),
                        color = col(0x94A3B8),
                        style = sd(12, FontWeight.Medium),
                    )
                } else {
                    SDPrimaryButton(T(R.string.umfrage_abstimmen)) {
                        pollVoteClicked(poll, pollsScope, votes, message, polls, loaded)
                    }
                }
            }
        }
    }
}
