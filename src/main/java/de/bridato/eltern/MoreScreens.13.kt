package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PortfolioScreen() {
    val state = remember { mutableStateOf<PortfolioResponse?>(null) }
    // A failed request also leaves the value null, so the loading text stays with no retry; keying
    // on Unit runs the fetch once per entry into the screen.
    LaunchedEffect(Unit) { state.value = try { Api.portfolio() } catch (_: Exception) { null } }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_portfolio))
        val r = state.value
        if (r == null) SDEmpty(T(R.string.allg_laedt)) else {
            // A null consent counts as missing, so the notice shows unless consent is explicitly
            // true.
            if (r.photo_consent != true) {
                Text(T(R.string.portfolio_keine_einwilligung), color = col(0x92400E), style = sd(13, FontWeight.SemiBold),
                    modifier = Modifier.fillMaxWidth().background(col(0xFFFBEB), RoundedCornerShape(24.dp)).padding(14.dp))
            }
            for (e in r.entries ?: emptyList()) {
                Column(modifier = Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(e.title ?: "", color = SD.ink, style = sd(15, FontWeight.ExtraBold))
                    // Keeps only the first ten characters, which is the date part of an ISO-style
                    // timestamp.
                    Text((e.date ?: "").take(10), color = col(0x94A3B8), style = sd(12, FontWeight.Medium))
                    // Empty text adds no element, so the card's spacing stays even.
                    e.text?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = col(0x475569), style = sd(14, FontWeight.Medium))
                    }
                    val photos = e.photos
                    if (!photos.isNullOrEmpty())
                        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            for (p in photos) {
                                // Fotopfade sind relativ zu /kita/photos/.
                                TokenImage("/kita/photos/$p",
                                    modifier = Modifier.size(width = 120.dp, height = 90.dp).clip(RoundedCornerShape(8.dp)))
                            }
                        }
                }
            }
            // Null and empty entry lists both show the empty message, which stays separate from
            // the loading state above.
            if ((r.entries ?: emptyList()).isEmpty())
                SDEmpty(T(R.string.portfolio_leer))
        }
    }
}
