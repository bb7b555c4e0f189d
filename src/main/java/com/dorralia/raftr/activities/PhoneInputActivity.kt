/*
 * Sets up the phone-entry step of account creation by inflating the layout, binding to the phone
 * input container inside the base main container, and building a model, view and presenter.
 * Registration data from the launching intent is passed to the presenter, and the page view is
 * tracked. A back press is handed to the presenter instead of finishing the activity.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityPhoneInputBinding
import com.dorralia.raftr.mvp.model.PhoneInputModel
import com.dorralia.raftr.mvp.presenter.PhoneInputPresenter
import com.dorralia.raftr.mvp.view.PhoneInputView
import com.dorralia.raftr.utils.BusProvider

class PhoneInputActivity : BaseActivity() {

    private lateinit var binding: ActivityPhoneInputBinding
    private var presenter: PhoneInputPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_input)

        // getMainContainer() must not be null here, or the !! throws, and it must hold a
        // phone_input_container view for the binding to attach to.
        binding = ActivityPhoneInputBinding.bind(
            getMainContainer()!!.findViewById(R.id.phone_input_container)
        )

        val model = PhoneInputModel()
        val view = PhoneInputView(this, BusProvider.getInstance(), binding)
        presenter = PhoneInputPresenter(model, view)

        val email = intent.getStringExtra("email")
        val persona = intent.getSerializableExtra("persona") as Persona?
        val community = intent.getSerializableExtra("community") as Community?
        val registrationCode = intent.getStringExtra("registration_code")
        val password = intent.getStringExtra("password")

        // The argument order here puts email and password first, unlike
        // NameInputPresenter.initialize.
        presenter?.initialize(email, password, community, persona, registrationCode)

        trackPageViewed()
    }

    override fun getBasePresenter(): BasePresenter? = presenter

    /**
     * super is not called, so back never finishes this screen by default and cancelPhoneInput
     * decides what happens.
     */
    override fun onBackPressed() {
        presenter?.cancelPhoneInput()
    }

    /**
     * NameInputActivity reports the same name, so both steps are counted as one page.
     */
    override fun getPageName(): String = "Account Create"

}
