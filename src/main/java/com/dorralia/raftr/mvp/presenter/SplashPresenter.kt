package com.dorralia.raftr.mvp.presenter

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.SplashModel
import com.dorralia.raftr.mvp.view.SplashView

/**
 * Routes the launch: with a stored session to MainActivity, with only the last user's profile
 * kept (logged out) to WelcomeBackActivity, else to GetStartedActivity.
 * onDeeplinkOpened is the splash's hook for tracking a deep link that opened the app.
 */
class SplashPresenter(
    private val model: SplashModel,
    private val view: SplashView,
    private val onDeeplinkOpened: (Raft?, Post?, Room?) -> Unit
) : BasePresenter(model, view) {

    override fun getScreenNameForAnalytics(): String = "Splash"

    fun initialize() {
        when {
            model.hasStoredSession() -> {
                view.link?.let { onDeeplinkOpened(null, null, null) }
                view.openMain()
            }
            model.ownProfile != null -> view.openWelcomeBack()
            else -> view.openGetStarted()
        }
    }
}
