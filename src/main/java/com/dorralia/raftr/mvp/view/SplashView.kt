package com.dorralia.raftr.mvp.view

import android.content.Intent
import com.squareup.otto.Bus
import com.dorralia.raftr.activities.WelcomeBackActivity
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.getStarted.GetStartedActivity
import com.dorralia.raftr.main.ui.MainActivity

/**
 * View of the launch screen: opens the next screen and closes the splash.
 */
class SplashView(activity: BaseActivity, bus: Bus) : ActivityView(activity, bus) {

    fun openGetStarted() = open(Intent(activity, GetStartedActivity::class.java))

    fun openWelcomeBack() = open(Intent(activity, WelcomeBackActivity::class.java))

    /**
     * The extras that reached the splash (a push's notification_* keys, home_navigation) are
     * handed on to MainActivity, which routes on them, and so is the link that opened the app. A
     * comment's push names its post as "notification_comment": MainActivity opens it, with its
     * comments, as "notification_post".
     */
    fun openMain() = open(Intent(activity, MainActivity::class.java).apply {
        activity.intent.extras?.let { putExtras(it) }
        activity.intent.getStringExtra("notification_comment")?.let { putExtra("notification_post", it) }
        data = link
    })

    /** The link that opened the app (an incoming VIEW intent's data), if any. */
    val link get() = activity.intent.data

    private fun open(intent: Intent) {
        activity.startActivity(intent)
        activity.finish()
    }
}
