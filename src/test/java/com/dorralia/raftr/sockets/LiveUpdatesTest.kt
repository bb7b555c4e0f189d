/*
 * Checks that screens change as soon as the backend pushes an update after another device acts.
 * Each test opens a screen as one user and uses waitFor until the backend counts a listener on the
 * room the screen should join. It then makes the other device's request through request, signed
 * with a token from tokenOf, and waits for the new text to appear. views walks the view tree, and
 * textView and sheetTexts use it to find what the activity and its open dialogs show.
 */
package com.dorralia.raftr.sockets

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.activities.VerifyCommunityActivity
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app shows live from the backend's socket.io namespaces, as another user acts. */
@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {

    @get:Rule
    val server = TestBackend()

    // Job 13
    @Test
    fun verifyEmailMovesOnWhenTheEmailIsConfirmed() {
        val email = "hana@northfield.example"
        // What the sign-up keeps once the backend took it, and the extras it opens this screen with.
        GlobalContext.get().get<RaftrData>().apply { mail = email; password = "hana-pass-8" }
        // The community comes from the backend's login options for the email and is parsed with
        // the app's own Gson before it goes into the extras.
        val options = JSONObject(request("GET", "/api/user/login_options/?email=$email"))
        val intent = Intent(RuntimeEnvironment.getApplication(), VerifyCommunityActivity::class.java)
            .putExtra("emailSelected", email).putExtra("isFromDeeplink", false)
            .putExtra("community", Services.gson.fromJson(options.getString("community"), Community::class.java))
        // setup takes the activity through create, start and resume, so its socket can connect
        // before the wait below.
        val verify = Robolectric.buildActivity(VerifyCommunityActivity::class.java, intent).setup().get()
        // A confirmation is only seen live by a listener, so the test waits for one on the /users
        // namespace, keyed by the email, before confirming.
        waitFor { server.backend.listeners("/users", email) > 0 }

        // The user opens the link of the mail the backend sent.
        val mail = server.backend.store().all("outbox").map { it.asJsonObject }.first { it["to"].asString == email }
        // Opening the confirmation URL with the mailed code is what makes the backend push the
        // event to the screen.
        request("GET", "/api/user/confirm_email/${mail["code"].asString}/")
        // A wait rather than a direct check, since the screen only moves on once the pushed event
        // arrives.
        waitFor { shadowOf(verify).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(verify).peekNextStartedActivity()?.component?.className)
        // The signed-in profile kept in RaftrData now carries the new user's email.
        assertEquals(email, GlobalContext.get().get<RaftrData>().ownProfile.email)
        assertTrue(server.backend.store().all("users").map { it.asJsonObject }.first { it["email"].asString == email }["email_confirmed"].asBoolean)
    }

    // Job 39
    @Test
    fun openPostShowsACommentAnotherUserAdds() {
        val main = openEvent()
        // Both the existing comment and a listener on room post_8001 of /posts must be in place,
        // or the new comment could be pushed before anyone hears it.
        waitFor { "I will bring the Philidor drills." in visibleTexts(main) && server.backend.listeners("/posts", "post_8001") > 0 }

        request("POST", "/api/postreply/", """{"post_id": 8001, "text": "Lucena: build the bridge."}""", tokenOf("jun"))
        waitFor { "Lucena: build the bridge." in visibleTexts(main) }

        assertTrue(visibleTexts(main).toString(), "Lucena: build the bridge." in visibleTexts(main))
    }

    // Job 107
    @Test
    fun eventViewShowsACheckInMadeByAnAdmin() {
        val main = openEvent()
        waitFor { main.findViewById<View>(R.id.check_in_button)?.isShown == true }
        // The comments list is on the room already; the check-in sheet's socket joins it too.
        waitFor { server.backend.listeners("/private", "post_8001") > 0 }
        // The count before the click, so the wait below sees the check-in sheet's own socket join
        // and not the listener that was already there.
        val listening = server.backend.listeners("/private", "post_8001")
        main.findViewById<View>(R.id.check_in_button).performClick()
        waitFor { server.backend.listeners("/private", "post_8001") > listening }

        // The raft's leader checks Ivo in from their own device.
        request("POST", "/api/event/8001/check_in/", """{"check_in_method": "Admin", "users": [8002]}""", tokenOf("jun"))
        // The sheet's texts change only through the pushed update, so this waits for the leader's
        // check-in line.
        waitFor { sheetTexts(main).any { "Checked in by a leader" in it } }

        assertTrue(sheetTexts(main).toString(), sheetTexts(main).any { "You checked in to Endgame Study Hour" in it })
    }

    /** Ivo's stored session, through the splash to MainActivity, its Events tab and the event there. */
    private fun openEvent(): MainActivity {
        server.storeSession("ivo@northfield.example", "ivo-pass-8")
        // The splash decides where a stored session goes, and follow takes the MainActivity it
        // starts.
        val main = follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), MainActivity::class.java)
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        waitFor { "Endgame Study Hour" in visibleTexts(main) }
        // The title text itself may not be clickable, so the walk climbs its parents to the first
        // view with a click listener; first throws when none has one.
        generateSequence(textView(main, "Endgame Study Hour")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        waitFor { "Rook endings, drop in any time." in visibleTexts(main) }
        return main
    }

    /**
     * The first shown TextView with exactly this text; when there is none, the error lists the
     * visible texts.
     */
    private fun textView(activity: Activity, text: String): View =
        views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
            ?: error("no \"$text\" in ${visibleTexts(activity)}")

    /** The texts of the dialogs (bottom sheets) that [activity] shows. */
    private fun sheetTexts(activity: MainActivity): List<String> =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .flatMap { sheet -> sheet.view?.let(::views).orEmpty() }
            .filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The view followed by all its descendants, depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Logs in with the email and password built from the name, so only users whose password
     * follows the name-pass-8 pattern can be used here.
     */
    private fun tokenOf(name: String): String =
        JSONObject(request("POST", "/api/user/login/", """{"email": "$name@northfield.example", "password": "$name-pass-8"}""")).getString("token")

    /** A call to the stand-in backend as another user's device makes it; answers the body. */
    private fun request(method: String, path: String, json: String? = null, token: String? = null): String {
        // The body is set only when json is given; GET passes null, because OkHttp refuses a body
        // on GET and needs one on POST.
        val request = Request.Builder().url(server.backend.url() + path)
            .method(method, json?.toRequestBody("application/json".toMediaType()))
        if (token != null) request.header("Authorization", "Token $token")
        // use closes the response; any status outside 2xx fails with the method, path, code and
        // body in the message.
        OkHttpClient().newCall(request.build()).execute().use { response ->
            check(response.isSuccessful) { "$method $path: ${response.code} ${response.body?.string()}" }
            return response.body!!.string()
        }
    }
}
