/*
 * Verifies a phone number in one of three modes, chosen by which initialize overload runs. The
 * sign-up overload marks isSignUp and stores the sign-up data; the others store only the number.
 * Every initialize sends a code at once. The view's code event then goes to verifyCode or logIn,
 * and the model's events close the wait overlay and route on.
 */
package com.dorralia.raftr.mvp.presenter

import android.app.Activity
import android.content.Intent
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.NameInputActivity
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.VerifyPhoneModel
import com.dorralia.raftr.mvp.view.VerifyPhoneView
import com.squareup.otto.Subscribe
import java.io.Serializable

/**
 * Verifies a phone number by the code sent to it. Sign-up goes on to the name step; a number of the
 * own profile returns RESULT_OK; without a signed-in user the code logs in and opens home.
 */
class VerifyPhonePresenter(private val model: VerifyPhoneModel, private val view: VerifyPhoneView) :
    BasePresenter(model, view) {

    /**
     * Set only by the sign-up overload and otherwise left false.
     */
    private var isSignUp = false

    fun initialize(phone: String?, email: String?, password: String?, community: Community?, persona: Persona?, invitationCode: String?) {
        // Must be set before delegating, since onCodeEntered and onPhoneVerified branch on it.
        isSignUp = true
        model.email = email
        model.password = password
        model.community = community
        model.persona = persona
        model.invitationCode = invitationCode
        initialize(phone)
    }

    /**
     * Delegates with the number alone, so isSignUp stays false.
     */
    fun initialize(phone: Phone) = initialize(phone.number)

    fun initialize(phone: String?) {
        model.phone = phone
        view.initView(phone)
        showWaitOverlay()
        model.sendCode()
    }

    @Subscribe
    fun onResendCode(event: VerifyPhoneView.ResendCodeEvent) {
        // Each resend opens the overlay again; CodeSentEvent or a failure closes it.
        showWaitOverlay()
        model.sendCode()
    }

    @Subscribe
    fun onCodeEntered(event: VerifyPhoneView.CodeEnteredEvent) {
        showWaitOverlay()
        // During sign-up, or for a logged-in user, the number is verified; with neither, the code
        // is used to log in.
        if (isSignUp || model.isLoggedIn) model.verifyCode(event.code) else model.logIn(event.code)
    }

    @Subscribe
    fun onCodeSent(event: VerifyPhoneModel.CodeSentEvent) = closeWaitOverlay()

    @Subscribe
    fun onPhoneVerified(event: VerifyPhoneModel.PhoneVerifiedEvent) {
        closeWaitOverlay()
        val activity = view.activity
        if (isSignUp) {
            val intent = Intent(activity, NameInputActivity::class.java)
            intent.putExtra("email", model.email)
            intent.putExtra("password", model.password)
            intent.putExtra("community", model.community as Serializable?)
            intent.putExtra("persona", model.persona as Serializable?)
            // The invitation code goes under "registration_code", the same key PhoneInputPresenter
            // uses for the name step.
            intent.putExtra("registration_code", model.invitationCode)
            intent.putExtra("phone", model.phone)
            activity.startActivity(intent)
        }
        // RESULT_OK is set in every mode, sign-up included, before this screen closes.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    @Subscribe
    fun onPhoneLoggedIn(event: VerifyPhoneModel.PhoneLoggedInEvent) {
        closeWaitOverlay()
        val activity = view.activity
        val intent = Intent(activity, MainActivity::class.java)
        // Clearing the task leaves only the home screen after a phone login.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    @Subscribe
    fun onFailed(event: VerifyPhoneModel.VerifyPhoneFailedEvent) {
        closeWaitOverlay()
        // Every failure event shows the invalid-code message as a code error, whatever its cause.
        view.showCodeError(view.activity.getString(R.string.invalid_code))
    }
}
