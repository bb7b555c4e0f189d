/*
 * Robolectric tests of sign-up, each walking from SplashActivity through GetStarted's screens: the
 * kind of school, the community, a persona or registration code, then email, password, phone and
 * name. Screens started for a result pass their answer back only through returnResult, which hands
 * the child's result to the parent as the system would so the parent can go on. The private
 * helpers chain these steps, each building on the one before, so a test reaches a deep screen in
 * one call. Backend effects are checked by reading rows from the TestBackend store. The file also
 * defines the tap and type helpers the tests use.
 */
package com.dorralia.raftr.getStarted

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CodeInputActivity
import com.dorralia.raftr.activities.CreatePasswordActivity
import com.dorralia.raftr.activities.EmailInputActivity
import com.dorralia.raftr.activities.FindCommunityActivity
import com.dorralia.raftr.activities.NameInputActivity
import com.dorralia.raftr.activities.PhoneInputActivity
import com.dorralia.raftr.activities.SelectDemographicActivity
import com.dorralia.raftr.activities.SelectPersonaActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.activities.VerifyCommunityActivity
import com.dorralia.raftr.activities.VerifyPhoneActivity
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.follow
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    @get:Rule
    val server = TestBackend()

    // Job 7
    @Test
    fun findMyCommunityBySearchingTheSchoolsOfAKind() {
        // FindCommunity starts SelectDemographic for a result, so the chosen kind reaches
        // FindCommunity only after returnResult.
        val (find, demographics) = selectDemographic()
        assertTrue(visibleTexts(demographics).containsAll(listOf("College", "High school")))
        tap(demographics, "High school")
        returnResult(find, demographics)
        waitFor { "Riverside High School" in visibleTexts(find) }
        assertFalse("Northfield College" in visibleTexts(find))

        type(find, "north")
        waitFor { "Riverside High School" !in visibleTexts(find) }
        // Within high schools "north" matches nothing, since the chosen kind filters out the
        // college that would match. Only the title and the typed query remain visible.
        assertEquals(listOf("Find your community", "north"), visibleTexts(find))
        type(find, "river")
        tap(find, "Riverside High School")
        val email = follow(find, EmailInputActivity::class.java)
        assertTrue(visibleTexts(email).toString(), "Riverside High School" in visibleTexts(email))
    }

    // Job 8
    @Test
    fun signUpAsOneOfTheSchoolsPersonas() {
        val (find, demographics) = selectDemographic()
        tap(demographics, "College")
        returnResult(find, demographics)
        tap(find, "Northfield College")
        val personas = follow(find, SelectPersonaActivity::class.java)
        assertTrue(visibleTexts(personas).containsAll(listOf("Student", "Staff")))
        tap(personas, "Staff")
        tap(personas, personas.getString(R.string.next))
        // The persona screen also answers FindCommunity through a result, which must be handed
        // back before the email screen starts.
        returnResult(find, personas)

        val email = follow(find, EmailInputActivity::class.java)
        assertEquals("Staff", (email.intent.getSerializableExtra("persona") as Persona).name)
        assertEquals(1, (email.intent.getSerializableExtra("community") as com.dorralia.raftr.api.entities.profile.Community).pk)
    }

    @Test
    fun aRegistrationCodeNamesTheCommunityAndAWrongOneIsRefused() {
        val (find, demographics) = selectDemographic()
        tap(demographics, demographics.getString(R.string.label_i_have_a_code))
        val code = follow(demographics, CodeInputActivity::class.java)
        type(code, "NOT-A-CODE")
        tap(code, code.getString(R.string.next))
        // A wrong code shows the invalid-code text and leaves the code screen open.
        waitFor { code.getString(R.string.invalid_code) in visibleTexts(code) }
        assertFalse(code.isFinishing)

        type(code, "RIVER-2026")
        tap(code, code.getString(R.string.next))
        // A valid code finishes the code screen. Its result then climbs two levels, from code to
        // demographics and from demographics to FindCommunity, before the email screen starts.
        waitFor { code.isFinishing }
        returnResult(demographics, code)
        returnResult(find, demographics)
        val email = follow(find, EmailInputActivity::class.java)
        // The accepted code travels on to the email screen as an extra, and the community it names
        // is shown there.
        assertEquals("RIVER-2026", email.intent.getStringExtra("registration_code"))
        assertTrue(visibleTexts(email).toString(), "Riverside High School" in visibleTexts(email))
    }

    // Job 9
    @Test
    fun anEmailOutsideTheSchoolsDomainsAsksToJoin() {
        val email = emailInput()
        email.findViewById<EditText>(R.id.email_input).setText("sam@mail.example")
        email.findViewById<View>(R.id.next_button).performClick()
        // An address outside the school's domains shows the warning instead of moving on.
        assertTrue(email.findViewById<View>(R.id.domain_warning_container).isShown)
        assertEquals(null, shadowOf(email).peekNextStartedActivity())

        tap(email, "Ask to join Riverside High School")
        waitFor { shadowOf(email).peekNextStartedActivity() != null }
        val verify = follow(email, VerifyCommunityActivity::class.java)
        assertTrue(visibleTexts(verify).toString(), "We are verifying sam@mail.example." in visibleTexts(verify))
        // Asking to join stores a domain request in the backend, holding the typed address and the
        // community's id.
        val request = rows("domain_requests").single()
        assertEquals("sam@mail.example", request.get("email").asString)
        assertEquals(9001, request.get("community_id").asInt)
    }

    // Job 10
    @Test
    fun createAPasswordTypedTwice() {
        val password = createPassword("sam@riverside.example")
        password.findViewById<EditText>(R.id.password_input).setText("sam-pass-12")
        password.findViewById<EditText>(R.id.confirm_password_input).setText("sam-pass-13")
        // The mismatch is checked as the second field changes: the error text shows and the next
        // button is hidden, so there is nothing to click.
        assertTrue(password.getString(R.string.passwords_dont_match) in visibleTexts(password))
        assertFalse(password.findViewById<View>(R.id.next_button).isShown)

        password.findViewById<EditText>(R.id.confirm_password_input).setText("sam-pass-12")
        password.findViewById<View>(R.id.next_button).performClick()
        val phone = follow(password, PhoneInputActivity::class.java)
        // The password and the email are both carried to the phone step as intent extras.
        assertEquals("sam-pass-12", phone.intent.getStringExtra("password"))
        assertEquals("sam@riverside.example", phone.intent.getStringExtra("email"))
    }

    // Job 11
    @Test
    fun aPhoneNumberIsVerifiedByTheCodeTextedToIt() {
        val phone = phoneInput("sam@riverside.example", "sam-pass-12")
        phone.findViewById<EditText>(R.id.phone_number_input).setText("+15550109999")
        phone.findViewById<View>(R.id.next_button).performClick()
        val verify = follow(phone, VerifyPhoneActivity::class.java)
        // The code is texted asynchronously, so the test waits for the row. single() then also
        // fails if more than one SMS was queued.
        waitFor { rows("outbox").any { it.get("kind").asString == "sms_code" } }
        val sms = rows("outbox").single { it.get("kind").asString == "sms_code" }
        assertEquals("+15550109999", sms.get("to").asString)

        verify.findViewById<EditText>(R.id.code_input).setText(sms.get("code").asString)
        verify.findViewById<View>(R.id.verify_button).performClick()
        waitFor { shadowOf(verify).peekNextStartedActivity() != null }
        val name = follow(verify, NameInputActivity::class.java)
        // A verified phone leads to the name step, which receives the number as an extra.
        assertEquals("+15550109999", name.intent.getStringExtra("phone"))
    }

    // Job 12 (and job 13: the chain reaches VerifyCommunityActivity, the account kept unconfirmed)
    @Test
    fun nameAndClassYearCreateTheAccount() {
        val name = nameInput("sam@riverside.example", "sam-pass-12")
        name.findViewById<EditText>(R.id.first_name_input).setText("Sam")
        name.findViewById<EditText>(R.id.last_name_input).setText("Rivers")
        name.findViewById<EditText>(R.id.class_year_input).setText("2029")
        name.findViewById<View>(R.id.next_button).performClick()
        // Creating the account is a backend call, so the test waits for the next activity before
        // following it.
        waitFor { shadowOf(name).peekNextStartedActivity() != null }

        val verify = follow(name, VerifyCommunityActivity::class.java)
        assertEquals("sam@riverside.example", verify.intent.getStringExtra("emailSelected"))
        val sam = rows("users").single { it.get("email").asString == "sam@riverside.example" }
        // Joining the four stored fields into one string checks them in a single assertion and
        // shows them all on failure.
        assertEquals("Sam Rivers 2029 9001", "${sam.get("first_name").asString} ${sam.get("last_name").asString} " +
                "${sam.get("graduation_year").asInt} ${sam.get("persona_id").asInt}")
        // The new account is stored unconfirmed, and a confirmation mail is queued to its address.
        assertFalse(sam.get("email_confirmed").asBoolean)
        assertTrue(rows("outbox").any { it.get("kind").asString == "email_confirmation" && it.get("to").asString == "sam@riverside.example" })
    }

    @Test
    fun anEmailThatHasAnAccountCantSignUpAgain() {
        val name = nameInput("omar@riverside.example", "other-pass-1")
        name.findViewById<EditText>(R.id.first_name_input).setText("Omar")
        name.findViewById<EditText>(R.id.last_name_input).setText("Again")
        name.findViewById<View>(R.id.next_button).performClick()
        // An email that already has an account brings up the default error dialog. Its text is
        // awaited because the answer is asynchronous.
        waitFor { name.getString(R.string.oops_default_message) in dialogTexts() }

        assertEquals(null, shadowOf(name).peekNextStartedActivity())
        // Still having exactly one row for that email shows that no second account was made.
        assertEquals(1, rows("users").count { it.get("email").asString == "omar@riverside.example" })
    }

    /** From the start with no session: GetStarted's "Get started", which asks who the user signs up as first. */
    private fun selectDemographic(): Pair<FindCommunityActivity, SelectDemographicActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val getStarted = follow(splash, GetStartedActivity::class.java)
        getStarted.findViewById<View>(R.id.get_started_button).performClick()
        val find = follow(getStarted, FindCommunityActivity::class.java)
        val demographics = follow(find, SelectDemographicActivity::class.java)
        // Waits for the demographic choices to show before handing back both screens, so callers
        // can tap one at once.
        waitFor { "High school" in visibleTexts(demographics) }
        return find to demographics
    }

    private fun emailInput(): EmailInputActivity {
        val (find, demographics) = selectDemographic()
        tap(demographics, "High school")
        returnResult(find, demographics)
        tap(find, "Riverside High School")
        return follow(find, EmailInputActivity::class.java)
    }

    private fun createPassword(address: String): CreatePasswordActivity {
        val email = emailInput()
        email.findViewById<EditText>(R.id.email_input).setText(address)
        email.findViewById<View>(R.id.next_button).performClick()
        return follow(email, CreatePasswordActivity::class.java)
    }

    private fun phoneInput(address: String, pass: String): PhoneInputActivity {
        val password = createPassword(address)
        password.findViewById<EditText>(R.id.password_input).setText(pass)
        password.findViewById<EditText>(R.id.confirm_password_input).setText(pass)
        password.findViewById<View>(R.id.next_button).performClick()
        return follow(password, PhoneInputActivity::class.java)
    }

    private fun nameInput(address: String, pass: String): NameInputActivity {
        val phone = phoneInput(address, pass)
        // Skipping the phone step reaches the name screen without a texted code.
        phone.findViewById<View>(R.id.skip_button).performClick()
        return follow(phone, NameInputActivity::class.java)
    }

    /**
     * Every row of the named table in the backend store, as a JSON object.
     */
    private fun rows(table: String): List<JsonObject> = server.backend.store().all(table).map { it.asJsonObject }

    /**
     * Only the latest dialog is read; the list is empty when no dialog has been shown.
     */
    private fun dialogTexts(): List<String> =
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }.orEmpty()
}

