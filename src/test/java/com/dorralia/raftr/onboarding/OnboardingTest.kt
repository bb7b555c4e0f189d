/*
 * Walks a new member through onboarding under Robolectric: login from the splash screen, the
 * intro, suggested people to follow, and the profile step with a gallery photo, a crop upload and
 * a bio, ending on Home. intro and followUsers build the path step by step with follow, which
 * returns the next started activity, so each test begins where the earlier steps leave the app.
 * Results are checked against the backend's store through omar, which reads the new member's user
 * row, and views flattens a view tree so a list row can be found by its name.
 */
package com.dorralia.raftr.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.SelfSetMatrix
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.uploadTheCrop
import com.dorralia.raftr.getStarted.GetStartedActivity
import com.dorralia.raftr.getStarted.returnResult
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.onboarding.editprofile.OnboardingEditProfileActivity
import com.dorralia.raftr.onboarding.finish.OnboardingFinishActivity
import com.dorralia.raftr.onboarding.followusers.OnboardingFollowUsersActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @get:Rule
    val server = TestBackend()

    // Job 14
    @Test
    fun aNewMembersLoginOpensTheOnboarding() {
        val intro = intro()
        // The visible texts are the failure message, so a missing Welcome shows what was on
        // screen.
        assertTrue(visibleTexts(intro).toString(), "Welcome" in visibleTexts(intro))

        intro.findViewById<View>(R.id.start_button).performClick()
        follow(intro, OnboardingFollowUsersActivity::class.java)
    }

    // Job 15
    @Test
    fun followSuggestedPeople() {
        val people = followUsers()
        // Suggestions load asynchronously, so the first name is awaited before any check.
        waitFor { "Pia Caller" in visibleTexts(people) }
        assertTrue(visibleTexts(people).toString(), "Quinn Oboe" in visibleTexts(people))
        // Not the user, nor someone who blocked them, nor someone of another community.
        assertFalse(visibleTexts(people).any { it in listOf("Omar Firstday", "Rae Hidden", "Ada Sample") })

        // Searches the list's flattened tree for the first view whose user_name reads that name;
        // views without a user_name give null and fail the == true test.
        val pia = views(people.findViewById(R.id.users_list)).first { it.findViewById<View>(R.id.user_name)?.let { name -> (name as android.widget.TextView).text == "Pia Caller" } == true }
        pia.findViewById<View>(R.id.member_follow_button).performClick()
        // The follow is confirmed in the store: the user's following array gains pk 9002.
        waitFor { omar().getAsJsonArray("following").any { it.asInt == 9002 } }
        // Next enables only after the follow has landed.
        waitFor { people.findViewById<View>(R.id.next_button).isEnabled }

        people.findViewById<View>(R.id.next_button).performClick()
        follow(people, OnboardingEditProfileActivity::class.java)
    }

    // Job 16
    @Test
    @Config(shadows = [SelfSetMatrix::class])
    fun setUpTheProfileWithAPhotoAndABio() {
        val people = followUsers()
        // Skipping the follow step goes straight to the profile step.
        people.findViewById<View>(R.id.skip_button).performClick()
        val profile = follow(people, OnboardingEditProfileActivity::class.java)

        // Grants both media read permissions on the application before the gallery option is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        profile.findViewById<View>(R.id.take_selfie).performClick()
        waitFor { profile.supportFragmentManager.fragments.any { it is DialogFragment } }
        val sheet = profile.supportFragmentManager.fragments.first { it is DialogFragment }
        sheet.requireView().findViewById<View>(R.id.gallery_container).performClick()
        // nextStartedActivity is the picker intent the sheet launched; answering it with RESULT_OK
        // and a content uri acts as the gallery's pick.
        val gallery = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(pickedPhoto()))

        val crop = follow(profile, CropPhotoActivity::class.java)
        uploadTheCrop(crop)
        returnResult(profile, crop)
        // An images row owned by the new user's pk shows the upload reached the backend.
        waitFor { server.backend.store().all("images").any { it.asJsonObject["owner_id"] == omar()["pk"] } }
        // The app has the uploaded photo once it offers Next.
        waitFor { profile.findViewById<View>(R.id.next_button).isEnabled }

        profile.findViewById<EditText>(R.id.bio_input).setText("Chess and the school paper.")
        profile.findViewById<View>(R.id.next_button).performClick()
        val finish = follow(profile, OnboardingFinishActivity::class.java)
        // single also checks that exactly one image is stored for that user.
        val image = server.backend.store().all("images").map { it.asJsonObject }.single { it["owner_id"] == omar()["pk"] }
        // The profile_image pk must equal the uploaded image's pk.
        assertEquals(image.get("pk"), omar().getAsJsonObject("profile_image").get("pk"))
        assertEquals("Chess and the school paper.", omar().get("bio").asString)

        finish.findViewById<View>(R.id.done_button).performClick()
        follow(finish, MainActivity::class.java)
        // Finishing onboarding marks nudge 9001 as read.
        assertTrue(server.backend.store().all("nudges").map { it.asJsonObject }.single { it.get("pk").asInt == 9001 }.get("read").asBoolean)

        // The step again, now with that photo: removing it removes the stored photo.
        val again = Robolectric.buildActivity(OnboardingEditProfileActivity::class.java).setup().get()
        again.findViewById<View>(R.id.take_selfie).performClick()
        waitFor { again.supportFragmentManager.fragments.any { it is DialogFragment } }
        again.supportFragmentManager.fragments.first { it is DialogFragment }.requireView().findViewById<View>(R.id.remove_container).performClick()
        waitFor { !omar().has("profile_image") }
        assertFalse(omar().has("profile_image"))
    }

    /** Omar, new at Riverside, logs in; the server asks new members for onboarding. */
    private fun intro(): OnboardingIntroActivity {
        // Splash forwards to GetStarted; entering the login reveals the password section, which is
        // awaited before typing.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val getStarted = follow(splash, GetStartedActivity::class.java)
        getStarted.findViewById<EditText>(R.id.login_input).setText("omar@riverside.example")
        waitFor { getStarted.findViewById<View>(R.id.password_section).isShown }
        getStarted.findViewById<EditText>(R.id.password_input).setText("omar-pass-1")
        getStarted.findViewById<View>(R.id.log_in_link).performClick()
        return follow(getStarted, OnboardingIntroActivity::class.java)
    }

    private fun followUsers(): OnboardingFollowUsersActivity {
        val intro = intro()
        intro.findViewById<View>(R.id.start_button).performClick()
        return follow(intro, OnboardingFollowUsersActivity::class.java)
    }

    /** A square photo in the app's shared cache, as the gallery hands it over: a content uri. */
    private fun pickedPhoto(): android.net.Uri {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "gallery-photo.png")
        // Writes a blank 300 by 300 RGB PNG with the JVM's ImageIO into the app's cache directory.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file)
        // The authority must match a FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(app, "com.dorralia.raftr.fileprovider", file)
    }

    /**
     * single throws unless exactly one user row has pk 9001.
     */
    private fun omar(): JsonObject =
        server.backend.store().all("users").map { it.asJsonObject }.single { it.get("pk").asInt == 9001 }

    /**
     * Depth-first and parent first, with the root included, so first in the caller finds the
     * outermost match.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
