/*
 * Drives the edit profile screen. initialize shows the stored own profile at once and asks the
 * model to fetch it again; an update arriving as ProfileUpdated redraws the sections. Each tap
 * event opens the field editor through the fragment with the field key, the current value taken
 * from the own profile, and the profile's communities and social handles. Picture upload and
 * removal go through the model with the wait overlay up. ProfileUpdated with imageChanged only
 * refreshes the thumbnail and notifies the caller, while any other update redraws the whole
 * profile.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.profile.CurrentCityClickEvent
import com.dorralia.raftr.events.profile.HometownClickEvent
import com.dorralia.raftr.events.userprofile.CloseEditProfileEvent
import com.dorralia.raftr.events.userprofile.EditBioClickEvent
import com.dorralia.raftr.events.userprofile.EditNameClickEvent
import com.dorralia.raftr.events.userprofile.EditPronounClickEvent
import com.dorralia.raftr.events.userprofile.EditSocialNetworkEvent
import com.dorralia.raftr.events.userprofile.RemoveProfileImageEvent
import com.dorralia.raftr.events.userprofile.UpdateCroppedThumbnailEvent
import com.dorralia.raftr.fragments.EditProfileFieldFragment
import com.dorralia.raftr.fragments.EditProfileFragment
import com.dorralia.raftr.mvp.model.fragment.EditProfileModel
import com.dorralia.raftr.mvp.view.fragment.EditProfileView
import com.dorralia.raftr.viewmodel.EditProfileViewModel
import com.squareup.otto.Subscribe

/**
 * The edit profile screen: shows the own profile and opens the editor of the field tapped; a
 * changed picture is uploaded here and reported to [callbackProfileEdited].
 */
class EditProfilePresenter(
    private val model: EditProfileModel,
    private val view: EditProfileView,
    activityPresenter: BasePresenter?,
    private val callbackProfileEdited: () -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Set by setViewModel and cleared by resetProfile.
     */
    private var viewModel: EditProfileViewModel? = null

    /**
     * Cast on every read: if the view's fragment is not an EditProfileFragment, navigation throws
     * ClassCastException.
     */
    private val fragment: EditProfileFragment
        get() = view.fragment as EditProfileFragment

    fun initialize() {
        showProfile(model.getOwnProfile())
        model.fetchProfile()
    }

    fun setViewModel(viewModel: EditProfileViewModel) {
        this.viewModel = viewModel
    }

    /** Leaves the stored profile as the last one the server answered. */
    fun resetProfile() {
        // Drops the view model, then calls the base presenter's clearDisposable.
        viewModel = null
        clearDisposable()
    }

    /**
     * The sections are drawn from one profile in this order: general information, education,
     * career.
     */
    private fun showProfile(profile: Profile) {
        view.loadProfileInformation(profile)
        view.setupEducationSection(profile)
        view.setupCareerSection(profile)
    }

    private fun openField(field: String, oldValue: String?, location: Location? = null) {
        val profile = model.getOwnProfile()
        // Communities are passed as an array, or null when the profile has none. The social
        // handles are passed whatever the field is.
        fragment.navigateToEditProfileFieldFragment(
            oldValue, location, field, profile.communities?.toTypedArray(), profile.socialMedia
        )
    }

    @Subscribe
    fun onClose(event: CloseEditProfileEvent) = view.activity.onBackPressed()

    @Subscribe
    fun onEditSocialNetwork(event: EditSocialNetworkEvent) {
        val handles = model.getOwnProfile().socialMedia
        // An unknown network key, or missing handles, opens the editor with a null value.
        val value = when (event.network) {
            EditProfileFieldFragment.INSTAGRAM -> handles?.instagram
            EditProfileFieldFragment.FACEBOOK -> handles?.facebook
            EditProfileFieldFragment.LINKED_IN -> handles?.linkedin
            EditProfileFieldFragment.YOUTUBE -> handles?.youtube
            EditProfileFieldFragment.SNAPCHAT -> handles?.snapchat
            EditProfileFieldFragment.TWITTER -> handles?.twitter
            EditProfileFieldFragment.DISCORD -> handles?.discord
            EditProfileFieldFragment.TIKTOK -> handles?.tiktok
            else -> null
        }
        openField(event.network, value)
    }

    /**
     * The name editor gets only the first name as its old value, because that editor reads both
     * names from the own profile.
     */
    @Subscribe
    fun onEditName(event: EditNameClickEvent) = openField(EditProfileFieldFragment.NAME, model.getOwnProfile().firstName)

    @Subscribe
    fun onEditPronoun(event: EditPronounClickEvent) = openField(EditProfileFieldFragment.PRONOUN, model.getOwnProfile().pronoun)

    @Subscribe
    fun onEditBio(event: EditBioClickEvent) = openField(EditProfileFieldFragment.BIO, model.getOwnProfile().bio)

    @Subscribe
    fun onCurrentCity(event: CurrentCityClickEvent) {
        // Location fields pass the location's name as the value and the location itself; without a
        // location both are null.
        val location = model.getOwnProfile().residenceLocation
        openField(EditProfileFieldFragment.RESIDENCE_LOCATION, location?.name, location)
    }

    @Subscribe
    fun onHometown(event: HometownClickEvent) {
        val location = model.getOwnProfile().nativeLocation
        openField(EditProfileFieldFragment.NATIVE_LOCATION, location?.name, location)
    }

    @Subscribe
    fun onCroppedThumbnail(event: UpdateCroppedThumbnailEvent) {
        showWaitOverlay()
        // The uri from the event is uploaded, with the activity passed to the model alongside it.
        model.uploadProfileImage(view.activity, event.uri)
    }

    @Subscribe
    fun onRemoveProfileImage(event: RemoveProfileImageEvent) {
        showWaitOverlay()
        model.removeProfileImage()
    }

    @Subscribe
    fun onProfileUpdated(event: EditProfileModel.ProfileUpdated) {
        closeWaitOverlay()
        // Only an image change shows a snackbar naming the profile picture and notifies the
        // caller. Any other update redraws all sections without either.
        if (event.imageChanged) {
            view.updateProfileThumbnail(event.profile)
            view.showFieldUpdatedSnackBar(view.activity.getString(R.string.profile_picture))
            callbackProfileEdited()
        } else {
            showProfile(event.profile)
        }
    }

    @Subscribe
    fun onProfileUpdateFailed(event: EditProfileModel.ProfileUpdateFailed) {
        closeWaitOverlay()
        // The generic message is used here for every failure.
        view.showEditError(view.activity.getString(R.string.oops_default_message))
    }
}
