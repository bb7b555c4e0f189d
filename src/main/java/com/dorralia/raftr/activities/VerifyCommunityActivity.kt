/*
 * Waiting screen for community email verification that listens over a socket for the account being
 * validated. onCreate builds and initializes the presenter, then opens the "/users" socket,
 * registers the update listener and subscribes with the email passed in the intent. When an update
 * reports validated as true, the presenter is told to mark the account verified. onDestroy
 * unsubscribes and removes the listener. updateSharedPreferences stores the profile and sends
 * analytics.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.account.TrackAccount
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.VerifyCommunityModel
import com.dorralia.raftr.mvp.presenter.VerifyCommunityPresenter
import com.dorralia.raftr.mvp.view.VerifyCommunityView
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.getSocketClient
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject
import java.net.URISyntaxException

class VerifyCommunityActivity : BaseActivity() {

    private val sharedPreferences by inject<RaftrData>()
    private var presenter: VerifyCommunityPresenter? = null
    private var socket: Socket? = null
    private var email: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_community)

        presenter = VerifyCommunityPresenter(
            VerifyCommunityModel(),
            VerifyCommunityView(this, BusProvider.getInstance())
        ) { }
        presenter!!.initialize()
        isBackgroundAware = true

        // Only a URISyntaxException from building the client is caught; it is printed and the
        // screen runs without live updates.
        try {
            socket = getSocketClient("/users")
            if (socket != null) {
                socket!!.on("update", updateListener)
                email = intent.getStringExtra("emailSelected")
                // Subscription is keyed by the email; with no email extra the socket still
                // connects but no subscribe event is sent.
                if (!TextUtils.isEmpty(email)) socket!!.emit("subscribe", email)
                if (!socket!!.connected()) socket!!.connect()
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        trackPageViewed()
    }
    override fun getPageName(): String {
        return "Account Create"
    }

    public override fun getBasePresenter(): BasePresenter? {
        return presenter
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later getIntent calls see the new extras before the presenter
        // re-initializes.
        setIntent(intent)

        presenter!!.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors onCreate: unsubscribe only if an email was subscribed, then detach the listener.
        if (!TextUtils.isEmpty(email)) socket?.emit("unsubscribe", email)
        socket?.off("update", updateListener)
    }

    /*
     * Listener for verification while on this activity
     */
    private val updateListener = Emitter.Listener { args ->
        val json = args[0] as JSONObject
        // Only a JSONException from reading the payload is caught here.
        try {
            val upates = json.getJSONObject("updates")
            // setVerified runs only when "validated" is true. A missing or non-boolean key throws
            // and skips it.
            if (upates.getBoolean("validated")) presenter!!.setVerified()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Saving the profile comes first because the analytics event reads it back through the profile
     * getter.
     */
    fun updateSharedPreferences(profile: Profile) {
        sharedPreferences.setOwnProfile(profile)
        FirebaseAnalytics.getInstance(this).setUserProperty("user_id", profile.analyticsId)
        trackAccountCreatedVerified()
    }

    private fun trackAccountCreatedVerified() {
        Analytics.with(this).track(TrackAccount.onAccountCreatedVerified(profile))
    }

    private val profile: Profile
        get() = sharedPreferences.getOwnProfile()
}
