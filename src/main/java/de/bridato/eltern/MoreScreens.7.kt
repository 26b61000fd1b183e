package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the meal plan screen, which load menu and signup data into state,
// plus the ChoiceButton composable.
private fun getMenu(state: MutableState<MenuResponse>): MenuResponse = state.value

internal fun getSignup(state: MutableState<MealSignupResponse>): MealSignupResponse = state.value

private fun getDate(state: MutableState<String>): String = state.value

private fun getMessage(state: MutableState<String>): String = state.value

// A failed request keeps the value that is already shown.
private fun loadMeals(scope: CoroutineScope, menu: MutableState<MenuResponse>, signup: MutableState<MealSignupResponse>) {
    scope.launch {
        // The menu is awaited before signup is requested; a failed menu call does not stop the
        // signup call.
        setMenu(menu, try { Api.menu() } catch (e: Exception) { getMenu(menu) })
        setSignup(signup, try { Api.mealSignup() } catch (e: Exception) { getSignup(signup) })
    }
}

private fun signUpMealDay(day: MealSignupDay, scope: CoroutineScope, date: MutableState<String>, app: AppState, data: MutableState<MealSignupResponse>, message: MutableState<String>) {
    // Set before the request starts, so the tapped day is marked while the call runs.
    setDate(date, day.date)
    scope.launch {
        try {
            setSignup(data, Api.mealSignupChoose(app, day.date, true))
        } catch (e: Exception) {
            // An exception without a message still replaces the previous text, with an empty
            // string.
            message.value = e.message ?: ""
        }
        // Cleared after success and after failure alike, so the day stops showing as pending
        // however the request ends.
        setDate(date, "")
    }
}

/**
 * Same flow as signUpMealDay, but sends false to the choose call.
 */
private fun cancelMealDay(day: MealSignupDay, scope: CoroutineScope, date: MutableState<String>, app: AppState, data: MutableState<MealSignupResponse>, message: MutableState<String>) {
    setDate(date, day.date)
    scope.launch {
        try {
            setSignup(data, Api.mealSignupChoose(app, day.date, false))
        } catch (e: Exception) {
            message.value = e.message ?: ""
        }
        setDate(date, "")
    }
}

// Pill-shaped toggle: white background and the given text colour when selected.
@Composable
private fun ChoiceButton(label: String, on: Boolean, on_: Color, action: () -> Unit) {
    Box(Modifier.background(if (on) Color.White else Color.Transparent, RoundedCornerShape(11.dp)).clickable(onClick = action).padding(horizontal = 15.dp, vertical = 8.dp), contentAlignment = Alignment.Center) { Text(label, color = if (on) on_ else col(0x9DB0BAL), style = sd(12.5, FontWeight.Black)) }
}
