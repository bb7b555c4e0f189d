/*
 * Robolectric tests that start the app against a fresh TestBackend and check help and edge
 * behaviour: the help sheet's tour and contact page, the in-app web page and its dialer hand-off,
 * a short link that resolves to the splash screen and then a post, the update check, an event's
 * place on a map, the offline message and a read-only user's refused join. Each test opens its
 * screens through shared helpers. It then asserts on the text shown, on the intents started or on
 * the backend's stored data. Teardown closes the main screen and every other opened screen, and
 * the offline test changes a process-wide system property that it must set back.
 */
package com.dorralia.raftr.help

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.events.closeAll
import com.dorralia.raftr.events.openAs
import com.dorralia.raftr.events.openEvent
import com.dorralia.raftr.events.startNext
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.rafts.openRaft
import com.dorralia.raftr.rafts.raft
import com.dorralia.raftr.rafts.settle
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Help, web pages, the update check, a place on a map, failing calls and read-only users. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own backend with the
     * seeded data.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * Runs after every test, pass or fail: the main screen is closed first, then any screens the
     * event helpers opened.
     */
    @After
    fun close() {
        closeMain()
        closeAll()
    }

    // Job 196
    @Test
    fun supportCentreTakesTheProfileTourAndOpensContactUs() {
        val main = openMain(server)
        // Setting the selected item id goes through the bottom navigation's own selection, which
        // switches to the profile tab; the next assert waits for the profile name to confirm it
        // loaded.
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, "Ada Sample")
        // The help sheet is opened three times from the profile tab: first for the tour, then for
        // the contact entry, then to check that a rotation closes it.
        main.findViewById<View>(R.id.help_button).performClick()
        assertShown(main, main.getString(R.string.take_the_tour))
        tap(main, main.getString(R.string.take_the_tour))
        assertShown(main, main.getString(R.string.profile_tour_step_1_title))

        main.findViewById<View>(R.id.help_button).performClick()
        assertShown(main, main.getString(R.string.contact_us))
        tap(main, main.getString(R.string.contact_us))
        // The contact page does not open inline: the app starts WebViewActivity with the address
        // in the url extra, and the shadow records that as the next started intent.
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals("https://support.app.example/support/tickets/new", page.getStringExtra("url"))
        main.findViewById<View>(R.id.help_button).performClick()
        assertShown(main, main.getString(R.string.contact_us))
        assertTrue(rotateClosesTheSheet(main, main.getString(R.string.contact_us)))
    }

    // Job 197
    @Test
    fun inAppWebPageLoadsTheFaqsAndHandsPhoneLinksToTheDialer() {
        val main = openMain(server)
        // Waits for a seeded feed post first, so the help button is pressed only after the home
        // feed has loaded.
        assertShown(main, "Board 3 is free tonight.")
        main.findViewById<View>(R.id.help_button).performClick()
        assertShown(main, main.getString(R.string.faqs))
        tap(main, main.getString(R.string.faqs))
        val page = startNext(main, WebViewActivity::class.java)
        val web = page.findViewById<WebView>(R.id.webview)
        // ShadowWebView records the last URL passed to loadUrl, so this proves the FAQ address was
        // loaded, and the next line checks that JavaScript is on for it.
        assertEquals("https://support.app.example/support/solutions/articles/153000142133-member-faqs", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // Calling the client directly acts as if the page followed a tel: link; the page activity
        // must start a dial intent with the same number instead of loading it in the view.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tel:+15550100999")
        val dial = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550100999", dial.dataString)
    }

    // Job 198
    @Test
    fun aShortLinkOpensTheAppAtItsPost() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://go.shortlink.example/traps11"))
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Setting the package limits resolution to the app's own manifest, so this proves the
        // short-link host is routed to SplashActivity.
        assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(Intent(link).setPackage(app.packageName), 0)?.activityInfo?.name)
        // Opening the app with the link must end on the linked post, which is recognised by its
        // text.
        val main = openMain(server, link)
        assertShown(main, "Three traps every beginner falls into.")
    }

    // Job 199
    @Test
    fun theUpdateCheckAnswersNoUpdateAndTheAppStaysOpen() {
        val main = openMain(server)
        // Here, with no Play Store, the served library answers with an error: no update to start.
        val info = AppUpdateManagerFactory.create(main).appUpdateInfo
        // The task may finish with an error; the assertion below passes on an error or on any
        // answer other than UPDATE_AVAILABLE, and the app must not have finished itself.
        waitFor { info.isComplete }
        assertFalse(info.isSuccessful && info.result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
        assertFalse(main.isFinishing)
        assertShown(main, "Board 3 is free tonight.")
    }

    // Job 202
    @Test
    fun anEventsPlaceOpensOnAMap() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Teaching Day")
        // The place name on the event page can be tapped, and it must start LocationMapActivity
        // showing the same name.
        tap(main, "Hartley Library")
        val map = startNext(main, LocationMapActivity::class.java)
        assertTrue(visibleTexts(map).contains("Hartley Library"))
    }

    // Job 203
    @Test
    fun offlineTheAppAsksToCheckTheConnection() {
        val main = openMain(server)
        // After the first load used the test backend, this points the backend at a loopback port
        // where nothing is expected to answer, so the next load fails to connect.
        System.setProperty("raftr.backend", "http://127.0.0.1:1")
        // Switching to the posts tab triggers a load against the unreachable address.
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        assertShown(main, main.getString(R.string.please_check_your_connection))
        // Sets the property back to the test backend because system properties outlive this test
        // in the JVM; this line runs only if the assert above passed.
        System.setProperty("raftr.backend", server.backend.url())
    }

    // Job 204
    @Test
    fun aReadOnlyUserWhoTriesToJoinIsToldWhy() {
        // Film Society (10001) has no image of its own.
        val main = server.openRaft("gus@northfield.example", "gus-pass-6", 10001)
        // The join is refused for this read-only user: the app must say why, and the backend's
        // stored raft must not gain member key "6".
        main.tap("Join raft")
        settle()
        assertShown(main, main.getString(R.string.read_only_user_message))
        assertFalse(server.raft(10001)["members"].asJsonObject.has("6"))
    }
}
