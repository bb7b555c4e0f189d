package com.dorralia.raftr.profile

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The own profile and other users' profiles, reached from the Profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    private fun openMyProfile(): MainActivity {
        val main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, "Ada Sample")
        return main
    }

    // Job 138
    @Test
    fun viewMyProfile() {
        val main = openMyProfile()
        assertShown(main, "Hana Profile")
        assertShown(main, "Event Goer")
    }

    // Job 139
    @Test
    fun viewAnotherUsersProfile() {
        val main = openMyProfile()
        assertShown(main, "Hana Profile")
        tap(main, "Hana Profile")
        letTimePass(3)
        assertShown(main, "Marine biology, third year.")
    }
}
