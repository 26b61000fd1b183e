package de.bridato.eltern

import androidx.compose.runtime.MutableState

internal suspend fun mealPlanSignup(
    day: MealSignupDay,
    app: AppState,
    err: MutableState<String>,
    signup: MutableState<MealSignupResponse?>,
    busyDate: MutableState<String>,
) {
    try {
        // The error text is cleared only after the server has accepted the change; a failure keeps
        // the old text replaced by the new one.
        Api.setMealSignup(day.date, false)
        err.value = ""
        // Bei Fehler beim Neuladen bleibt der bisherige Stand erhalten
        val fresh = try { Api.mealSignup() } catch (e: Exception) { signup.value }
        signup.value = fresh
        app.loadMe {}
    } catch (e: Exception) {
        err.value = e.friendlyError()
    }
    // Runs after success and after failure, so the day never stays marked busy.
    busyDate.value = ""
}
