/*
 * Lets the user pick the app language from two entry points, a compact capsule and a full-width
 * list row, which both open the same dialog sheet listing Sprachen.liste. Each entry point keeps
 * its own show flag, and the sheet clears it through onDismiss. Choosing an entry closes the sheet
 * and then calls the lambda from sprachWechsler. That lambda stores the new code, restarts Texte
 * with the application context and recreates the hosting Activity.
 */
package de.bridato.eltern

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Sprachwahl.
 * Eine Funktion, zwei Darstellungen – die Sprachliste steht nur hier.
 */
@Composable
fun sprachWechsler(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on the context, so recompositions get the same lambda back, and it is rebuilt only
    // when the composition's context changes.
    return remember(context) {
        { kennung: String ->
            if (kennung != Sprachen.kennung) {
                // Picking the language already set fails the check above and does nothing: no
                // restart, no recreate. If the context is not an Activity, the cast below gives
                // null and only the stored code and Texte change.
                Sprachen.kennung = kennung
                Texte.start(context.applicationContext)
                // Aktivitaet neu zeichnen, damit alle T(...)-Texte in der neuen Sprache erscheinen
                (context as? Activity)?.recreate()
            }
        }
    }
}

/** Kompakte Kapsel mit aktueller Sprache und Globus – tippen oeffnet das Blatt. */
@Composable
fun SprachZeile(modifier: Modifier = Modifier) {
    // Plain remember, not kept across the Activity recreate that a switch triggers, so the sheet
    // starts closed afterwards.
    var zeigen by remember { mutableStateOf(false) }
    // Clip comes before clickable so the ripple stays inside the 100 dp rounded shape. Padding
    // comes after clickable so the whole capsule, padding included, is tappable.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.White.copy(alpha = 0.75f), RoundedCornerShape(100.dp))
            .border(1.5.dp, col(0xDCE7EAL), RoundedCornerShape(100.dp))
            .clickable { zeigen = true }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(Icons.Outlined.Language, null, Modifier.size(16.dp), tint = SD.mut)
        Text(Sprachen.aktuelle.name, color = SD.ink, style = sd(13, FontWeight.ExtraBold))
        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp), tint = SD.mut)
    }
    // The sheet is composed only while the flag is set, and its onDismiss clears the flag, which
    // removes the dialog.
    if (zeigen) SprachBlatt(onDismiss = { zeigen = false })
}

/** Listenzeile mit aktueller Sprache – tippen oeffnet das Blatt. */
@Composable
fun SprachAbschnitt() {
    var zeigen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SD.fieldBG, RoundedCornerShape(13.dp))
            .clickable { zeigen = true }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Language, null, Modifier.size(18.dp), tint = SD.mut)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name all leftover width, pushing the chevron to the right end.
        Text(
            Sprachen.aktuelle.name,
            color = SD.ink, style = sd(15, FontWeight.ExtraBold),
            modifier = Modifier.weight(1f)
        )
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = SD.mut)
    }
    if (zeigen) SprachBlatt(onDismiss = { zeigen = false })
}

@Composable
private fun SprachBlatt(onDismiss: () -> Unit) {
    // Fetched once per sheet, and every row below shares the remembered lambda.
    val wechsle = sprachWechsler()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .padding(vertical = 8.dp)
        ) {
            Text(
                T(R.string.allg_sprache), color = SD.mut,
                style = sd(13, FontWeight.ExtraBold),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
            )
            // A divider precedes every entry except the first, so three languages get two lines.
            // Padding sits before background, so each 1 dp line is inset 16 dp on both sides.
            Sprachen.liste.forEachIndexed { i, s ->
                if (i > 0) Box(
                    Modifier.fillMaxWidth().height(1.dp).padding(horizontal = 16.dp)
                        .background(col(0xF1F5F9L))
                )
                // The entry whose code equals the stored one gets the Black weight, teal colour
                // and a check mark.
                val aktiv = s.kennung == Sprachen.kennung
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable { onDismiss(); wechsle(s.kennung) }
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        s.name, style = sd(15.5, if (aktiv) FontWeight.Black else FontWeight.Medium),
                        color = if (aktiv) SD.teal else SD.ink,
                        modifier = Modifier.weight(1f)
                    )
                    if (aktiv) Icon(
                        Icons.Filled.Check, null, Modifier.size(18.dp), tint = SD.teal
                    )
                }
            }
        }
    }
}
