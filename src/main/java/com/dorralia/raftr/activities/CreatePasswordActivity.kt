/*
 * Shows the password form through CreatePasswordView and listens on the shared bus for its
 * confirmation. On confirmation it starts the phone step with every extra this screen received
 * plus the password.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.createpassword.ConfirmPasswordEvent
import com.dorralia.raftr.mvp.view.CreatePasswordView
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Subscribe

/** Sign-up: the password, typed twice; it goes on with the values gathered so far to the phone step. */
class CreatePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_password)
        // The view is built over the inflated layout. A community theme is applied only when a
        // community extra came along; otherwise none is set.
        val view = CreatePasswordView(this, BusProvider.getInstance())
        (intent.getSerializableExtra("community") as Community?)?.let { view.setCommunityTheme(it) }
        trackPageViewed()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so a confirmation posted while this screen
        // is stopped is not handled here.
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    @Subscribe
    fun onPasswordConfirmed(event: ConfirmPasswordEvent) {
        // putExtras(intent) copies every extra this screen received, so each sign-up step passes
        // on all earlier values and adds one of its own.
        startActivity(Intent(this, PhoneInputActivity::class.java).putExtras(intent).putExtra("password", event.password))
    }

    override fun getPageName(): String = "Account Create"

    override fun getBasePresenter(): BasePresenter? = null
}
