/*
 * Runs the editor for one phone number. initialize loads the phone, the joined communities and the
 * phone types into the model and draws the form. Saving reads every value from the form, updates
 * the existing Phone in place or builds a new one, and passes it to the model. The model reports
 * back on the Otto bus with saved, save failed or invalid events, and each of them closes the wait
 * overlay. Verify starts VerifyPhoneActivity with the typed number and sets model.shouldVerify;
 * setShouldVerify lets the host set that flag directly.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.app.AlertDialog
import android.content.Intent
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.VerifyPhoneActivity
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.userprofile.DeletePhoneClickEvent
import com.dorralia.raftr.events.userprofile.PhoneNumberInvalidEvent
import com.dorralia.raftr.events.userprofile.PhoneNumberSaveFailedEvent
import com.dorralia.raftr.events.userprofile.PhoneNumberSavedEvent
import com.dorralia.raftr.events.userprofile.PhoneTypeClickEvent
import com.dorralia.raftr.events.userprofile.SavePhoneNumberClickEvent
import com.dorralia.raftr.events.userprofile.VerifyPhoneClickEvent
import com.dorralia.raftr.mvp.model.fragment.EditPhoneNumberModel
import com.dorralia.raftr.mvp.view.fragment.EditPhoneNumberView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * Adds, edits or deletes one phone number of the own profile. A number meant for login is first
 * verified (VerifyPhoneActivity, request 645), then saved.
 */
class EditPhoneNumberPresenter(
    private val model: EditPhoneNumberModel,
    private val view: EditPhoneNumberView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(phone: Phone?, joinedCommunities: ArrayList<Community>?) {
        model.phone = phone
        model.joinedCommunities = joinedCommunities
        // The model's view model is set up from the activity before the phone types are fetched.
        model.initViewModel(view.activity)
        model.fetchPhoneTypes()
        // A null community list is drawn as an empty one.
        view.initView(phone, model.getOwnProfile().activeCommunity, joinedCommunities ?: ArrayList())
    }

    fun setShouldVerify(shouldVerify: Boolean) {
        model.shouldVerify = shouldVerify
    }

    /** The values are read from the form; the event only says Save was tapped. */
    @Subscribe
    fun onSavePhoneNumber(event: SavePhoneNumberClickEvent?) {
        val number = view.getPhoneNumber()
        // An empty number does nothing at all: no error and no overlay.
        if (number.isEmpty()) return
        showWaitOverlay()
        // An existing phone is changed in place, so model.phone holds the form's values from this
        // point on. Without one, a new Phone is built from the same form fields.
        val phone = model.phone?.apply {
            this.number = number
            type = view.getPhoneType()
            isShowOnProfile = view.getShowOnProfile()
            isAcceptAnnouncements = view.getAllowAnnouncements()
            hideOnCommunitiesIds = model.hideOnCommunitiesIds
        } ?: Phone(
            number = number,
            type = view.getPhoneType(),
            isShowOnProfile = view.getShowOnProfile(),
            isAcceptAnnouncements = view.getAllowAnnouncements(),
            hideOnCommunitiesIds = model.hideOnCommunitiesIds
        )
        model.savePhoneNumber(phone)
    }

    @Subscribe
    fun onVerifyPhone(event: VerifyPhoneClickEvent) {
        model.shouldVerify = true
        val intent = Intent(view.activity, VerifyPhoneActivity::class.java)
        // The number is sent under the "phone" extra exactly as it is typed now, even if it is
        // empty.
        intent.putExtra("phone", view.getPhoneNumber())
        // The activity is started through the fragment, so its result comes back to the fragment's
        // onActivityResult.
        view.fragment.startActivityForResult(intent, 645)
    }

    @Subscribe
    fun onPhoneTypeClicked(event: PhoneTypeClickEvent) {
        val types = model.phoneTypes
        // Until fetchPhoneTypes has filled the list, tapping the type does nothing.
        if (types.isEmpty()) return
        // The tapped index selects from the same list the labels were made from.
        AlertDialog.Builder(view.activity)
            .setItems(types.toTypedArray()) { dialog, which ->
                view.setPhoneType(types[which])
                dialog.dismiss()
            }
            .show()
    }

    @Subscribe
    fun onDeletePhone(event: DeletePhoneClickEvent) {
        // Only an existing phone can be deleted; for a new phone no dialog appears.
        if (model.phone == null) return
        ViewUtils.makeAlertDialog(view.activity, view.activity.getString(R.string.delete_phone_number),
            view.activity.getString(R.string.delete_phone_number_message), R.string.delete,
            { dialog, _ ->
                dialog.dismiss()
                showWaitOverlay()
                model.deletePhoneNumber()
            }, R.string.cancel, { dialog, _ -> dialog.dismiss() }, true).show()
    }

    @Subscribe
    fun onPhoneSaved(event: PhoneNumberSavedEvent) {
        closeWaitOverlay()
        // The keyboard is hidden before the back press.
        view.hideKeyboard()
        view.activity.onBackPressed()
    }

    @Subscribe
    fun onPhoneSaveFailed(event: PhoneNumberSaveFailedEvent) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onPhoneInvalid(event: PhoneNumberInvalidEvent) {
        closeWaitOverlay()
        // An invalid number gets its own message, while other save failures get the generic one.
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.invalid_phone_number))
    }
}
