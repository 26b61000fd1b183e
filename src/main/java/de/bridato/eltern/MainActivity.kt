package de.bridato.eltern

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme

class MainActivity : ComponentActivity() {
    // App-Sprache auf den Kontext anwenden.
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the context here, before onCreate, makes every resource lookup of this activity
        // use the chosen app language.
        super.attachBaseContext(Sprachen.wende(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Bild-Extra aus dem Start-Intent vormerken.
        Bildwunsch.wert = intent?.getStringExtra("bild")
        setContent {
            val dark = isSystemInDarkTheme()
            val colorScheme = when {
                // Dynamic wallpaper-based colors exist only from Android 12 (S). Older devices
                // fall back to the stock Material light or dark scheme.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    if (dark) dynamicDarkColorScheme(this) else dynamicLightColorScheme(this)
                dark -> darkColorScheme()
                else -> lightColorScheme()
            }
            ElternTheme(colorScheme = colorScheme) {
                ElternApp()
            }
        }
    }
}
