package com.dorralia.raftr.getStarted

import android.view.View
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @get:Rule
    val server = TestBackend()

    /** From the start with no session: GetStarted, the email typed and its password section shown. */
    private fun getStartedWithEmail(email: String): GetStartedActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val getStarted = follow(splash, GetStartedActivity::class.java)
        getStarted.findViewById<EditText>(R.id.login_input).setText(email)
        waitFor { getStarted.findViewById<View>(R.id.password_section).visibility == View.VISIBLE }
        return getStarted
    }

    private fun logIn(getStarted: GetStartedActivity, password: String) {
        getStarted.findViewById<EditText>(R.id.password_input).setText(password)
        getStarted.findViewById<View>(R.id.log_in_link).performClick()
    }

    // Job 1 (and issue 21: Cleo has no photo of her own)
    @Test
    fun logInWithEmailAndPasswordOpensHome() {
        val getStarted = getStartedWithEmail("cleo@northfield.example")
        logIn(getStarted, "cleo-pass-3")
        waitFor { shadowOf(getStarted).peekNextStartedActivity() != null }

        val main = follow(getStarted, MainActivity::class.java)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment
        assertEquals(R.id.homeFragment, host.navController.currentDestination?.id)
        assertEquals("cleo@northfield.example", GlobalContext.get().get<RaftrData>().ownProfile.email)
    }

    @Test
    fun aWrongPasswordShowsTheErrorsWords() {
        val getStarted = getStartedWithEmail("ben@northfield.example")
        logIn(getStarted, "not-his-password")
        waitFor { getStarted.findViewById<View>(R.id.password_error).isShown }

        assertTrue(visibleTexts(getStarted).toString(), getStarted.getString(R.string.label_wrong_password) in visibleTexts(getStarted))
        assertEquals(null, shadowOf(getStarted).peekNextStartedActivity())
    }
}
