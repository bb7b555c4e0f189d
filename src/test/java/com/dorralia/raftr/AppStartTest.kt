/*
 * A Robolectric test that starts the splash screen in a fresh test environment and checks that
 * GetStartedActivity is the next activity it starts.
 */
package com.dorralia.raftr

import android.Manifest
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.getStarted.GetStartedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() {
        // Clears the global Koin context, so the next test can start Koin again.
        stopKoin()
    }

    @Test
    fun withNoStoredSessionSplashLeadsToGetStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        // Compares class names, because the started intent carries its target as a component name.
        assertEquals(GetStartedActivity::class.java.name, next.component?.className)
    }
}
