/*
 * Sets up the name-entry step of account creation by building a model, a view wired to the shared
 * event bus, and a presenter, then passing the registration data from the launching intent into
 * the presenter. The presenter gets a callback and decides when to call it with a community, while
 * this activity logs the matching analytics event. The base class reaches the presenter through
 * getBasePresenter.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.account.TrackAccount
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.NameInputModel
import com.dorralia.raftr.mvp.presenter.NameInputPresenter
import com.dorralia.raftr.mvp.view.NameInputView
import com.dorralia.raftr.utils.BusProvider

class NameInputActivity : BaseActivity() {

    private var presenter: NameInputPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_name_input)

        val model = NameInputModel()
        val view: NameInputView = NameInputView(this, BusProvider.getInstance())
        // The analytics call stays in the activity; the presenter only chooses when to call it and
        // which community to pass.
        presenter = NameInputPresenter(model, view) { community -> trackAccountCreatedNotVerified(community) }

        // A missing extra gives null through these nullable casts, but an extra of another type
        // would throw ClassCastException.
        val community: Community? = intent.getSerializableExtra("community") as Community?
        val persona: Persona? = intent.getSerializableExtra("persona") as Persona?
        val registrationCode: String? = intent.getStringExtra("registration_code")
        val email: String? = intent.getStringExtra("email")
        val password: String? = intent.getStringExtra("password")
        val phone: String? = intent.getStringExtra("phone")

        // The argument order here puts community and persona first, unlike
        // PhoneInputPresenter.initialize.
        presenter?.initialize(community, persona, registrationCode, email, password, phone)

        trackPageViewed()
    }

    override fun getPageName(): String = "Account Create"

    private fun trackAccountCreatedNotVerified(community: Community) {
        Analytics.with(this)
                .track(TrackAccount.onAccountCreatedNotVerified(community))
    }

    /**
     * Returns null until onCreate has built the presenter.
     */
    override fun getBasePresenter(): BasePresenter? = presenter

}
