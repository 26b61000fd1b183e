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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MealMoneyScreen(state: AppState) {
    val meals = remember { mutableStateOf<MealsResponse?>(null) }
    val signup = remember { mutableStateOf<MealSignupResponse?>(null) }
    // The default of 20 is one of the preset amounts, so one button starts highlighted.
    val amount = remember { mutableIntStateOf(20) }
    val showTopUp = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Runs once when the screen enters composition. It fills both meals and signup, which stay
    // null until loaded.
    LaunchedEffect(Unit) { loadMealMoney(scope, meals, signup) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SDHeading(T(R.string.mehr_essensgeld))
        // A null meals value means the data is still loading. Signup can still be null after meals
        // arrives, so every read of it below is null-safe.
        if (meals.value == null) {
            SDEmpty(T(R.string.allg_laedt))
        } else {
            // Guthaben
            Row(
                modifier = Modifier.sdCard(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier.size(52.dp)
                        .weicherSchein(SD.gold2, 0.55f, 11.dp, 7.dp, 18.dp)
                        .background(SD.goldGrad, RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.CreditCard, null, tint = Color.White, modifier = Modifier.size(22.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // A missing balance is shown as 0.00. The decimal separator follows
                    // Sprachen.locale.
                    Text(
                        text = String.format(Sprachen.locale, "%.2f €", meals.value?.balance?.value ?: 0.0),
                        color = SD.ink,
                        style = sd(23, FontWeight.Black)
                    )
                    // The order of these checks matters. Daily billing with a positive meal price
                    // shows the per-meal price first. Otherwise a positive monthly amount is
                    // shown. If neither applies, the generic balance label is used.
                    val sub = when {
                        signup.value?.billing_mode == "daily" && (meals.value?.meal_price?.value ?: 0.0) > 0 ->
                            String.format(Sprachen.locale, T(R.string.geld_pro_mahlzeit), meals.value?.meal_price?.value)
                        (signup.value?.monthly_amount?.value ?: 0.0) > 0 ->
                            String.format(Sprachen.locale, T(R.string.geld_monatsbeitrag), signup.value?.monthly_amount?.value)
                        else -> T(R.string.geld_guthaben)
                    }
                    Text(sub, color = SD.mut, style = sd(11.5, FontWeight.ExtraBold))
                }
            }
            // Aufladen
            Column(modifier = Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(T(R.string.geld_aufladen_titel), color = SD.ink, style = sd(15, FontWeight.Black))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    for (amt in listOf(10, 20, 50)) {
                        // Exactly one preset is highlighted, namely the one equal to the chosen
                        // amount.
                        val on = amount.intValue == amt
                        Box(
                            modifier = Modifier.weight(1f)
                                .let { if (on) it.weicherSchein(state.theme.primary, 0.5f, 8.dp, 5.dp, 15.dp) else it }
                                .background(
                                    if (on) state.theme.heroGrad
                                    else Brush.linearGradient(listOf(SD.fieldBG, SD.fieldBG)),
                                    RoundedCornerShape(15.dp)
                                )
                                .clickable { amount.intValue = amt }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("$amt €", color = if (on) Color.White else col(0x5C6B7A), style = sd(14, FontWeight.Black))
                        }
                    }
                }
                // Only an explicit true enables the PayPal button. A null value is treated like
                // false.
                if (meals.value?.paypal_enabled == true) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .weicherSchein(col(0xFFC439), 0.6f, 10.dp, 6.dp, 16.dp)
                            .background(col(0xFFC439), RoundedCornerShape(16.dp))
                            .clickable { showTopUp.value = true }
                            .padding(vertical = 13.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(T(R.string.geld_paypal), color = col(0x3087), style = sd(14, FontWeight.Black))
                    }
                } else {
                    Text(
                        T(R.string.geld_online_aus),
                        color = SD.mut,
                        style = sd(13, FontWeight.Bold)
                    )
                }
            }
            // Verlauf
            Column(modifier = Modifier.sdCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(T(R.string.geld_verlauf), color = SD.ink, style = sd(15, FontWeight.Black))
                val txns = meals.value?.transactions ?: emptyList()
                if (txns.isEmpty()) SDEmpty(T(R.string.geld_keine_buchungen))
                // Reversed so the last entry in the list is drawn at the top.
                txns.reversed().forEach { t ->
                    val amt = t.amount?.value ?: 0.0
                    // Any type other than topup or storno, including null, is labelled as a meal.
                    val typ = when (t.type) {
                        "topup" -> T(R.string.geld_aufladung)
                        "storno" -> T(R.string.geld_storno)
                        else -> T(R.string.geld_mahlzeit)
                    }
                    Row(
                        modifier = Modifier.padding(vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only the first ten characters of the date are shown. A missing date
                        // becomes an empty prefix instead of failing.
                        Text(T(R.string.geld_zeile, (t.date ?: "").take(10), typ),
                            modifier = Modifier.weight(1f), color = col(0x5C6B7A), style = sd(13, FontWeight.Bold))
                        // Only positive amounts get an explicit "+", because negative values
                        // already carry "-" from the format. For example, 5.0 becomes "+5.00 €"
                        // and -3.5 becomes "-3.50 €". Zero gets no sign and uses the red colour.
                        Text(
                            String.format(Sprachen.locale, "%s%.2f €", if (amt > 0) "+" else "", amt),
                            color = col(if (amt > 0) 0x16A34A else 0xE11D48),
                            style = sd(13, FontWeight.Black)
                        )
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(SD.fieldBG))
                }
            }
        }
        ErrorBox(error.value)
    }

    // The dialog uses the amount selected when it was opened. Confirming hands the state holders
    // to submitTopUp, which can update the dialog flag, the error text and the loaded data.
    if (showTopUp.value) {
        AlertDialog(
            onDismissRequest = { showTopUp.value = false },
            containerColor = Color.White,
            title = { Text(T(R.string.geld_aufladen_frage, amount.intValue), style = sd(16, FontWeight.Black)) },
            confirmButton = {
                TextButton(onClick = { submitTopUp(scope, showTopUp, state, amount, error, meals, signup) }) {
                    Text(T(R.string.allg_weiter), color = SD.primaryText)
                }
            },
            dismissButton = {
                TextButton(onClick = { showTopUp.value = false }) {
                    Text(T(R.string.allg_abbrechen), color = SD.mut)
                }
            }
        )
    }
}
