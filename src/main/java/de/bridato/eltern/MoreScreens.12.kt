package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Read from composable code, this subscribes the caller to later list changes.
 */
private fun recipesScreenList(state: MutableState<List<Recipe>>): List<Recipe> = state.value

private fun recipesScreenQuery(state: MutableState<String>): String = state.value

private fun recipesScreenSelected(state: MutableState<Recipe?>): Recipe? = state.value

// Selects the given recipe on the recipes screen.
private fun goToRecipe(recipe: Recipe, state: MutableState<Recipe?>) {
    state.value = recipe
}

// Section heading: bold title with a short gold underline.
@Composable
private fun RecipeSection(text: String) {
    // Spacing sets the 3dp gap between title and underline, and the top padding separates
    // sections.
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(text, color = SD.ink, style = sd(15, FontWeight.ExtraBold))
        // The underline is a fixed 120dp wide whatever the title's length, and 2dp thick.
        Box(Modifier.width(120.dp).height(2.dp).background(SD.gold))
    }
}