/** Hands [child]'s result back to [parent], which started it for a result, as the system would. */
fun returnResult(parent: Activity, child: Activity) =
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

/** Types [text] into the first text field of [activity]. */
fun type(activity: Activity, text: String) {
    // Searches the tree depth-first; first() throws NoSuchElementException if the screen holds no
    // EditText.
    views(activity.window.decorView).filterIsInstance<EditText>().first().setText(text)
}

/** Taps what shows [text], as the user would: a list row through its list, else the nearest clickable view. */
fun tap(activity: Activity, text: String) {
    // Waits until the text shows, since screens may still be filling in. The match below is exact,
    // not a substring.
    waitFor { text in visibleTexts(activity) }
    var view: View = views(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
        ?: error("no \"$text\" in ${visibleTexts(activity)}")
    while (true) {
        val parent = view.parent
        // A row inside an AdapterView is tapped through the list's performItemClick with the row's
        // position and id, which runs the list's item listener rather than a click on the row.
        if (parent is AdapterView<*>) {
            val position = parent.getPositionForView(view)
            parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
            return
        }
        // Otherwise the climb stops at the first view with a click listener set, whether that is
        // the text itself or an ancestor.
        if (view.hasOnClickListeners()) {
            view.performClick()
            return
        }
        // Climbing past the root to a parent that is not a View fails, naming the text.
        view = parent as? View ?: error("\"$text\" can't be tapped")
    }
}

/**
 * The view and all its descendants, each parent before its children.
 */
private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/**
 * Every TextView's text in the tree, hidden and empty ones included, since neither visibility nor
 * blankness is checked.
 */
private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }
