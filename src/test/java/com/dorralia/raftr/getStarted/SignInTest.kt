package com.dorralia.raftr.getStarted

import android.view.View
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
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

    @Test
    fun logInWithEmailAndPasswordOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val getStarted = follow(splash, GetStartedActivity::class.java)

        getStarted.findViewById<EditText>(R.id.login_input).setText("ben@northfield.example")
        waitFor { getStarted.findViewById<View>(R.id.password_section).visibility == View.VISIBLE }
        getStarted.findViewById<EditText>(R.id.password_input).setText("ben-pass-2")
        getStarted.findViewById<View>(R.id.log_in_link).performClick()
        waitFor { shadowOf(getStarted).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(getStarted).peekNextStartedActivity()?.component?.className)
        assertEquals("ben@northfield.example", GlobalContext.get().get<RaftrData>().ownProfile.email)
    }
}
