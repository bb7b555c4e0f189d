/*
 * Opens MainActivity from the splash with a stored session before each test. Each test then
 * switches one bottom-bar tab and checks its content. Setting selectedItemId drives the
 * navigation. openTab idles the main looper for up to ten seconds until some visible text contains
 * the expected string, then asserts.
 */
package com.dorralia.raftr

import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {

    @get:Rule
    val server = TestBackend()

    /**
     * Set by openMain before every test, so each test gets its own MainActivity.
     */
    private lateinit var main: MainActivity

    @Before
    fun openMain() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        main = follow(splash, MainActivity::class.java)
    }

    private fun openTab(id: Int, shows: String) {
        main.binding.bottomNavigationView.selectedItemId = id
        // Matching is by substring, so a longer text that contains the string also passes, such as
        // "Northfield" inside a community heading.
        waitFor { visibleTexts(main).any { shows in it } }
        assertTrue(visibleTexts(main).toString(), visibleTexts(main).any { shows in it })
    }

    @Test
    fun eventsTabShowsTheUpcomingEvents() = openTab(R.id.eventsFragment, "Friday Blitz Night")

    @Test
    fun profileTabShowsTheOwnProfile() = openTab(R.id.myProfileFragment, "Ada Sample")

    @Test
    fun communityTabShowsTheActiveCommunity() = openTab(R.id.exploreFragment, "Northfield")
}
