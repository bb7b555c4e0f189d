/*
 * Drives the account settings screens under Robolectric against the backend that the TestBackend
 * rule provides, then checks both what the screens show and what the backend's store holds
 * afterwards. Each test reaches the settings through openSettings and moves from screen to screen
 * with follow, which yields the activity of the given class that the previous screen opened. It
 * reads the stored user back through ada. Where the app writes in the background, letTimePass runs
 * before the store is read, and the After hook closes the main activity once each test ends.
 */
package com.dorralia.raftr.settings

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.ContactUsActivity
import com.dorralia.raftr.activities.EditFieldActivity
import com.dorralia.raftr.activities.ManageBlocksActivity
import com.dorralia.raftr.activities.SettingsActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.activities.WelcomeBackActivity
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.changepassword.ChangePasswordActivity
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.follow
import com.dorralia.raftr.getStarted.returnResult
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.suspendordelete.SelectAccountDeletionActivity
import com.dorralia.raftr.suspendordelete.SuspendDeleteActivity
import com.dorralia.raftr.suspendordelete.SuspendDeletePromptActivity
import com.google.gson.JsonObject
import org.junit.After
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
class AccountSettingsTest {

    /**
     * A JUnit rule, so each test gets its own backend set up before it and torn down after it;
     * server.backend.store() is the data the assertions read.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * Runs after every test, so the main activity one test opened does not carry over into the
     * next.
     */
    @After
    fun close() = closeMain()

