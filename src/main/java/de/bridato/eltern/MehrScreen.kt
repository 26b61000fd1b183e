package de.bridato.eltern

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Mehr-Tab: die Liste der Bereiche; ein gewählter Bereich zeigt seinen Bildschirm mit „← Zurück“.
// Scrollt selbst, außer beim Fotoalbum, dessen Raster selbst scrollt.
@Composable
internal fun MehrScreen(app: AppState, section: MoreSection?, onSection: (MoreSection?) -> Unit) {
    BackHandler(enabled = section != null) { onSection(null) }
    key(section) { Column(Modifier.fillMaxSize()
        .then(if (section == MoreSection.FOTOALBUM) Modifier else Modifier.verticalScroll(rememberScrollState()))
        .padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (section != null) {
            Text(T(R.string.allg_zurueck_pfeil), color = SD.teal, style = sd(14, FontWeight.Bold),
                modifier = Modifier.clickable { onSection(null) })
            when (section) {
                MoreSection.STUNDEN -> HoursScreen()
                MoreSection.UMFRAGEN -> PollsScreen()
                MoreSection.POSTFACH -> MessagesScreen()
                MoreSection.ESSENSPLAN -> MealPlanScreen(app)
                MoreSection.ESSENSGELD -> MealMoneyScreen(app)
                MoreSection.KOCHBUCH -> RecipesScreen()
                MoreSection.PORTFOLIO -> PortfolioScreen()
                MoreSection.FOTOALBUM -> FotoalbumScreen()
            }
        } else {
            MoreSection.entries.forEach { s ->
                Row(Modifier.fillMaxWidth().weicherSchein(SD.ink, 0.1f, 12.dp, 7.dp, 24.dp)
                    .background(Color.White, RoundedCornerShape(24.dp)).clickable { onSection(s) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(44.dp).background(col(s.colorHex).copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center) {
                        Icon(s.icon, null, Modifier.size(22.dp), tint = col(s.colorHex))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(s.label, color = SD.ink, style = sd(15, FontWeight.ExtraBold))
                        Text(s.sub, color = SD.mut, style = sd(12.5, FontWeight.Medium))
                    }
                    Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = col(0xCBD5E1))
                }
            }
        }
    } }
}
