/*
 * Hosts UserProfileFragment for the profile passed in the "profile" extra, scoped to the active
 * community of the user's own profile, or 0 when there is none.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import android.widget.FrameLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.fragments.UserProfileFragment

/** The profile of the "profile" extra, outside the main navigation. */
class ProfileActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container needs a fixed id so the fragment manager can put the restored fragment
        // back into it after recreation.
        val container = FrameLayout(this).apply { id = R.id.profile_activity_container }
        setContentView(container)
        val profile = intent.getSerializableExtra("profile") as Profile?
        if (savedInstanceState == null && profile?.pk != null) {
            val fragment = UserProfileFragment.newInstance(profile.pk, raftrData.ownProfile?.activeCommunity?.pk ?: 0)
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commitNow()
        }
    }

    override fun getBasePresenter(): BasePresenter? = null
}
