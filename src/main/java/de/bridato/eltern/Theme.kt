/*
 * Defines the app's shared look: a Nunito font family, a text-style helper, colour and modifier
 * helpers, and ready-made buttons, fields, labels, a page background and a full-screen sheet.
 * Almost every widget builds its text with sd(), so size, line height and weight are set in one
 * place. Cards and the primary button put the soft-shadow modifier weicherSchein in the chain
 * before background(), so the shadow is drawn beneath the filled shape. VollbildBlatt layers
 * SDPageBackground under a header row and the caller's content.
 */
package de.bridato.eltern

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// BridaTo-Markendesign. Text kommt mit sd(...) im Nunito-Gewicht des jeweiligen Aufrufers
// (FontWeight.Bold/SemiBold/Black); sd() setzt es direkt als fontWeight.
@OptIn(ExperimentalTextApi::class)
private fun nunito(staerke: Int, gewicht: FontWeight) = Font(
    R.font.nunito, gewicht,
    variationSettings = FontVariation.Settings(FontVariation.weight(staerke)),
)

/**
 * Each weight class maps to the same font resource, with a matching variation axis value, so
 * asking for FontWeight.Black selects the instance set to 900.
 */
val SDSchrift = FontFamily(
    nunito(400, FontWeight.Normal),
    nunito(500, FontWeight.Medium),
    nunito(600, FontWeight.SemiBold),
    nunito(700, FontWeight.Bold),
    nunito(800, FontWeight.ExtraBold),
    nunito(900, FontWeight.Black),
)

// Material-Thema der App mit dem von MainActivity gewaehlten Farbschema
@Composable
fun ElternTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = colorScheme, content = content)

// Hex-Farbe 0xRRGGBB, immer voll deckend
fun col(h: Long) = Color(h or 0xFF000000)

// Zeilenhöhe = Schriftgröße × 1,35
fun sd(s: Double, w: FontWeight = FontWeight.Bold) = TextStyle(
    fontSize = s.sp, fontWeight = w, fontFamily = SDSchrift,
    lineHeight = (s * 1.35).sp,
)

/**
 * Int convenience overload, so sd(14) yields fontSize 14sp and lineHeight 18.9sp.
 */
fun sd(s: Int, w: FontWeight = FontWeight.Bold) = sd(s.toDouble(), w)

/** Weicher Schein als Schatten — die Fläche selbst bleibt transparent.
 *  Muss VOR dem Hintergrund angewandt werden (drawBehind). */
fun Modifier.weicherSchein(
    farbe: Color, deckkraft: Float, streuung: Dp, versatzY: Dp, ecke: Dp,
) = drawBehind {
    // The spread is the blur radius of the Android shadow layer.
    val r = streuung.toPx()
    // A spread of zero or less draws nothing at all.
    if (r <= 0f) return@drawBehind
    val kanvas = drawContext.canvas
    // A new framework Paint is created on every draw, so no shadow state carries over between
    // frames.
    val rahmen = Paint().asFrameworkPaint().apply { color = android.graphics.Color.TRANSPARENT } // Füllung liegt darüber
    // The shadow colour carries deckkraft as its alpha and is shifted only vertically by versatzY,
    // so sdCard gets a shadow 10dp lower with alpha 0.13.
    rahmen.setShadowLayer(r, 0f, versatzY.toPx(), farbe.copy(alpha = deckkraft).toArgb())
    kanvas.nativeCanvas.drawRoundRect(0f, 0f, size.width, size.height, ecke.toPx(), ecke.toPx(), rahmen)
    // Removes the shadow from the paint once the single rounded rect has been drawn.
    rahmen.clearShadowLayer()
}

