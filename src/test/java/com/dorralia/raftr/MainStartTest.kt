package com.dorralia.raftr

import androidx.navigation.fragment.NavHostFragment
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainStartTest {

    @get:Rule
    val server = TestBackend()

    @Test
    fun withStoredSessionSplashOpensMainOnHomeTab() {
        server.storeSession("ada@northfield.example", "ada-pass-1")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // follow waits until the splash asks for an activity, and fails at once unless that
        // activity is MainActivity.
        val main = follow(splash, MainActivity::class.java)

        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment
        assertEquals(R.id.homeFragment, host.navController.currentDestination?.id)
        assertEquals(R.id.homeFragment, main.binding.bottomNavigationView.selectedItemId)
        // Ada belongs to a second community, which Home's community switcher nudge offers.
        waitFor { "See what is happening at Lakeside Institute." in visibleTexts(main) }
        // The failure message lists every visible text, so a miss shows what the screen rendered
        // instead.
        assertTrue(visibleTexts(main).toString(), "See what is happening at Lakeside Institute." in visibleTexts(main))
    }
}
