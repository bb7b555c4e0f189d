/*
 * Offers the cached user three ways on. onReLogin opens GetStartedActivity with the user's email
 * and community. logIn sends credentials to the model, and onLoggedIn then opens home.
 * onClearCachedUser runs the change-user callback and starts over. The model's ownProfile feeds
 * both the greeting and the re-login extras. The wait overlay opened by logIn is closed by the
 * success or the failure handler.
 */
package com.dorralia.raftr.mvp.presenter

import android.content.Intent
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.welcomeback.ClearCachedUserEvent
import com.dorralia.raftr.events.welcomeback.ReLoginEvent
import com.dorralia.raftr.getStarted.GetStartedActivity
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.WelcomeBackModel
import com.dorralia.raftr.mvp.view.WelcomeBackView
import com.dorralia.raftr.utils.ViewUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.otto.Subscribe
import timber.log.Timber

/**
 * Welcome back for the cached user: continue opens the login with the user's email filled in,
 * biometrics log in with the credentials they unlock, change account forgets the user and starts
 * over.
 */
class WelcomeBackPresenter(
    private val model: WelcomeBackModel,
    private val view: WelcomeBackView,
    private val callbackChangeUser: () -> Unit,
    private val callbackLoggedIn: (Profile) -> Unit,
    private val callbackFcmTokenUpdated: (String) -> Unit
) : BasePresenter(model, view) {

    fun initialize() {
        // Without a cached profile the view gets no user info.
        model.ownProfile?.let { view.setUserInfo(it) }
    }

    fun logIn(email: String, password: String) {
        showWaitOverlay()
        model.logIn(email, password)
    }

    @Subscribe
    fun onReLogin(event: ReLoginEvent) {
        val intent = Intent(view.activity, GetStartedActivity::class.java)
        // Null when no profile is cached; these are the same keys VerifyCommunityPresenter reads.
        intent.putExtra("emailSelected", model.ownProfile?.email)
        intent.putExtra("community", model.ownProfile?.activeCommunity as java.io.Serializable?)
        // Not finished, so back returns to this screen.
        view.activity.startActivity(intent)
    }

    @Subscribe
    fun onClearCachedUser(event: ClearCachedUserEvent) {
        // The callback runs before GetStartedActivity opens.
        callbackChangeUser()
        view.activity.startActivity(Intent(view.activity, GetStartedActivity::class.java))
        view.activity.finish()
    }

    /** Push registration is attempted, but home opens whatever its outcome. */
    @Subscribe
    fun onLoggedIn(event: WelcomeBackModel.LoggedInEvent) {
        // The profile is handed over before the token request and the navigation.
        callbackLoggedIn(event.profile)
        try {
            // The token arrives asynchronously, possibly after this activity has finished; only
            // exceptions thrown while starting the request reach the catch.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                model.updateFcmToken(token, view.activity.packageName, callbackFcmTokenUpdated)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        closeWaitOverlay()
        val intent = Intent(view.activity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        view.activity.startActivity(intent)
        view.activity.finish()
    }

    @Subscribe
    fun onLogInFailed(event: WelcomeBackModel.LogInFailedEvent) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.invalid_credentials))
    }
}
