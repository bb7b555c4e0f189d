package com.dorralia.raftr.campus

import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.stubs.backend.Store
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The backend's store row of [table] that [match] picks. */
private fun row(server: TestBackend, table: String, match: (JsonObject) -> Boolean): JsonObject {
    // rows is private in Store, so it is looked up by reflection and made accessible before it is
    // invoked on the running backend's store.
    val rows = Store::class.java.getDeclaredMethod("rows", String::class.java).apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    return (rows.invoke(server.backend.store(), table) as List<JsonObject>).first(match)
}

/** The bursar records a new balance for Ada in the backend's store. */
internal fun setBalance(server: TestBackend, balance: Double) =
    row(server, "campus_widgets") { it.getAsJsonObject("widget").has("outstanding_balance") }.getAsJsonObject("widget").addProperty("outstanding_balance", balance)

/** The campus app in Ada's profile (Northfield has it on; her student id is NF-1001). */
@RunWith(RobolectricTestRunner::class)
class CampusTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /** Profile tab, then its "Academic profile" page, once its widgets have loaded. */
    private fun openAcademicProfile(): MainActivity {
        val main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, main.getString(R.string.academic_profile))
        tap(main, main.getString(R.string.academic_profile))
        assertShown(main, "Intro to Robotics")
        return main
    }

    /** Taps the "more" button inside the view [within] (a widget or a screen). */
    private fun more(main: MainActivity, within: Int) {
        main.findViewById<View>(within).findViewById<View>(R.id.more_button).performClick()
        // Idles the main looper so the work the click scheduled, such as showing the widget's
        // options, runs before the next tap.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // nextStartedActivity removes the intent from the shadow's queue, so successive calls return
    // the started activities in order. The non-null return type fails at once if nothing was
    // started.
    private fun startedIntent(main: MainActivity): Intent = shadowOf(main).nextStartedActivity

    // Job 189
    @Test
    fun academicProfileShowsCoursesAdvisorSisAndFinancialWidgets() {
        val main = openAcademicProfile()
        // "$1250.50" is the store's balance of 1250.5 shown with two decimals.
        for (shown in listOf("Chess Strategy", "Irene Voss", "Course planning", "3.46", "Robotics Engineering", "Enrolled", "$1250.50")) {
            assertShown(main, shown)
        }
        // With an advisor listed, the prompt to find one must not appear anywhere.
        assertFalse(allTexts(main).toString(), "Find an advisor" in allTexts(main))
    }

    // Job 190
    @Test
    fun courseDetailShowsGradesAssignmentsAndAnnouncements() {
        val main = openAcademicProfile()
        tap(main, "Intro to Robotics")
        for (shown in listOf("ROB 201", "Dr. Ines Vale", "Lab moved to Hall B", "Line follower", "9/10")) assertShown(main, shown)
        tap(main, "Line follower")
        assertShown(main, "Build a robot that follows a taped line.")
        // The points line is built from the app's own points string with "40", so a changed
        // wording still matches.
        assertShown(main, main.getString(R.string.points, "40"))
    }

    // Job 191
    @Test
    fun courseOverviewFromTheSisDetail() {
        val main = openAcademicProfile()
        // Tapping the GPA value opens the SIS detail, and a course there opens its overview.
        tap(main, "3.46")
        tap(main, "Chess Strategy")
        for (shown in listOf("CHS 110", "Prof. Oren Malik", "Library 3", "Fri", "Openings, middlegames and endgames.")) assertShown(main, shown)
    }

    // Job 192
    @Test
    fun sisDetailShowsGpaDegreeAndCourses() {
        val main = openAcademicProfile()
        tap(main, "3.46")
        for (shown in listOf("B.Sc. Robotics Engineering", "45%", "53%", "Mathematics", "Intro to Robotics", "Chess Strategy")) assertShown(main, shown)
    }

    // Job 193
    @Test
    fun financialDetailShowsTheBalanceAndPaysAnUpcomingPayment() {
        val main = openAcademicProfile()
        tap(main, "$1250.50")
        for (shown in listOf("Spring tuition, part 1", "Fall tuition", "Housing deposit")) assertShown(main, shown)
        // Tapping this payment starts a view intent for its pay link, number 2. The widget's
        // open-in option leads to number 1, as another test checks.
        tap(main, "Lab fee")
        val pay = startedIntent(main)
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("https://bursar.northfield.example/pay/2", pay.data.toString())
    }

    // Job 194
    @Test
    fun advisorDetailContactsBooksAndExportsAnAppointment() {
        val main = openAcademicProfile()
        tap(main, "Irene Voss")
        assertShown(main, "irene.voss@northfield.example")
        // Irene has only a work phone: its row shows it and a tap dials it.
        tap(main, "+15550100201")
        val dial = startedIntent(main)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550100201", dial.dataString)
        // Each startedIntent call takes the next queued intent, so the checks follow the order of
        // the taps.
        tap(main, main.getString(R.string.label_book_appointment))
        assertEquals("https://advise.northfield.example/book/501", startedIntent(main).data.toString())
        tap(main, "Course planning")
        tap(main, main.getString(R.string.label_export_appointment))
        val calendar = startedIntent(main)
        assertEquals(Intent.ACTION_INSERT, calendar.action)
        assertEquals("Course planning", calendar.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Advising Office 12", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION))
        tap(main, "irene.voss@northfield.example")
        // The copy option puts the address on the system clipboard as the first item of the
        // primary clip.
        tap(main, main.getString(R.string.label_copy_email))
        val clipboard = main.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("irene.voss@northfield.example", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(main, "irene.voss@northfield.example")
        tap(main, main.getString(R.string.open_in, main.getString(R.string.email_app)))
        assertEquals("mailto:irene.voss@northfield.example", startedIntent(main).dataString)
    }

    // Job 195
    @Test
    fun widgetOptionsRefreshOpenInTheSystemAndContactSupport() {
        val main = openAcademicProfile()
        // The store changes before the refresh option is used, so "$450.50" can only come from a
        // new fetch. That is 450.5 shown with two decimals.
        setBalance(server, 450.5)
        more(main, R.id.tuition)
        tap(main, main.getString(R.string.label_refresh))
        assertShown(main, "$450.50")
        more(main, R.id.tuition)
        tap(main, main.getString(R.string.open_in, "Northfield Bursar"))
        // The widget's open-in option leads to pay link number 1, unlike the payment row tapped in
        // the financial detail.
        assertEquals("https://bursar.northfield.example/pay/1", startedIntent(main).data.toString())
        more(main, R.id.sis)
        tap(main, main.getString(R.string.label_contact_support))
        // Only the host is checked, so the path and query of the support link may vary.
        assertEquals("help.campus-portal.example", startedIntent(main).data!!.host)
    }
}
