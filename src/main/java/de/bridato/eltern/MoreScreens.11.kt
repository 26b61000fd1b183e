package de.bridato.eltern

import android.content.Intent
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
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun RecipesScreen() {
    var recipes by remember { mutableStateOf<List<Recipe>?>(null) }
    var search by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Recipe?>(null) }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // Skips the fetch when a list is already held, so the request runs only while recipes is
        // still null.
        if (recipes != null) return@LaunchedEffect
        // Any failure, including a null list in the response, ends as an empty list. Loading then
        // stops and the empty message shows instead of the loading text.
        recipes = try { Api.recipes().recipes ?: emptyList() } catch (e: Exception) { emptyList() }
    }
    val all = recipes ?: emptyList()
    // The query is lowercased and trimmed. A search of only spaces shows every recipe, and "
    // nudel " matches "Nudelauflauf".
    val q = search.lowercase().trim()
    // Null fields are dropped before matching. Preparation text is not searched.
    val list = if (q.isEmpty()) all else all.filter { r ->
        listOfNotNull(r.name, r.description, r.ingredients, r.allergens).any { it.lowercase().contains(q) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Copied to a local so the null check smart-casts; the delegated state property cannot be
        // smart-cast.
        val sel = selected
        if (sel != null) {
            // Detail: Bild, Name, Portionen, Beschreibung, Zutaten, Zubereitung, Allergene
            Text(T(R.string.allg_zurueck_pfeil), color = SD.gold2,
                style = sd(14, FontWeight.Bold), modifier = Modifier.clickable { selected = null })
            Column(sdCard(Modifier), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (sel.image.isNullOrEmpty() == false) {
                    RemoteImage(url = sel.image, modifier = Modifier
                        .fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)))
                }
                Text(sel.name ?: "", color = SD.ink, style = sd(20, FontWeight.Black))
                sel.servings?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = col(0x64748BL), style = sd(13, FontWeight.Medium))
                }
                sel.description?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = col(0x475569L), style = sd(14, FontWeight.Medium))
                }
                sel.ingredients?.takeIf { it.isNotEmpty() }?.let {
                    RecipeSection(T(R.string.koch_zutaten))
                    Text(it, color = col(0x475569L), style = sd(14, FontWeight.Medium))
                }
                sel.preparation?.takeIf { it.isNotEmpty() }?.let {
                    RecipeSection(T(R.string.koch_zubereitung))
                    Text(it, color = col(0x475569L), style = sd(14, FontWeight.Medium))
                }
                sel.allergens?.takeIf { it.isNotEmpty() }?.let {
                    Text(T(R.string.koch_allergene, it), color = col(0xB45309L),
                        style = sd(12, FontWeight.Bold),
                        modifier = Modifier.fillMaxWidth()
                            .background(col(0xFFFBEB), RoundedCornerShape(8.dp)).padding(10.dp))
                }
                // Keyed on sel and context so the share action never sends a previously selected
                // recipe.
                SDPrimaryButton(T(R.string.koch_teilen_knopf), onClick = remember(sel, context) { {
                    // Parts are joined with single newlines, and sections starting with "\n" get a
                    // blank line before them. Name "Suppe" with servings "4" gives "BRIDATO ·
                    // Kochbuch\nSuppe\n4". These headings are fixed German text, not string
                    // resources.
                    val parts = mutableListOf("BRIDATO · Kochbuch", sel.name ?: "")
                    sel.servings?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
                    sel.description?.takeIf { it.isNotEmpty() }?.let { parts.add("\n" + it) }
                    sel.ingredients?.takeIf { it.isNotEmpty() }?.let { parts.add("\nZutaten:\n" + it) }
                    sel.preparation?.takeIf { it.isNotEmpty() }?.let { parts.add("\nZubereitung:\n" + it) }
                    sel.allergens?.takeIf { it.isNotEmpty() }?.let { parts.add("\n⚠ Allergene / Hinweise: " + it) }
                    val send = Intent(Intent.ACTION_SEND)
                    send.type = "text/plain"
                    send.putExtra(Intent.EXTRA_TEXT, parts.joinToString("\n"))
                    // The chooser lets the user pick the target app on each share.
                    context.startActivity(Intent.createChooser(send, T(R.string.koch_teilen)))
                } }, modifier = Modifier.padding(top = 8.dp))
            }
        } else {
            SDHeading(T(R.string.koch_titel))
            Text(T(R.string.koch_untertitel), color = col(0x64748BL),
                style = sd(13, FontWeight.Medium))
            SDTextField(value = search, onValueChange = { search = it },
                placeholder = T(R.string.koch_suchen))
            // Recipes is null only before the first load finishes; after an error it holds an
            // empty list.
            if (recipes == null) SDEmpty(T(R.string.allg_laedt))
            for (r in list) {
                Row(Modifier.fillMaxWidth()
                    .weicherSchein(SD.ink, 0.10f, 12.dp, 7.dp, 24.dp)
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .clickable(onClick = remember(r) { { selected = r } })
                    .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Rows without an image get a 56dp placeholder of the same size, so the text
                    // columns stay aligned.
                    if (r.image.isNullOrEmpty() == false) {
                        RemoteImage(url = r.image, modifier = Modifier
                            .size(56.dp).clip(RoundedCornerShape(10.dp)))
                    } else Box(Modifier.size(56.dp)
                        .background(col(0xF1F5F9), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Restaurant, null, Modifier.size(20.dp), tint = col(0x9DB0BA))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(r.name ?: "", color = SD.ink, style = sd(15, FontWeight.ExtraBold))
                        r.description?.takeIf { it.isNotEmpty() }?.let {
                            Text(it, color = col(0x94A3B8L), style = sd(13, FontWeight.Medium),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = col(0xCBD5E1))
                }
            }
            // Shown only after loading. It tells "no recipes at all" apart from "no match for the
            // search".
            if (recipes != null && list.isEmpty()) SDEmpty(
                T(if (search.isEmpty()) R.string.koch_leer else R.string.koch_nichts_gefunden))
        }
    }
}