    /** Ada's Home, the Profile tab, then its settings gear. */
    private fun openSettings(): SettingsActivity {
        val main = openMain(server)
        // Selecting the profile item switches the bottom navigation to that tab; the settings
        // button is looked up there, so the tab must be selected before the click.
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, "Ada Sample")
        main.findViewById<android.view.View>(R.id.settings_button).performClick()
        return follow(main, SettingsActivity::class.java)
    }

    /**
     * Reads the user with pk 1 straight from the backend's users table; single throws when there
     * is no such row or more than one, so the test fails here in either case.
     */
    private fun ada(): JsonObject = server.backend.store().all("users").map { it.asJsonObject }.single { it["pk"].asInt == 1 }

    // Job 179
    @Test
    fun accountSettingsShowTheStudentIdAndDateFormat() {
        val settings = openSettings()
        val texts = allTexts(settings)
        // The whole list of texts is the failure message, so a failing run shows what the screen
        // held; all three texts must be present.
        assertTrue(texts.toString(), "NF-1001" in texts && "MM/DD/YYYY" in texts && "Log out" in texts)
        tap(settings, "Blocked accounts")
        // Robolectric records a started intent instead of launching it, so the component of
        // nextStartedActivity names the screen the row opens.
        assertEquals(ManageBlocksActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    // Job 180
    @Test
    fun dateFormatChangedToDayFirst() {
        val settings = openSettings()
        tap(settings, "Date format")
        tap(settings, "DD/MM/YYYY")
        assertShown(settings, "DD/MM/YYYY")
        // Gives the app's pending work time to run before the store is read.
        letTimePass(1)
        // The store keeps the choice as the code eu, not as the pattern the screen shows.
        assertEquals("eu", ada()["date_format"].asString)
    }

    // Job 181
    @Test
    fun studentIdEdited() {
        val settings = openSettings()
        tap(settings, "Student ID")
        // The edit screen's field is found by position, as the second child of the content's first
        // view group, so a change to that layout breaks this lookup.
        val edit = follow(settings, EditFieldActivity::class.java)
        (edit.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup)
            .getChildAt(1).let { (it as EditText).setText("NF-2002") }
        tap(edit, edit.getString(R.string.save))
        // Robolectric does not hand a result back by itself, so the intent the edit screen set is
        // delivered to the settings along with the intent that started it.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertShown(settings, "NF-2002")
        letTimePass(1)
        assertEquals("NF-2002", ada()["student_id"].asString)
    }

    // Job 182
    @Test
    fun changePasswordMailsTheLink() {
        val settings = openSettings()
        tap(settings, "Change password")
        val change = follow(settings, ChangePasswordActivity::class.java)
        tap(change, "Send link")
        assertShown(change, change.getString(R.string.change_password_link_sent))
        // The link counts as sent when the outbox table holds a row addressed to the signed-in
        // user.
        assertTrue(server.backend.store().all("outbox").map { it.asJsonObject }.any { it["to"].asString == "ada@northfield.example" })
    }

    // Job 183
    @Test
    fun blockedUserUnblocked() {
        // The session is stored first so that the service call below runs as the user; blocking
        // user 3 through the API fills the list the screen then shows.
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // blockingFirst waits for the block request to answer, so the block is in the store before
        // the screens open.
        RaftrApiService.getInstance().blockUser("3").blockingFirst()
        val settings = openSettings()
        tap(settings, "Blocked accounts")
        val blocks = follow(settings, ManageBlocksActivity::class.java)
        assertShown(blocks, "Cleo Demo")
        // The list is found as the content's third child; clicking its first row asks to unblock,
        // and tapping yes confirms.
        val list = (blocks.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(2) as ListView
        list.performItemClick(list.getChildAt(0), 0, 0)
        tap(blocks, blocks.getString(R.string.yes))
        assertShown(blocks, blocks.getString(R.string.no_blocked_people))
        // An empty blocked array shows that the unblock reached the store, not only the screen.
        assertEquals(0, ada()["blocked"].asJsonArray.size())
    }

    // Job 184
    @Test
    fun contactUsSendsTheMessage() {
        val settings = openSettings()
        tap(settings, "Contact us")
        val contact = follow(settings, ContactUsActivity::class.java)
        contact.findViewById<EditText>(R.id.contact_description).setText("The library page is down.")
        tap(contact, contact.getString(R.string.send))
        letTimePass(1)
        // Sending finishes the contact screen.
        assertTrue(contact.isFinishing)
        // The ?. is needed because outbox rows of other kinds have no message field, and Gson's
        // get gives null for a missing member.
        assertTrue(server.backend.store().all("outbox").map { it.asJsonObject }.any { it["message"]?.asString == "The library page is down." })
        // Hands the finished contact screen's result back to the settings, which then shows the
        // thank-you text.
        returnResult(settings, contact)
        assertShown(settings, "We will look into it.")
    }

    // Job 185
    @Test
    fun logOutEndsTheSessionAndReturnsToWelcomeBack() {
        val settings = openSettings()
        tap(settings, "Log out")
        val splash = follow(settings, SplashActivity::class.java)
        follow(splash, WelcomeBackActivity::class.java)
        // Logging out must leave no token in the RaftrData held by the Koin container.
        assertEquals(null, GlobalContext.get().get<RaftrData>().token)
    }

    // Job 186
    @Test
    fun accountDeletedFromOneCommunity() {
        val settings = openSettings()
        tap(settings, "Delete account")
        val choice = follow(settings, SuspendDeleteActivity::class.java)
        tap(choice, "Delete my account")
        val select = follow(choice, SelectAccountDeletionActivity::class.java)
        tap(select, "Lakeside Institute")
        select.findViewById<android.view.View>(R.id.next_button).performClick()
        val prompt = follow(select, SuspendDeletePromptActivity::class.java)
        tap(prompt, "Confirm")
        follow(prompt, SettingsActivity::class.java)
        // Only the chosen community is left, so the user's communities array holds just community
        // 1 afterwards.
        assertEquals("[1]", ada()["communities"].toString())
    }

    // Job 187
    @Test
    fun unsubscribeLinkUnsubscribesFromEmail() {
        // Opens main with the extra home_navigation set to 9; the unsubscribe text and the flag on
        // the stored user show that the unsubscription ran.
        val main = openMain(server, Intent().putExtra("home_navigation", 9))
        assertShown(main, main.getString(R.string.unsubscribe_from_email))
        assertTrue(ada()["email_unsubscribed"].asBoolean)
    }
}
