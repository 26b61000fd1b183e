package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws an error message in a bordered box when the text is not empty.
@Composable
fun ErrorBox(err: String) {
    // An empty string means no error, so nothing is composed and the box takes no layout space.
    if (err.isNotEmpty()) {
        // Background and border share the 13.dp shape, and padding comes last so the text sits
        // inside the outline.
        Text(
            err,
            modifier = Modifier.fillMaxWidth().background(col(0xFFF7EDL), RoundedCornerShape(13.dp))
                .border(1.5.dp, col(0xFDBA74L), RoundedCornerShape(13.dp)).padding(12.dp),
            color = col(0x9A3412L),
            style = sd(12.5, FontWeight.Bold)
        )
    }
}
