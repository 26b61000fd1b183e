package de.bridato.eltern

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State setters used by the screens, the click handler for a blocked family entry and the
// recomposition restart functions of the composables.

// Starts unblocking an entry, unless another unblock is still running or the entry has no reference.
private fun onUnblockClick(
    entry: BlockedEntry,
    scope: CoroutineScope,
    unblockingKey: MutableState<String?>,
    unblockError: MutableState<String?>,
    unblock: suspend CoroutineScope.(ref: String) -> Unit
) {
    // Copied to a local so the null check below also holds inside the launched lambda.
    val ref = entry.ref
    // A non-null key means an unblock is still running, so further clicks are ignored until it is
    // cleared.
    if (unblockingKey.value == null) {
        if (!ref.isNullOrEmpty()) {
            // Set before launching, so a second click that arrives before the coroutine starts
            // already sees the entry as busy. The key is the entry's schluessel, not its ref.
            setBlockedUnblockingKey(unblockingKey, entry.schluessel)
            // Clears an earlier failure with an empty string rather than null.
            setBlockedError(unblockError, "")
            // The ref is non-empty here, so unblock never receives null or "".
            scope.launch { unblock(ref) }
        }
    }
}

private fun setHoursResponse(state: MutableState<HoursResponse?>, response: HoursResponse?) {
    // Writing a MutableState value makes the composables that read it recompose.
    state.value = response
}

private fun setHoursNotice(state: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    state.value = pair
}

private fun setHoursEntry(state: MutableState<HoursEntry?>, entry: HoursEntry?) {
    state.value = entry
}

internal fun setHoursText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setPolls(state: MutableState<List<Poll>?>, list: List<Poll>?) {
    state.value = list
}

private fun setPollVotes(state: MutableState<Map<String, Set<String>>?>, map: Map<String, Set<String>>?) {
    state.value = map
}

internal fun setPollsText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setMessages(state: MutableState<List<InboxMessage>?>, list: List<InboxMessage>?) {
    state.value = list
}

internal fun setOpenMessage(state: MutableState<InboxMessage?>, message: InboxMessage?) {
    state.value = message
}

internal fun setMessagesText(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setMessagesText2(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setReplyMessage(state: MutableState<InboxMessage?>, message: InboxMessage?) {
    state.value = message
}

private fun setMealPlanMenu(state: MutableState<MenuResponse?>, response: MenuResponse?) {
    state.value = response
}

internal fun setMealPlanSignup(state: MutableState<MealSignupResponse?>, response: MealSignupResponse?) {
    state.value = response
}

internal fun setMealPlanText(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setMealPlanText2(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setMeals(state: MutableState<MealsResponse?>, response: MealsResponse?) {
    state.value = response
}

private fun setMealMoneySignup(state: MutableState<MealSignupResponse?>, response: MealSignupResponse?) {
    state.value = response
}

private fun setMealMoneyInt(state: MutableIntState, i: Int) {
    // Uses intValue, which stores the Int without boxing.
    state.intValue = i
}

internal fun setMealMoneyText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setRecipes(state: MutableState<List<Recipe>?>, list: List<Recipe>?) {
    state.value = list
}

private fun setRecipesText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setOpenRecipe(state: MutableState<Recipe?>, recipe: Recipe?) {
    state.value = recipe
}

private fun setPortfolio(state: MutableState<PortfolioResponse?>, response: PortfolioResponse?) {
    state.value = response
}

internal fun setProfileText(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setProfileText2(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setBlockedEntries(state: MutableState<List<BlockedEntry>?>, list: List<BlockedEntry>?) {
    state.value = list
}

internal fun setBlockedUnblockingKey(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setBlockedError(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun restartBlockierteFamilien(onBack: () -> Unit, changed: Int, composer: Composer, ignored: Int) {
    // Setting bit 0 of the changed flags makes the restarted call run instead of skipping.
    // updateChangedFlags turns the caller's flags into ones valid for a new call. The same pattern
    // is used in every restart function below.
    BlockierteFamilien(onBack, composer, updateChangedFlags(changed or 1))
}

private fun restartChoiceButton(
    text: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    ignored: Int
) {
    ChoiceButton(text, selected, color, onClick, composer, updateChangedFlags(changed or 1))
}

private fun restartErrorBox(err: String, changed: Int, composer: Composer, ignored: Int) {
    ErrorBox(err, composer, updateChangedFlags(changed or 1))
}

private fun restartMealMoneyScreen(state: AppState, changed: Int, composer: Composer, ignored: Int) {
    MealMoneyScreen(state, composer, updateChangedFlags(changed or 1))
}

private fun restartMealPlanScreen(state: AppState, changed: Int, composer: Composer, ignored: Int) {
    MealPlanScreen(state, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSheet(
    state: AppState,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    changed: Int,
    composer: Composer,
    ignored: Int
) {
    ProfileSheet(state, onDismiss, onLogout, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSheet2(
    state: AppState,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    changed: Int,
    composer: Composer,
    ignored: Int
) {
    // This calls the same ProfileSheet with the same arguments as restartProfileSheet.
    ProfileSheet(state, onDismiss, onLogout, composer, updateChangedFlags(changed or 1))
}

private fun restartRecipeSection(s: String, changed: Int, composer: Composer, ignored: Int) {
    RecipeSection(s, composer, updateChangedFlags(changed or 1))
}

private fun restartWeekMenuCard(response: MenuResponse, changed: Int, composer: Composer, ignored: Int) {
    WeekMenuCard(response, composer, updateChangedFlags(changed or 1))
}