/** Funkelnde Sterne — relativ verteilt (x,y in 0…1, Größe in dp). */
fun Modifier.sternchen(punkte: List<Triple<Float, Float, Dp>>, deckkraft: Float) = drawBehind {
    // x and y are fractions of the drawn size, so (0.5, 0.5) lands in the centre whatever the
    // element's size.
    punkte.forEach { (x, y, groesse) ->
        val r = groesse.toPx() / 2f
        val cx = size.width * x
        val cy = size.height * y
        // Control points sit this far from the centre on both axes; the small factor pulls the
        // curves inward, giving four thin points. For a 10dp star, r is 5dp and i is 1.1dp.
        val i = r * 0.22f
        // Goes top → right → bottom → left → top, each side a quadratic curve bent towards the
        // centre.
        val stern = Path().apply {
            moveTo(cx, cy - r)
            quadraticBezierTo(cx + i, cy - i, cx + r, cy)
            quadraticBezierTo(cx + i, cy + i, cx, cy + r)
            quadraticBezierTo(cx - i, cy + i, cx - r, cy)
            quadraticBezierTo(cx - i, cy - i, cx, cy - r)
            close()
        }
        drawPath(stern, Color.White.copy(alpha = deckkraft))
    }
}

// Strahlender Goldschimmer in der Ecke
fun Modifier.goldSchimmer() = drawBehind {
    // Fixed radius in dp, independent of the element's size.
    val r = 90.dp.toPx()
    // Glow centre sits 20dp in from the right edge and 20dp down from the top edge.
    val c = Offset(size.width - 20.dp.toPx(), 20.dp.toPx())
    drawCircle(
        brush = Brush.radialGradient(
            listOf(SD.gold.copy(alpha = 0.25f), Color.Transparent), center = c, radius = r,
        ),
        radius = r, center = c,
    )
}

/**
 * Order matters: the shadow comes before the white rounded fill, and the padding comes last, so it
 * insets only the content.
 */
fun Modifier.sdCard(padding: Dp = 18.dp) = this
    .fillMaxWidth()
    .weicherSchein(SD.ink, 0.13f, 16.dp, 10.dp, 24.dp)
    .background(Color.White, RoundedCornerShape(24.dp))
    .padding(padding)

/**
 * Plain clickable with the default ripple and no extra styling.
 */
fun Modifier.sdClickable(onClick: () -> Unit) = this.clickable(onClick = onClick)

/**
 * The caller's modifier is applied first, then full width, shadow, fill and click handling.
 */
@Composable
fun SDPrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier
            .fillMaxWidth()
            .weicherSchein(SD.teal3, 0.5f, 10.dp, 7.dp, 16.dp)
            .background(SD.tealGrad, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 19.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the click is switched off and the text fades to 60% opacity; the gradient
        // fill stays the same.
        Text(text, color = Color.White.copy(alpha = if (enabled) 1f else 0.6f), style = sd(14, FontWeight.Black))
    }
}

/**
 * Same size and padding as SDPrimaryButton, but with no shadow and no disabled state; the text
 * colour defaults to col(0x5C6B7A).
 */
@Composable
fun SDGhostButton(text: String, modifier: Modifier = Modifier, color: Color = col(0x5C6B7A), onClick: () -> Unit) {
    Box(
        modifier
            .fillMaxWidth()
            .background(SD.fieldBG, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 19.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, style = sd(14, FontWeight.ExtraBold))
    }
}

/**
 * Unstyled BasicTextField with the app's own fill, padding, font and cursor; the placeholder is
 * drawn by the decorationBox.
 */
