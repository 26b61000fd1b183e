/*
 * Reads the installed app's version name and formats it into a localized label.
 */
package de.bridato.eltern

import android.content.Context

/** SDApp: Versionsanzeige der App. */
object SDApp {
    /**
     * Any lookup failure or null versionName yields "?".
     */
    fun version(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: Exception) {
        "?"
    }

    fun versionLabel(context: Context): String =
        T(R.string.allg_version, version(context))
}
