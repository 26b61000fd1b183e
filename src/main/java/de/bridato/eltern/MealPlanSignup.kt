package de.bridato.eltern

import androidx.compose.runtime.MutableState

/** Signs up for the meal on [day], then refreshes the signup state. */
private suspend fun mealPlanSignup(
    day: MealSignupDay,
    app: AppState,
    err: MutableState<String>,
    signup: MutableState<MealSignupResponse>,
    busyDate: MutableState<String>,
) {
    try {
        Api.setMealSignup(day.date, true)
        err.value = ""
        // If the re-fetch fails, the previous signup value is kept and the signup itself still
        // counts as successful.
        signup.value = try {
            Api.mealSignup()
        } catch (e: Exception) {
            signup.value
        }
        app.loadMe {}
    } catch (e: Exception) {
        err.value = e.friendlyError()
    }
    // Cleared after both success and failure.
    busyDate.value = ""
}
