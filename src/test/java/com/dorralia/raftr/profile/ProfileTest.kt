/*
 * Drives the profile screens under Robolectric. It covers the signed-in user's own Profile tab,
 * another user's profile opened from the followers list, and the edit, follow, block, badge,
 * activity, media and tour flows. Tests open a screen through the helpers at the top and act
 * through tap, click and type. They then poll the backend's stored users, rafts, reports, badges
 * and nudges rows with waitUntil. The local click, type and shown search the showing dialogs
 * newest first and the activity window last, so a matching view in an open dialog wins over one
 * beneath it.
 */
package com.dorralia.raftr.profile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.SelfSetMatrix
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.activities.BookmarksActivity
import com.dorralia.raftr.activities.ReportActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.uploadTheCrop
import com.dorralia.raftr.onboarding.profile.OnboardingProfileActivity
import android.content.Intent
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.texts
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.main.ui.MainActivity
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber

/** The own profile and other users' profiles, reached from the Profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @get:Rule
    val server = TestBackend()

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun close() = closeMain()

    private fun openMyProfile(): MainActivity {
        // Uses the feeds kit's openMain, which takes only the rule; the name check confirms the
        // Profile tab is showing before returning.
        val main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, "Ada Sample")
        return main
    }

    /** The Profile tab of another user's stored session, from the app's start. */
    private fun openProfileOf(email: String, password: String, name: String): MainActivity {
        // The session is stored before the splash is built, so the splash finds it and moves on to
        // the main screen.
        server.storeSession(email, password)
        // The splash intent has no extras, so no post opens first.
        val main = follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), MainActivity::class.java)
        main.binding.bottomNavigationView.selectedItemId = R.id.myProfileFragment
        assertShown(main, name)
        return main
    }

    /** Mara's profile, opened from the own profile's followers. */
    private fun openMara(): MainActivity {
        val main = openMyProfile()
        // The follower's name is awaited before the tap so the list has loaded; the bio text then
        // confirms the other profile is open.
        assertShown(main, "Mara Quill")
        tap(main, "Mara Quill")
        assertShown(main, "Marine biology, third year.")
        return main
    }

    // Job 138
    @Test
    fun viewMyProfile() {
        // Cleo has a bio, but no social links and no photo of her own.
        val main = openProfileOf("cleo@northfield.example", "cleo-pass-3", "Cleo Demo")
        assertShown(main, "Ben Example")
        assertShown(main, "First Post")
        tap(main, "2 of 4 steps completed")
        assertShown(main, "Still to add: a profile picture, a social link.")
    }

    // Job 139
    @Test
    fun viewAnotherUsersProfile() {
        // Collects every Timber message logged while the profile opens.
        val tracked = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { tracked += message }
        })
        // uprootAll in finally removes the tree even when opening fails, so later tests do not log
        // into this list.
        val main = try { openMara() } finally { Timber.uprootAll() }
        assertShown(main, "+1 555-016-0001")
        assertShown(main, "Reef Watchers")
        // The view is tracked under the profile's page name.
        assertTrue(tracked.toString(), tracked.any { "Profile Viewed" in it && "pageName=Profile Other 16001," in it })
    }

    // Job 140
    @Test
    fun followAndUnfollowAUser() {
        val main = openMara()
        tap(main, "Follow")
        // The wait needs both the stored follow and the new button text, so the second tap can
        // find Following.
        assertTrue(waitUntil { 16001 in following(1) && "Following" in allTexts(main) })
        tap(main, "Following")
        assertTrue(waitUntil { 16001 !in following(1) })
    }

    // Job 141
    @Test
    fun followersAndFollowingList() {
        val main = openMyProfile()
        // This is the local click, which looks in showing dialogs before the window.
        click(main, R.id.followers_container)
        assertShown(main, "Teo Marsh")
        tap(main, "Following")
        assertShown(main, "Ben Example")
    }

    // Job 142
    @Test
    fun blockReportAndMuteAUser() {
        val main = openMara()
        click(main, R.id.options_button)
        tap(main, "Mute Mara")
        tap(main, "For 1 hour")
        // has is checked before ints, because ints on a missing key throws instead of letting the
        // wait go on.
        assertTrue(waitUntil { user(1).has("muted_dms") && 16001 in ints(user(1), "muted_dms") })
        click(main, R.id.options_button)
        tap(main, "Report this person")
        // The report screen is built from the intent the profile started, because Robolectric does
        // not launch started activities itself.
        val report = Robolectric.buildActivity(ReportActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        tap(report, "Spam")
        tap(report, "Send")
        // The report is matched by content_id, stored as a string, against the reported user's pk.
        assertTrue(waitUntil { server.backend.store().all("reports").any { it.asJsonObject["content_id"].asString == "16001" } })
        click(main, R.id.options_button)
        // Two taps on the same text: the first hits the menu entry, the second the confirming
        // dialog's button.
        tap(main, "Block")
        tap(main, "Block")
        assertTrue(waitUntil { 16001 in ints(user(1), "blocked") })
        assertShown(main, "Blocked user profile")
    }

    // Job 143
    @Test
    fun openAUsersSocialLink() {
        val main = openMara()
        click(main, R.id.instagram_button)
        // The intent's data is the full profile address for the stored handle.
        assertEquals("https://www.instagram.com/hana.reef", shadowOf(main).nextStartedActivity.dataString)
    }

    // Job 144
    @Test
    fun joinARaftFromAProfile() {
        val main = openMara()
        tap(main, "Public")
        // Tapping Public joins raft 16001, whose members object then gains key 1, the signed-in
        // user.
        assertTrue(waitUntil { server.backend.store().all("rafts").map { it.asJsonObject }.first { it["pk"].asInt == 16001 }["members"].asJsonObject.has("1") })
    }

    // Job 145
    @Test
    fun editProfileOverview() {
        val main = openProfileOf("cleo@northfield.example", "cleo-pass-3", "Cleo Demo")
        tap(main, "Edit")
        // The class year shows once the edit screen has loaded this user's data.
        assertShown(main, "Class of 2025")
        // Her picture is the default one: nothing to remove.
        click(main, R.id.take_selfie)
        assertShown(main, "Take a selfie")
        assertTrue(allTexts(main).toString(), "Remove photo" !in allTexts(main))
    }

    // Job 146
    @Test
    fun editAProfileField() {
        val main = openMyProfile()
        tap(main, "Edit")
        // The bio opens by tapping its current text, and its input shares an id with the
        // social-link input used below.
        tap(main, "Second-year student. Chess and robots.")
        type(main, R.id.social_media_input, "Third-year student. Robots.")
        tap(main, "Save")
        assertTrue(waitUntil { user(1)["bio"].asString == "Third-year student. Robots." })
        assertShown(main, "Third-year student. Robots.")
    }

    // Job 147
    @Test
    fun editSocialLinks() {
        val main = openMyProfile()
        tap(main, "Edit")
        click(main, R.id.instagram_button)
        type(main, R.id.social_media_input, "ada.chess")
        tap(main, "Save")
        // The handle is stored under social_media.instagram exactly as typed.
        assertTrue(waitUntil { user(1).getAsJsonObject("social_media")["instagram"].asString == "ada.chess" })
    }

    // Job 148
    @Test
    fun editCareer() {
        val main = openMyProfile()
        tap(main, "Edit")
        // The class year is awaited so the edit screen has its data before the career row is
        // tapped.
        assertShown(main, "Class of 2027")
        tap(main, "Add your career info")
        type(main, R.id.career_title_input, "Robot Tutor")
        click(main, R.id.employer_clickable_area)
        // The employer is chosen by name from a list, and the store then holds company as an
        // object with pk 16003.
        tap(main, "Northfield Robotics")
        click(main, R.id.save_button)
        // The safe calls let the wait keep polling while job_title or company is still missing.
        assertTrue(waitUntil { user(1)["job_title"]?.asString == "Robot Tutor" && user(1)["company"]?.asJsonObject?.get("pk")?.asInt == 16003 })
    }

    // Job 149
    @Test
    fun addAPhoneNumber() {
        val main = openMyProfile()
        tap(main, "Edit")
        assertShown(main, "Class of 2027")
        tap(main, "Add number")
        type(main, R.id.phone_number, "5550101234")
        // The type picker is an AlertDialog list; its third row, position 2, must give the type
        // checked below.
        click(main, R.id.clickable_phone_type)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.let { it.performItemClick(it.getChildAt(2), 2, 2) }
        tap(main, "Save")
        assertTrue(waitUntil { user(1).getAsJsonArray("phones").any { it.asJsonObject["type"].asString == "work" } })
    }

    // Job 150
    @Test
    @Config(shadows = [SelfSetMatrix::class])
    fun removeThePhotoAndTakeASelfie() {
        val main = openMyProfile()
        tap(main, "Edit")
        click(main, R.id.take_selfie)
        tap(main, "Remove photo")
        // Removing the photo deletes the profile_image key from the stored user.
        assertTrue(waitUntil { !user(1).has("profile_image") })
        // With these permissions granted, Take a selfie starts the camera without asking first.
        shadowOf(main.application).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        click(main, R.id.take_selfie)
        tap(main, "Take a selfie")
        // The camera is started for a result, and the test plays the camera's part.
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera writes the selfie where the app asked, then the crop screen's Upload hands it back.
        val output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
        // A blank 64 by 64 JPEG is written to the output uri the app supplied, as a camera would.
        main.contentResolver.openOutputStream(output)!!.use { android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data, because the picture is already at the output uri.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        letTimePass(1)
        val crop = shadowOf(main).nextStartedActivityForResult
        // The crop activity is built from the intent the profile started, and its upload result is
        // handed back below.
        val cropper = Robolectric.buildActivity(CropPhotoActivity::class.java, crop.intent).setup().get()
        uploadTheCrop(cropper)
        // The crop's own result code and intent are forwarded, after which the upload adds
        // profile_image.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        assertTrue(waitUntil { user(1).has("profile_image") })
    }

    // Job 151
    @Test
    fun dialAPhoneNumberOnAProfile() {
        val main = openMara()
        tap(main, "+1 555-016-0001")
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_DIAL, dial.action)
        // Only digits are compared, so the formatting of the dial data does not matter.
        assertTrue(dial.dataString, "5550160001" in dial.dataString!!.filter { it.isDigit() })
    }

    // Job 152
    @Test
    fun badgesEarnedAvailableHideAndShare() {
        val main = openMyProfile()
        assertShown(main, "Event Goer")
        tap(main, "See all")
        assertShown(main, "First Post")
        click(main, R.id.profile_visibility_switch)
        // The switch hides badge pk 1; hidden_by may be absent, which is why the chain ends in ==
        // true.
        assertTrue(waitUntil { server.backend.store().all("badges").map { it.asJsonObject }.first { it["pk"].asInt == 1 }.getAsJsonArray("hidden_by")?.any { it.asInt == 1 } == true })
        tap(main, "Available")
        assertShown(main, "Conversation Starter")
    }

    // Job 153
    @Test
    fun profileActivityFeedWithFilter() {
        val main = openMyProfile()
        // Northfield's campus app adds a second page: back on the first, read without scrolling the pager.
        tap(main, main.getString(R.string.community_profile))
        // texts reads only the window's decor view, and the wait needs an entry that starts with
        // the shown name and a space.
        assertTrue(waitUntil { texts(main.window.decorView).any { it.startsWith("Ada Sample ") } })
        click(main, R.id.see_all_activity)
        click(main, R.id.filter_button)
        tap(main, "Interactions")
        // Interactions keeps commented entries and drops posted ones.
        assertShown(main, "Ada Sample commented on")
        assertTrue(allTexts(main).none { "Ada Sample posted" in it })
        click(main, R.id.filter_button)
        tap(main, "Posts")
        // After switching to Posts the list reloads, so the wait lasts until no commented entry
        // remains.
        assertTrue(waitUntil { allTexts(main).none { "commented on" in it } })
        assertShown(main, "Ada Sample posted")
    }

    // Job 154
    @Test
    fun dmFilesAndBookmarksFromAProfile() {
        val main = openMara()
        tap(main, "Bookmarks")
        val bookmarks = shadowOf(main).nextStartedActivity
        assertEquals(BookmarksActivity::class.java.name, bookmarks.component?.className)
        // The profile's pk is passed as a string room_pk.
        assertEquals("16001", bookmarks.getStringExtra("room_pk"))
        // The controller is kept so the built activity can be paused, stopped and destroyed before
        // the test returns to the profile.
        val list = Robolectric.buildActivity(BookmarksActivity::class.java, bookmarks).setup()
        assertShown(list.get(), "Here are the reef notes.")
        assertTrue(allTexts(list.get()).none { "Low tide" in it })
        list.pause().stop().destroy()

        tap(main, "Media")
        val grid = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.images_grid)
        // findViewHolderForAdapterPosition is null until layout has bound the row, so the wait
        // needs both the count and the holder.
        assertTrue(waitUntil { grid.adapter?.itemCount == 1 && grid.findViewHolderForAdapterPosition(0) != null })
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The image opens through an intent whose images_list holds its URL.
        assertEquals(listOf("https://cdn.example/dm/north-reef.png"), shadowOf(main).nextStartedActivity.getStringArrayListExtra("images_list"))
        click(main, R.id.back_button)
        tap(main, "Files")
        assertShown(main, "reef-notes.pdf")
    }

    // Job 155
    @Test
    fun profileTourFromItsNudge() {
        val main = openProfileOf("mara@northfield.example", "mara-pass-1", "Mara Quill")
        // Opening the own profile with an unread nudge starts the onboarding activity and marks
        // nudge 16001 read in the store.
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == OnboardingProfileActivity::class.java.name })
        assertTrue(waitUntil { server.backend.store().all("nudges").map { it.asJsonObject }.first { it["pk"].asInt == 16001 }["read"].asBoolean })
        // Handing back RESULT_OK from that activity makes the profile show the tour's next step.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent())
        assertShown(main, main.getString(R.string.profile_tour_step_2_title))
        tap(main, main.getString(R.string.continue_label))
        assertShown(main, main.getString(R.string.profile_tour_step_3_description))
        // Northfield has its campus app on: step 4 shows the Academic profile.
        tap(main, main.getString(R.string.continue_label))
        assertShown(main, main.getString(R.string.profile_tour_step_4_description))
    }

    /**
     * Reads the current stored row on each call, so polls see updates; first throws when the pk is
     * absent.
     */
    private fun user(pk: Int): JsonObject = server.backend.store().all("users").map { it.asJsonObject }.first { it["pk"].asInt == pk }

    /**
     * getAsJsonArray returns null for a missing key, and map then throws.
     */
    private fun ints(row: JsonObject, key: String) = row.getAsJsonArray(key).map { it.asInt }

    private fun following(pk: Int) = ints(user(pk), "following")

    /** Taps the shown view with [id] (in an open dialog first), as a user would. */
    private fun click(main: Activity, id: Int) {
        shown(main, id).performClick()
        // Posted work runs first, then letTimePass advances time for delayed work.
        ShadowLooper.idleMainLooper()
        letTimePass(1)
    }

    /**
     * Typing is a setText on the shown EditText, with no key events.
     */
    private fun type(main: Activity, id: Int, text: String) = (shown(main, id) as EditText).setText(text)

    private fun shown(main: Activity, id: Int): View {
        // Showing dialogs are searched newest first, then the activity window.
        val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { it.window?.decorView } + main.window.decorView
        return roots.firstNotNullOfOrNull { find(it, id) } ?: error("no view $id shown: ${allTexts(main)}")
    }

    private fun find(view: View, id: Int): View? = when {
        // A view that is not shown ends the search of its whole branch.
        !view.isShown -> null
        view.id == id -> view
        // Children are searched depth first in index order, and the first match wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), id) }
        else -> null
    }
}
