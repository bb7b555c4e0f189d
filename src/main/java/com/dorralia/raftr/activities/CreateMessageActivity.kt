package com.dorralia.raftr.activities

import android.os.Bundle
import android.widget.FrameLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.fragments.CreateMessageFragment

/**
 * Picks the raft a composer posts to: hosts CreateMessageFragment in raft-selection mode with the
 * composer's extras; the picked raft comes back as the activity result.
 */
class CreateMessageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = R.id.create_message_activity_container }
        setContentView(container)
        if (savedInstanceState == null) {
            val fragment = CreateMessageFragment().apply {
                arguments = Bundle(intent.extras ?: Bundle()).apply { putBoolean("raft_selection", true) }
            }
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commitNow()
        }
        trackPageViewed()
    }

    override fun getPageName(): String = "Raft Selection"

    override fun getBasePresenter(): BasePresenter? = null
}
