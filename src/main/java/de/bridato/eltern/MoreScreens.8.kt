package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

@Composable
private fun WeekMenuCard(response: MenuResponse) {
    val today = MenuHelper.todayKey()
    // Montag der aktuellen Woche
    val monday = Calendar.getInstance()
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (dow+5)%7 gives the days since Monday.
    // Monday 2 gives 0, Saturday 7 gives 5, and Sunday 1 gives 6, so Sunday still points back to
    // the preceding Monday.
    monday.add(Calendar.DAY_OF_YEAR, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7))
    val colors = mapOf(
        "mo" to (col(0xE5F6EC) to col(0x15803D)),
        "di" to (col(0xFFF4D6) to col(0xA16207)),
        "mi" to (col(0xFDEEF3) to col(0xBE185D)),
        "do" to (col(0xE9F2FE) to col(0x1D4ED8)),
        "fr" to (col(0xFFF0E3) to col(0xC2410C))
    )
    val days = listOf("mo" to 0, "di" to 1, "mi" to 2, "do" to 3, "fr" to 4)
    Column(Modifier.fillMaxWidth().weicherSchein(SD.ink, 0.13f, 16.dp, 10.dp, 24.dp).background(Color.White, RoundedCornerShape(24.dp))) {
        Text(T(R.string.pinnwand_diese_woche), color = SD.ink, style = sd(16, FontWeight.Black),
            modifier = Modifier.padding(horizontal = 18.dp).padding(top = 15.dp, bottom = 3.dp))
        days.forEach { (key, offset) ->
            val dm = response.menu?.get(key)
            val text = MenuHelper.dayText(dm, response.dishes)
            // A day with no menu text gets no row at all, including its date tile and any today
            // highlight.
            if (text.isNotEmpty()) {
                val dish = MenuHelper.dayDish(dm, response.dishes)
                val isToday = key == today
                val dayCal = Calendar.getInstance()
                // Each day starts from a fresh copy of monday's time, so adding the offset never
                // shifts monday itself.
                dayCal.time = monday.time
                dayCal.add(Calendar.DAY_OF_YEAR, offset)
                val dayNum = dayCal.get(Calendar.DAY_OF_MONTH)
                // The fallback colours apply only if a key in days has no entry in colors.
                val (cbg, cfg) = colors[key] ?: (SD.fieldBG to SD.mut)
                Row(
                    Modifier.fillMaxWidth().background(if (isToday) col(0xF0FAF5) else Color.Transparent)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)
                ) {
                    // Kalendar-Kachel: Tagesnummer (+ Kürzel)
                    Column(
                        Modifier.size(48.dp, 52.dp).background(cbg, RoundedCornerShape(16.dp)),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
                    ) {
                        // Two-digit day with a trailing dot, e.g. 5 becomes "05.".
                        Text(
                            String.format(Sprachen.locale, "%02d.", dayNum),
                            color = cfg,
                            style = sd(15, FontWeight.Black)
                        )
                        Text(
                            key.uppercase(), color = cfg.copy(alpha = 0.65f),
                            style = sd(8.5, FontWeight.Black).copy(letterSpacing = 1.sp)
                        )
                    }
                    // Bild des Gerichts, sonst Platzhalter
                    val dimg = dish?.image
                    // An empty image string counts as no image and shows the placeholder.
                    if (!dimg.isNullOrEmpty()) {
                        RemoteImage(dish?.image, Modifier.size(48.dp).clip(RoundedCornerShape(15.dp)))
                    } else {
                        Box(Modifier.size(48.dp).background(SD.fieldBG, RoundedCornerShape(15.dp)), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.Restaurant, null, Modifier.size(18.dp), tint = col(0x9DB0BA))
                        }
                    }
                    // weight(1f) gives the texts the width left after the tiles and badge, so long
                    // names are cut with an ellipsis instead of pushing the badge out.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(text, color = SD.ink, style = sd(14.5, FontWeight.ExtraBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (!dish?.allergens.isNullOrEmpty()) {
                            Text(dish?.allergens ?: "", color = SD.mut, style = sd(11.5, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (isToday) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Box(Modifier.size(8.dp).background(col(0x16A34A), CircleShape))
                            Text("HEUTE", color = col(0x16A34A), style = sd(10.5, FontWeight.Black))
                        }
                    }
                }
            }
        }
        // let returns Unit after the Text, so the 8 dp spacer appears only when child_allergies is
        // null or empty.
        response.child_allergies?.takeIf { it.isNotEmpty() }?.let {
            Text(T(R.string.essen_allergien, it),
                color = col(0xBE123C), style = sd(12, FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 18.dp).padding(top = 6.dp, bottom = 14.dp))
        } ?: Spacer(Modifier.height(8.dp))
    }
}
