package com.dorralia.raftr

import android.Manifest
import android.app.Activity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.stubs.backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric, its host here (README: "Start the app"), not a test of the
 * suite: it starts the stand-in backend, launches SplashActivity, follows the activities the app
 * opens and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        val backend = Backend.start(0)
        System.setProperty("raftr.backend", backend.url())
        println("Stand-in backend at ${backend.url()}")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(activity).nextStartedActivity ?: break
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        ShadowLooper.idleMainLooper()
        println("Screen: ${activity.javaClass.name}")
        visibleTexts(activity).forEach { println("  $it") }
        backend.stop()
    }
}
