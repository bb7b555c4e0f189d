/*
 * Reads its mode from the launching intent in initialize and fills the view with one of three
 * messages. In the email-confirmation mode it waits for setVerified, which logs in once and then
 * opens MainActivity. The verified flag is touched only on the main thread, so repeated server
 * reports start at most one login. A failed login clears the flag so the next report retries.
 */
package com.dorralia.raftr.mvp.presenter

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.VerifyCommunityActivity
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.VerifyCommunityModel
import com.dorralia.raftr.mvp.view.VerifyCommunityView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * Waits for the user to confirm their email (sign-up), or tells them a reset mail or a domain
 * request is on its way. The mode comes from the activity's extras.
 */
class VerifyCommunityPresenter(
    private val model: VerifyCommunityModel,
    private val view: VerifyCommunityView,
    private val callbackVerified: () -> Unit
) : BasePresenter(model, view) {

    private var verified = false

    fun initialize() {
        val intent = view.activity.intent
        val email = intent.getStringExtra("emailSelected")
        val community = intent.getSerializableExtra("community") as Community?
        val url = intent.getStringExtra("url") ?: community?.logo?.url
        when {
            // reset_request is checked first, so an intent with both flags set shows the reset
            // message.
            intent.getBooleanExtra("reset_request", false) -> view.setPasswordResetRequestMessages(url, email)
            intent.getBooleanExtra("domain_request", false) -> view.setDomainRequestMessages(url, email)
            else -> view.initializeView(community, email)
        }
    }

    /** Called from the socket's thread when the server reports the email validated. */
    fun setVerified() {
        // Posting to the main looper runs the flag check and the UI calls on the main thread,
        // whatever thread calls in.
        Handler(Looper.getMainLooper()).post {
            // A second report while a login is pending or done is ignored.
            if (verified) return@post
            verified = true
            showWaitOverlay()
            model.logInVerified()
        }
    }

    @Subscribe
    fun onVerifiedLogin(event: VerifyCommunityModel.VerifiedLoginEvent) {
        closeWaitOverlay()
        (view.activity as VerifyCommunityActivity).updateSharedPreferences(event.profile)
        // Runs after the profile is stored in preferences and before MainActivity opens.
        callbackVerified()
        val intent = Intent(view.activity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        view.activity.startActivity(intent)
        view.activity.finish()
    }

    @Subscribe
    fun onVerifiedLoginFailed(event: VerifyCommunityModel.VerifiedLoginFailedEvent) {
        // Clearing the flag lets the next setVerified try the login again.
        verified = false
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
