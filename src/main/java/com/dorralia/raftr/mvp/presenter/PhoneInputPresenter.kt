/*
 * Stores the sign-up data from earlier screens in the model through initialize. On the view's
 * confirm event it forwards that data unchanged, together with the entered phone, to the next
 * screen.
 */
package com.dorralia.raftr.mvp.presenter

import android.content.Intent
import com.dorralia.raftr.activities.NameInputActivity
import com.dorralia.raftr.activities.VerifyPhoneActivity
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.PhoneInputModel
import com.dorralia.raftr.mvp.view.PhoneInputView
import com.squareup.otto.Subscribe
import java.io.Serializable

/** Sign-up: a phone number is verified by code before the name step; it may be skipped. */
class PhoneInputPresenter(private val model: PhoneInputModel, private val view: PhoneInputView) :
    BasePresenter(model, view) {

    fun initialize(email: String?, password: String?, community: Community?, persona: Persona?, registrationCode: String?) {
        model.email = email
        model.password = password
        model.community = community
        model.persona = persona
        model.registrationCode = registrationCode
    }

    fun cancelPhoneInput() {
        view.activity.finish()
    }

    @Subscribe
    fun onPhoneConfirmed(event: PhoneInputView.PhoneConfirmedEvent) {
        // A null phone means the step was skipped, so verification is bypassed and the name step
        // opens directly; both targets get the same extras.
        val target = if (event.phone != null) VerifyPhoneActivity::class.java else NameInputActivity::class.java
        val intent = Intent(view.activity, target)
        intent.putExtra("email", model.email)
        intent.putExtra("password", model.password)
        intent.putExtra("community", model.community as Serializable?)
        intent.putExtra("persona", model.persona as Serializable?)
        intent.putExtra("registration_code", model.registrationCode)
        // Null in the skip case.
        intent.putExtra("phone", event.phone)
        // This activity is not finished, so back returns to the phone input.
        view.activity.startActivity(intent)
    }
}
