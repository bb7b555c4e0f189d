/*
 * Tests the rules behind the campus widgets at two levels. The first level is direct calls through
 * CampusAppClient's API, made while logged in as different users. The second is the
 * CampusAppRepository cache after the app has started. The first test switches user by calling
 * storeSession again within one test, so each call answers for whichever login came last. The last
 * test drives the profile screen of a user without a student id. The @After closeMain shuts the
 * main screen that openMain opened.
 */
package com.dorralia.raftr.campus

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.campusapp.CampusAppClient
import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the campus widgets rest on: whose systems and records a caller sees, and the widgets' cache. */
@RunWith(RobolectricTestRunner::class)
class CampusRulesTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /**
     * Built anew on each access, so every call uses a client made after the latest storeSession.
     */
    private val api get() = CampusAppClient().getApi()

    @Test
    fun systemsAndRecordsAnswerOnlyTheCallersCommunityAndStudentId() = runBlocking {
        server.storeSession("dev@lakeside.example", "dev-pass-4")
        assertEquals(listOf("Lakeside Learn"), api.fetchConnections().body()!!.result.map { it.name })
        // A system of the other community answers 404 rather than an empty body.
        assertEquals(404, api.fetchSisWidget("nf-records").code())

        server.storeSession("ada@northfield.example", "ada-pass-1")
        // The count field is checked, not the names, so any four connections pass.
        assertEquals(4, api.fetchConnections().body()!!.count)
        assertEquals(listOf("Intro to Robotics", "Chess Strategy"), api.fetchCourses("nf-learn").body()!!.courses.map { it.name })
        assertEquals(404, api.fetchCourses("nf-records").code())

        // Cleo has no student id: no courses, no widgets.
        server.storeSession("cleo@northfield.example", "cleo-pass-3")
        // A user without a student id gets 200 with an empty course list for the learning system.
        // The financial widget below answers 404 instead.
        assertEquals(emptyList<Any>(), api.fetchCourses("nf-learn").body()!!.courses)
        assertEquals(404, api.fetchFinWidget("nf-bursar").code())
    }

    @Test
    fun aWidgetIsServedFromTheCacheUntilARefreshForcesAFetch() = runBlocking {
        // The app's start sets the refresh rate (Remote Config's defaults).
        openMain(server)
        val repository = GlobalContext.get().get<CampusAppRepository>()
        // The delta of 0.0 makes each balance check exact. This first call with false fills the
        // cache.
        assertEquals(1250.5, repository.fetchFinWidgetWithCache(false, "nf-bursar").first().outstandingBalance, 0.0)
        // The store now holds 0.0, yet the next call with false still returns the cached 1250.5.
        // Only the call with true forces a fetch and sees 0.0.
        setBalance(server, 0.0)
        assertEquals(1250.5, repository.fetchFinWidgetWithCache(false, "nf-bursar").first().outstandingBalance, 0.0)
        assertEquals(0.0, repository.fetchFinWidgetWithCache(true, "nf-bursar").first().outstandingBalance, 0.0)
    }

    @Test
    fun withoutAStudentIdTheWidgetsShowTheirEmptyFormsAndNoAdvisor() {
        server.storeSession("cleo@northfield.example", "cleo-pass-3")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Starts MainActivity from the intent the splash queued during setup, without the waiting
        // that follow does.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, main.getString(R.string.academic_profile))
        tap(main, main.getString(R.string.academic_profile))
        // Each of the three widgets shows its own empty label when the user has no student id.
        for (empty in listOf(R.string.label_no_courses, R.string.label_no_student_information, R.string.label_no_tuition)) {
            assertShown(main, main.getString(empty))
        }
        assertFalse(main.getString(R.string.label_advisors) in allTexts(main))
        main.finish()
    }
}
