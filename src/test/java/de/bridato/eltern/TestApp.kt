/*
 * Grants POST_NOTIFICATIONS through the Robolectric shadow as the application starts, before any
 * test activity runs.
 */
package de.bridato.eltern

import android.Manifest
import android.app.Application
import org.robolectric.Shadows.shadowOf

/** The tests' application: notifications are allowed, as after the user agreed on the device. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        shadowOf(this).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
}
