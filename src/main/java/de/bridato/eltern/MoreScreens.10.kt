package de.bridato.eltern

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun mealsOf(s: MutableState<MealsResponse>) = s.value
private fun signupOf(s: MutableState<MealSignupResponse>) = s.value
internal fun intOf(s: MutableIntState) = s.intValue
private fun boolOf(s: MutableState<Boolean>) = s.value
private fun setBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun stringOf(s: MutableState<String>) = s.value

internal fun loadMealMoney(scope: CoroutineScope, mealsState: MutableState<MealsResponse>, signupState: MutableState<MealSignupResponse>) {
    scope.launch {
        // A failed request keeps the data that is already shown.
        mealsState.value = try { Api.meals() } catch (e: Exception) { mealsOf(mealsState) }
        // Runs after the meals request and falls back on its own, so a failed meals call never
        // blocks the signup refresh.
        signupState.value = try { Api.mealSignup() } catch (e: Exception) { signupOf(signupState) }
    }
}

private fun updateMealIndex(i: Int, st: MutableIntState) { st.intValue = i }

private fun startMealMoneyAction(scope: CoroutineScope, busy: MutableState<Boolean>, guard: AppState, msgIdx: MutableIntState, err: MutableState<String>, meals: MutableState<MealsResponse>, signup: MutableState<MealSignupResponse>) {
    setBool(busy, false)
    scope.launch {
        // The old error is cleared before reloading.
        err.value = ""
        // loadMealMoney starts its own coroutine in scope, so this returns before either response
        // arrives.
        loadMealMoney(scope, meals, signup)
    }
}