@Composable
fun SDTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textAlign: TextAlign = TextAlign.Start,
    singleLine: Boolean = true,
    paddingBottom: Dp = 0.dp,
) {
    // The text alignment goes into the style, so the placeholder below can copy the same
    // alignment.
    val stil = sd(15, FontWeight.Bold).copy(color = SD.ink, textAlign = textAlign)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .background(SD.fieldBG, RoundedCornerShape(14.dp))
            .padding(horizontal = 15.dp, vertical = 13.dp),
        textStyle = stil,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(SD.teal),
        decorationBox = { innen ->
            // Platzhalter über die ganze Breite, in derselben Ausrichtung wie der eingegebene Text.
            Box(
                modifier = if (paddingBottom > 0.dp) Modifier.padding(bottom = paddingBottom) else Modifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder shows only while value is empty and disappears on the first
                // character typed.
                if (value.isEmpty()) {
                    Text(placeholder, color = col(0x9DB0BA),
                        modifier = Modifier.fillMaxWidth(), style = sd(15, FontWeight.Bold).copy(textAlign = textAlign))
                }
                // The inner field is composed after the placeholder, so in the shared Box the
                // cursor and typed text sit on top of it.
                innen()
            }
        },
    )
}

/**
 * Full-width title at 22sp Black with a small bottom gap.
 */
@Composable
fun SDHeading(text: String) {
    Text(
        text, color = SD.ink, style = sd(22, FontWeight.Black),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp).padding(bottom = 4.dp),
    )
}

/**
 * Centred, padded hint text for empty lists.
 */
@Composable
fun SDEmpty(text: String) {
    Text(
        text, color = col(0x9DB0BA), style = sd(14, FontWeight.Bold),
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        textAlign = TextAlign.Center,
    )
}

/**
 * Label over value on a rounded fill with 2dp between the lines; the 10.5sp label gets a 14.175sp
 * line height.
 */
@Composable
fun MiniInfo(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .background(SD.fieldBG, RoundedCornerShape(13.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = SD.mut, style = sd(10.5, FontWeight.ExtraBold))
        Text(value, color = SD.ink, style = sd(14, FontWeight.Black))
    }
}

// Pastell-Hintergrund der App — zwei weiche Farbtupfer
@Composable
fun SDPageBackground() {
    // Fills the whole parent, and the two blobs are drawn on top of the base fill in order.
    Box(Modifier.fillMaxSize().background(SD.pageBG)) {
        // A radial gradient without explicit centre or radius is centred on the box and reaches
        // half its size. The box spans 900dp and is moved by (120, -450), so the tint centre lands
        // at (570dp, 0) on the top edge.
        Box(
            Modifier
                .size(900.dp)
                .offset(x = 120.dp, y = (-450).dp)
                .background(Brush.radialGradient(listOf(col(0x0D9488).copy(alpha = 0.1f), Color.Transparent))),
        )
        // The same idea at 600dp, moved by (-300, 100): the gold centre sits at (0, 400dp) on the
        // left edge.
        Box(
            Modifier
                .size(600.dp)
                .offset(x = (-300).dp, y = 100.dp)
                .background(Brush.radialGradient(listOf(SD.gold.copy(alpha = 0.08f), Color.Transparent))),
        )
    }
}

// Vollbild-Dialog mit Seitenhintergrund + Schließen-Knopf
@Composable
fun VollbildBlatt(titel: String, schliessen: () -> Unit, inhalt: @Composable () -> Unit) {
    // Turning off the platform width lets the dialog cover the full screen; back press or outside
    // dismissal also call schliessen.
    Dialog(onDismissRequest = schliessen,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize()) {
            // Composed first, so it lies under the header and content.
            SDPageBackground()
            // systemBarsPadding keeps the header and content clear of the status and navigation
            // bars, while the background still fills behind them.
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                // Title and close pill share one Box: the title is centred and the pill sits at
                // the start edge.
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(titel, color = SD.ink, style = sd(17, FontWeight.Black),
                        modifier = Modifier.align(Alignment.Center))
                    // Clipping comes before background and clickable, so the fill and ripple keep
                    // the pill shape.
                    Text(
                        T(R.string.allg_schliessen), color = SD.teal, style = sd(15, FontWeight.Bold),
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .clip(RoundedCornerShape(99.dp))
                            .background(col(0xE8F5F0))
                            .clickable(onClick = schliessen)
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    )
                }
                // The caller's content fills the column below the header row.
                inhalt()
            }
        }
    }
}
