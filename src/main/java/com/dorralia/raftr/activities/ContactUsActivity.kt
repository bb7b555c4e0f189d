/*
 * Inflates the contact layout and builds a ContactUsPresenter from its model and a view on the
 * shared bus. It starts the presenter with the optional raft. Returning the presenter from
 * getBasePresenter lets the base activity reach it.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.ContactUsModel
import com.dorralia.raftr.mvp.presenter.ContactUsPresenter
import com.dorralia.raftr.mvp.view.ContactUsView
import com.dorralia.raftr.utils.BusProvider

/** Writes to the community's team, or, with a "raft" extra, claims that raft; RESULT_OK once sent. */
class ContactUsActivity : BaseActivity() {

    private var presenter: ContactUsPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        presenter = ContactUsPresenter(ContactUsModel(), ContactUsView(this, BusProvider.getInstance()))
        // A missing extra casts to null, and initialize then receives no raft.
        presenter?.initialize(intent.getSerializableExtra("raft") as Raft?)
        trackPageViewed()
    }

    override fun getPageName(): String = "Contact Us"

    override fun getBasePresenter(): BasePresenter? = presenter
}
