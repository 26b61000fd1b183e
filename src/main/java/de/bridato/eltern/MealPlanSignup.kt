package de.bridato.eltern

import androidx.compose.runtime.MutableState

/** Signs up ([participating] true) or off (false) for the meal on [day], then refreshes the signup state. */
internal suspend fun mealPlanSignup(
    day: MealSignupDay,
    app: AppState,
    err: MutableState<String>,
    signup: MutableState<MealSignupResponse?>,
    busyDate: MutableState<String>,
    participating: Boolean,
) {
    try {
        // The error text is cleared only after the server has accepted the change; a failure keeps
        // the old text replaced by the new one.
        Api.setMealSignup(day.date, participating)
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
    // Cleared after both success and failure, so the day never stays marked busy.
    busyDate.value = ""
}
