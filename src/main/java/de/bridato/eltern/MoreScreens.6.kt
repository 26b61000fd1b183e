package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// MARK: - Essens-Plan

@Composable
fun MealPlanScreen(app: AppState) {
    var menu by remember { mutableStateOf<MenuResponse?>(null) }
    var signup by remember { mutableStateOf<MealSignupResponse?>(null) }
    var err by remember { mutableStateOf("") }
    var signupErr by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Menu and signup load one after the other in a single coroutine, both for the week chosen by
    // WeekApi.
    fun load() { scope.launch {
        menu = ApiService.get<MenuResponse>("/cook/menu?week=" + WeekApi.weekParam())
        signup = ApiService.get<MealSignupResponse>("/portal/meal-signup?week=" + WeekApi.weekParam())
    } }
    LaunchedEffect(Unit) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_essensplan))

        // Hero: was steht heute an?
        val mp = menu; val today = MenuHelper.todayKey()
        // This is null when the menu hasn't loaded, todayKey() returns null, or the menu has no
        // entry for today.
        val dayInfo = if (mp != null && today != null) mp.menu?.get(today)?.let { MenuHelper.dayText(it, mp.dishes) } else null
        val heroRaw = dayInfo ?: ""
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth()
                .weicherSchein(col(0x16A34A), alpha = 0.5f, r = 20.dp, y = 12.dp, r2 = 28.dp)
                .background(SD.greenGrad, RoundedCornerShape(28.dp))
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(58.dp).background(Color.White.copy(alpha = 0.17f), RoundedCornerShape(20.dp)).border(1.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(20.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Restaurant, null, Modifier.size(24.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(T(R.string.start_heute_zu_essen), style = sd(10, FontWeight.Black).copy(letterSpacing = 1.8.sp), color = col(0xBBF7D0))
                // An empty day text also falls back to the "no plan today" message, not just a
                // missing one.
                Text(heroRaw.ifEmpty { T(R.string.essen_kein_plan_heute) }, style = sd(19, FontWeight.Black), color = Color.White, maxLines = 2)
            }
        }

        // Wochenplan der Küche (read-only)
        val wm = menu
        // There are three states. A loaded menu with at least one day shows the week card. A
        // loaded menu whose map is null or empty shows the hint card. A menu that has not loaded
        // yet shows the loading placeholder.
        if (wm != null && !(wm.menu ?: emptyMap()).isEmpty()) {
            WeekMenuCard(wm)
        } else if (wm != null) {
            Column(Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(T(R.string.essen_kein_wochenplan), style = sd(14, FontWeight.ExtraBold), color = SD.ink)
                Text(T(R.string.essen_wochenplan_hinweis), style = sd(12.5, FontWeight.Bold), color = SD.mut)
            }
        } else SDEmpty(T(R.string.allg_laedt))

        // Anmeldung NUR bei Abrechnung "daily"
        val s = signup
        // The signup section appears only when the billing mode is exactly "daily". A null
        // response or any other mode hides it entirely, including the heading.
        if (s?.billing_mode == "daily") {
            Text(T(R.string.essen_isst_mit), style = sd(17, FontWeight.Black), color = SD.ink, modifier = Modifier.padding(horizontal = 4.dp))
            Column(
                Modifier.fillMaxWidth()
                    .weicherSchein(SD.ink, alpha = 0.13f, r = 16.dp, y = 10.dp, r2 = 24.dp)
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                val days = signup?.days ?: emptyList()
                days.forEachIndexed { i, day ->
                    androidx.compose.foundation.layout.Row(
                        Modifier.padding(vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(DateHelper.weekdayShort(day.date), style = sd(13.5, FontWeight.Black), color = SD.ink, modifier = Modifier.weight(1f))
                        Row(Modifier.background(SD.fieldBG, RoundedCornerShape(14.dp)).padding(3.dp), verticalAlignment = Alignment.Top) {
                            // A participating value of null counts as "no", so exactly one of the
                            // two buttons is always highlighted.
                            ChoiceButton(T(R.string.allg_ja), day.participating == true, col(0x16A34A)) {
                                scope.launch {
                                    // This sends the change first and then reloads the whole week,
                                    // so the buttons show what the server stored. If either call
                                    // throws, the previous signup stays and the message is shown.
                                    // The error is cleared only after both calls succeed.
                                    try { ApiService.patch<Any>("/portal/meal-signup", MealSignupUpdateRequest(day.date, true)); signup = ApiService.get("/portal/meal-signup?week=" + WeekApi.weekParam()); signupErr = "" }
                                    catch (e: Exception) { signupErr = e.message ?: T(R.string.allg_fehler) }
                                }
                            }
                            // This is highlighted when participating is false or null.
                            ChoiceButton(T(R.string.allg_nein), day.participating != true, col(0xE11D48)) {
                                scope.launch {
                                    try { ApiService.patch<Any>("/portal/meal-signup", MealSignupUpdateRequest(day.date, false)); signup = ApiService.get("/portal/meal-signup?week=" + WeekApi.weekParam()); signupErr = "" }
                                    catch (e: Exception) { signupErr = e.message ?: T(R.string.allg_fehler) }
                                }
                            }
                        }
                    }
                    // Dividers go only between rows, so three days produce two lines.
                    if (i < days.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(SD.fieldBG))
                }
                if (days.isEmpty()) SDEmpty(T(R.string.essen_keine_tage))
            }
        }

        ErrorBox(signupErr)
    }
}
