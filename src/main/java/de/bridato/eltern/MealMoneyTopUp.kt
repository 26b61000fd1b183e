package de.bridato.eltern

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Tops the meal account up by the chosen amount, then reloads the data. */
internal suspend fun mealMoneyTopUp(
    app: AppState,
    amount: MutableIntState,
    err: MutableState<String>,
    scope: CoroutineScope,
    d: MutableState<MealsResponse?>,
    signup: MutableState<MealSignupResponse?>,
) {
    try {
        // The whole-number amount is sent as a Double, e.g. 20 becomes 20.0.
        Api.topup(amount.intValue.toDouble())
        // The reloads run only after a successful top-up; on failure the shown data stays
        // unchanged.
        err.value = ""
        loadMealMoney(scope, d, signup)
        app.loadMe {}
    } catch (e: Exception) {
        err.value = e.friendlyError()
    }
}
