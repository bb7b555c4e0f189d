/*
 * Drives the name step of sign-up. initialize copies the data gathered on earlier screens into the
 * model and, for a logged-in user, pre-fills the names. The view's confirm event then calls
 * updateUser or signUpUser depending on login state. The result handlers close the wait overlay: a
 * new account goes to VerifyCommunityActivity with its email and community, a profile update goes
 * to MainActivity, and a failure stays here with field errors or a dialog.
 */
package com.dorralia.raftr.mvp.presenter

import android.content.Intent
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.VerifyCommunityActivity
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.nameinput.ProfileUpdatedEvent
import com.dorralia.raftr.events.nameinput.SignUpFailedEvent
import com.dorralia.raftr.events.nameinput.SignUpSuccessEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.NameInputModel
import com.dorralia.raftr.mvp.view.NameInputView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe
import java.io.Serializable

/**
 * Last step of sign-up: the name. A new account then waits for its email to be confirmed; a user
 * already logged in (completing their profile) has the name saved and goes home.
 */
class NameInputPresenter(
    private val model: NameInputModel,
    private val view: NameInputView,
    private val callbackAccountCreatedNotVerified: (Community) -> Unit
) : BasePresenter(model, view) {

    fun initialize(
        community: Community?,
        persona: Persona?,
        registrationCode: String?,
        email: String?,
        password: String?,
        phone: String?
    ) {
        model.community = community
        model.persona = persona
        model.setRegistrationCode(registrationCode)
        model.email = email
        model.password = password
        model.phone = phone
        view.initView(community, true)
        // Only a logged-in user gets the names pre-filled; with no own profile cached the fields
        // are left as they are.
        if (model.isLoggedIn) model.ownProfile?.let { view.setName(it.firstName, it.lastName) }
    }

    @Subscribe
    fun onNameConfirmed(event: NameInputView.NameConfirmedEvent) {
        model.name = event.firstName
        model.lastName = event.lastName
        // A null class year leaves whatever the model already holds.
        event.classYear?.let { model.setClassYear(it) }
        showWaitOverlay()
        // The overlay stays open until one of the subscribed handlers below closes it.
        if (model.isLoggedIn) model.updateUser() else model.signUpUser()
    }

    @Subscribe
    fun onSignUpSuccess(event: SignUpSuccessEvent) {
        closeWaitOverlay()
        // The callback is skipped when no community was passed in.
        model.community?.let { callbackAccountCreatedNotVerified(it) }
        val intent = Intent(view.activity, VerifyCommunityActivity::class.java)
        // These are the keys VerifyCommunityPresenter.initialize reads; with no reset_request or
        // domain_request extra it takes its email-confirmation branch.
        intent.putExtra("emailSelected", model.email)
        // The cast selects the Serializable putExtra overload; a non-null community that is not
        // Serializable would throw here.
        intent.putExtra("community", model.community as Serializable?)
        intent.putExtra("isFromDeeplink", false)
        // Clearing the task removes the sign-up screens, so back does not lead into them again.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        view.activity.startActivity(intent)
        view.activity.finish()
    }

    @Subscribe
    fun onProfileUpdated(event: ProfileUpdatedEvent) {
        closeWaitOverlay()
        val intent = Intent(view.activity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        view.activity.startActivity(intent)
        view.activity.finish()
    }

    /** Field errors are shown under their field; anything else as a dialog. */
    @Subscribe
    fun onSignUpFailed(event: SignUpFailedEvent) {
        closeWaitOverlay()
        // First-name errors win over general name errors. With firstNameErrors null and nameErrors
        // ["Too short"], "Too short" is shown under the first name. Only the first message of each
        // list is used.
        val firstNameError = event.firstNameErrors?.firstOrNull() ?: event.nameErrors?.firstOrNull()
        val lastNameError = event.lastNameErrors?.firstOrNull()
        when {
            // Field errors take precedence over the network flag, so a response with both shows
            // only the field messages.
            firstNameError != null || lastNameError != null -> {
                firstNameError?.let { view.showFirstNameError(it) }
                lastNameError?.let { view.showLastNameError(it) }
            }
            event.isNetworkError -> ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.no_internet_connection))
            else -> ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
        }
    }
}
