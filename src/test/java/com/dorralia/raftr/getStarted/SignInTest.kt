/*
 * Robolectric tests of the ways past GetStarted and of their error screens. Each starts from a
 * fresh SplashActivity with no session unless loggedOutAs set one up. Tests walk from screen to
 * screen with follow and wait with waitFor on views or started activities, because backend answers
 * arrive after the click. The TestBackend rule serves the requests and keeps a store; the tests
 * read its users and outbox tables to get texted codes and mailed links and to check account
 * state. The app's RaftrData, taken from Koin's global context, shows who is logged in.
 */
package com.dorralia.raftr.getStarted

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.ForgotPasswordActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.activities.VerifyCommunityActivity
import com.dorralia.raftr.activities.VerifyPhoneActivity
import com.dorralia.raftr.activities.WelcomeBackActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.suspendordelete.AccountSuspendedDeletedActivity
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // The password section turns visible some time after the email is typed, so the helper
        // waits for it and callers can type a password at once.
        waitFor { getStarted.findViewById<View>(R.id.password_section).visibility == View.VISIBLE }
        return getStarted
    }

    private fun logIn(getStarted: GetStartedActivity, password: String) {
        getStarted.findViewById<EditText>(R.id.password_input).setText(password)
        getStarted.findViewById<View>(R.id.log_in_link).performClick()
    }

    // Job 1 (Cleo has no photo of her own)
    @Test
    fun logInWithEmailAndPasswordOpensHome() {
        val getStarted = getStartedWithEmail("cleo@northfield.example")
        logIn(getStarted, "cleo-pass-3")
        // Login finishes asynchronously. Waiting until an activity has been started keeps follow
        // from running before there is one to follow.
        waitFor { shadowOf(getStarted).peekNextStartedActivity() != null }

        val main = follow(getStarted, MainActivity::class.java)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment
        assertEquals(R.id.homeFragment, host.navController.currentDestination?.id)
        assertEquals("cleo@northfield.example", GlobalContext.get().get<RaftrData>().ownProfile.email)
    }

    // Job 1: its errors
    @Test
    fun aWrongPasswordAndAnUnknownEmailShowTheirErrorsWords() {
        val getStarted = getStartedWithEmail("ben@northfield.example")
        logIn(getStarted, "not-his-password")
        waitFor { getStarted.findViewById<View>(R.id.password_error).isShown }

        assertTrue(visibleTexts(getStarted).toString(), getStarted.getString(R.string.label_wrong_password) in visibleTexts(getStarted))
        // No started activity means the wrong password keeps the user on GetStarted.
        assertEquals(null, shadowOf(getStarted).peekNextStartedActivity())

        // Replacing the email with one that has no account hides the password section and shows
        // the no-account error in its place.
        getStarted.findViewById<EditText>(R.id.login_input).setText("nobody@northfield.example")
        waitFor { getStarted.findViewById<View>(R.id.input_error).isShown }
        assertTrue(getStarted.getString(R.string.label_no_account_for_email) in visibleTexts(getStarted))
        assertFalse(getStarted.findViewById<View>(R.id.password_section).isShown)

        // The password typed before keeps "Log in" on; its screen tells of no account, not of a deleted one.
        getStarted.findViewById<View>(R.id.log_in_link).performClick()
        val noAccount = follow(getStarted, AccountSuspendedDeletedActivity::class.java)
        assertTrue(visibleTexts(noAccount).toString(), getStarted.getString(R.string.label_no_account_for_email) in visibleTexts(noAccount))
        assertFalse(getStarted.getString(R.string.account_deleted_message) in visibleTexts(noAccount))
    }

    // Job 2
    @Test
    fun logInWithSsoOpensTheCommunitysLoginInTheBrowser() {
        val getStarted = getStartedWithEmail("dev@lakeside.example")
        val sso = getStarted.findViewById<TextView>(R.id.sso_login_button)
        assertTrue(sso.isShown)
        assertEquals("Log in with Lakeside Institute", sso.text.toString())

        // Single sign-on leaves the app: the click starts a VIEW intent for the backend's redirect
        // address for that community, not one of the app's screens.
        sso.performClick()
        val browser = shadowOf(getStarted).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://restapi.app.example/api/community/2/sso_redirect/", browser.dataString)
    }

    // Job 3
    @Test
    fun logInWithAPhoneCodeOpensHome() {
        val verify = verifyPhone("5550109002")
        // The code is read from the backend's outbox, as the last SMS to that number, so the test
        // uses whatever code the server made.
        verify.findViewById<EditText>(R.id.code_input).setText(lastCodeTo("5550109002"))
        verify.findViewById<View>(R.id.verify_button).performClick()
        waitFor { shadowOf(verify).peekNextStartedActivity() != null }

        follow(verify, MainActivity::class.java)
        assertEquals("pia@riverside.example", GlobalContext.get().get<RaftrData>().ownProfile.email)
    }

    @Test
    fun aWrongPhoneCodeShowsItsErrorAndLogsNoOneIn() {
        val verify = verifyPhone("5550109002")
        // This always differs from the real code: if the real one is 000000 the wrong one is
        // 111111, otherwise it is 000000.
        val wrong = if (lastCodeTo("5550109002") == "000000") "111111" else "000000"
        verify.findViewById<EditText>(R.id.code_input).setText(wrong)
        verify.findViewById<View>(R.id.verify_button).performClick()
        waitFor { verify.findViewById<EditText>(R.id.code_input).error != null }

        assertEquals(verify.getString(R.string.invalid_code), verify.findViewById<EditText>(R.id.code_input).error.toString())
        assertEquals(null, shadowOf(verify).peekNextStartedActivity())
        // A null token shows that the failed verification stored no session.
        assertEquals(null, GlobalContext.get().get<RaftrData>().token)
    }

    // Job 5
    @Test
    fun welcomeBackContinuesAsTheLastUser() {
        // With the profile kept but the token gone, the splash screen is expected to route to
        // WelcomeBack instead of GetStarted.
        loggedOutAs("ada@northfield.example", "ada-pass-1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val welcome = follow(splash, WelcomeBackActivity::class.java)
        assertTrue(visibleTexts(welcome).toString(), "Welcome back, Ada!" in visibleTexts(welcome))

        welcome.findViewById<View>(R.id.continue_button).performClick()
        val getStarted = follow(welcome, GetStartedActivity::class.java)
        waitFor { getStarted.findViewById<View>(R.id.password_section).isShown }
        // Continuing fills in the last user's email, so only the password is typed.
        assertEquals("ada@northfield.example", getStarted.findViewById<EditText>(R.id.login_input).text.toString())
        logIn(getStarted, "ada-pass-1")
        waitFor { shadowOf(getStarted).peekNextStartedActivity() != null }
        follow(getStarted, MainActivity::class.java)
    }

    @Test
    fun changingAccountForgetsTheLastUser() {
        loggedOutAs("ada@northfield.example", "ada-pass-1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val welcome = follow(splash, WelcomeBackActivity::class.java)

        welcome.findViewById<View>(R.id.change_account_link).performClick()
        val getStarted = follow(welcome, GetStartedActivity::class.java)
        // Changing account leaves the email field empty and removes the stored profile from
        // RaftrData.
        assertEquals("", getStarted.findViewById<EditText>(R.id.login_input).text.toString())
        assertEquals(null, GlobalContext.get().get<RaftrData>().ownProfile)
    }

    // Job 6
    @Test
    fun forgotPasswordMailsAResetLink() {
        val getStarted = getStartedWithEmail("ben@northfield.example")
        getStarted.findViewById<View>(R.id.forgot_password_message).performClick()
        val forgot = follow(getStarted, ForgotPasswordActivity::class.java)
        forgot.findViewById<View>(R.id.send_button).performClick()
        waitFor { shadowOf(forgot).peekNextStartedActivity() != null }

        val verify = follow(forgot, VerifyCommunityActivity::class.java)
        assertTrue(visibleTexts(verify).toString(), "We sent an email to ben@northfield.example." in visibleTexts(verify))
        // single() also fails unless exactly one reset mail was queued. The link must end with the
        // mail's code between slashes, so a code abc gives a link ending in /abc/.
        val mail = outbox("password_reset").single()
        assertEquals("ben@northfield.example", mail.get("to").asString)
        assertTrue(mail.get("link").asString.endsWith("/" + mail.get("code").asString + "/"))
    }

    // Job 17
    @Test
    fun reactivateASuspendedAccount() {
        val getStarted = getStartedWithEmail("eli@northfield.example")
        logIn(getStarted, "eli-pass-5")
        // A suspended account's login lands on the suspended screen instead of home, showing the
        // suspension message.
        val suspended = follow(getStarted, AccountSuspendedDeletedActivity::class.java)
        assertTrue(suspended.getString(R.string.account_suspended_message) in visibleTexts(suspended))

        suspended.findViewById<View>(R.id.reactivate_button).performClick()
        waitFor { shadowOf(suspended).peekNextStartedActivity() != null }
        follow(suspended, MainActivity::class.java)
        // Reads the user row with pk 5 straight from the backend store, to check that reactivation
        // changed the stored status and not only the screen.
        val eli = server.backend.store().all("users").map { it.asJsonObject }.single { it.get("pk").asInt == 5 }
        assertEquals("active", eli.get("account_status").asString)
    }

    /** A user who logged out: the token is gone, the profile is kept, as Settings' log out leaves them. */
    private fun loggedOutAs(email: String, password: String) {
        server.storeSession(email, password)
        GlobalContext.get().get<RaftrData>().token = null
    }

    /** From the start, a phone number typed on GetStarted and its code asked for. */
    private fun verifyPhone(number: String): VerifyPhoneActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val getStarted = follow(splash, GetStartedActivity::class.java)
        getStarted.findViewById<EditText>(R.id.login_input).setText(number)
        // A phone number brings up the send-code button instead of the password section, so the
        // helper waits for that button.
        waitFor { getStarted.findViewById<View>(R.id.send_code_button).isShown }
        getStarted.findViewById<View>(R.id.send_code_button).performClick()
        val verify = follow(getStarted, VerifyPhoneActivity::class.java)
        // The code is texted asynchronously. Waiting for an sms_code row lets callers read it with
        // lastCodeTo right away.
        waitFor { outbox("sms_code").isNotEmpty() }
        return verify
    }

    /**
     * Outbox rows hold what the backend sends by mail or text, each tagged with a kind; this keeps
     * only the rows of one kind.
     */
    private fun outbox(kind: String) =
        server.backend.store().all("outbox").map { it.asJsonObject }.filter { it.get("kind").asString == kind }

    /**
     * last takes the final matching row in the order the store lists them. endsWith accepts a
     * stored number that carries a country prefix, so a +1 form still matches the bare digits.
     */
    private fun lastCodeTo(number: String) =
        outbox("sms_code").last { it.get("to").asString.endsWith(number) }.get("code").asString
}
