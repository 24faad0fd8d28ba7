/*
 * Starts MainActivity under Robolectric for quick manual runs and prints its title, loaded URL and
 * bridge object; launchApp is shared with MainActivityTest.
 */
package com.example.arisefinance

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub

// Starts the app on Robolectric, its host here.
fun launchApp(): MainActivity {
    // The stub must be registered so that AndroidKeyStore lookups resolve; it removes any earlier
    // copy first, so repeated launches do not add it twice.
    AndroidKeyStoreStub.install()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = launchApp()
        val webView = shadowOf(activity.webView)
        println("Label: ${activity.title}")
        println("Loaded URL: ${webView.lastLoadedUrl}")
        println("JavaScript interface AriseNative: ${webView.getJavascriptInterface("AriseNative")}")
    }
}
