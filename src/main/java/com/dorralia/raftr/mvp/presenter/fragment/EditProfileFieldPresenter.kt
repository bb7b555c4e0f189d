/*
 * Edits one profile field, whose key is kept in model.field and decides both how the view is laid
 * out and how a save is routed. initialize copies the value, field, location, social handles and
 * community data into the model and sets up the view. The set methods fill a single social handle
 * input from the stored handles. saveValue sends names, bios and every other field to different
 * model calls. The model answers on the Otto bus with FieldSaved or FieldSaveFailed. Pronouns and
 * locations are picked in bottom sheets, and a picked location is saved at once.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.events.userprofile.AddPronounClickEvent
import com.dorralia.raftr.events.userprofile.EditLocationClickEvent
import com.dorralia.raftr.events.userprofile.SaveFieldValueEvent
import com.dorralia.raftr.fragments.EditProfileFieldFragment
import com.dorralia.raftr.mvp.model.fragment.EditProfileFieldModel
import com.dorralia.raftr.mvp.view.fragment.EditProfileFieldView
import com.dorralia.raftr.views.LocationBottomSheetFragment
import com.dorralia.raftr.views.PronounsOptionsBottomSheetFragment
import com.squareup.otto.Subscribe

/** Edits one profile field chosen on the edit profile screen, then goes back. */
class EditProfileFieldPresenter(
    private val model: EditProfileFieldModel,
    private val view: EditProfileFieldView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Set by initialize; while it is null, a finished save only backs out.
     */
    private var onCommunitySettingsEdited: (() -> Unit)? = null
    /**
     * Kept so that onLocationSelected can dismiss the sheet this presenter opened.
     */
    private var locationSheet: LocationBottomSheetFragment? = null

    fun initialize(
        value: String?,
        field: String?,
        communityProfileSettings: HashMap<Int, CommunityProfileSettings>?,
        joinedCommunities: ArrayList<Community>?,
        location: Location?,
        onCommunitySettingsEdited: () -> Unit,
        handles: SocialMediaHandles?
    ) {
        model.value = value
        model.field = field
        model.location = location
        model.handles = handles
        model.joinedCommunities = joinedCommunities
        model.communityProfileSettings = communityProfileSettings
        this.onCommunitySettingsEdited = onCommunitySettingsEdited
        // The name field is drawn from the own profile; value and location are not used for it.
        if (field == EditProfileFieldFragment.NAME) view.setViewForNameField(model.getOwnProfile())
        else view.setViewForField(field, value, location)
        view.setCommunityVisibilityForField(field, joinedCommunities, communityProfileSettings)
    }

    fun setField(field: String) {
        // Changing the field recomputes community visibility from the data stored by initialize.
        model.field = field
        view.setCommunityVisibilityForField(field, model.joinedCommunities, model.communityProfileSettings)
    }

    /**
     * Each setter fills its input with the stored handle, or with an empty string when the handles
     * or that one handle are null.
     */
    fun setYoutube() = view.setYoutube(model.handles?.youtube.orEmpty())
    fun setDiscord() = view.setDiscord(model.handles?.discord.orEmpty())
    fun setLinkedin() = view.setLinkedin(model.handles?.linkedin.orEmpty())
    fun setTwitter() = view.setTwitter(model.handles?.twitter.orEmpty())
    fun setTiktok() = view.setTiktok(model.handles?.tiktok.orEmpty())
    fun setFacebook() = view.setFacebook(model.handles?.facebook.orEmpty())
    fun setSnapchat() = view.setSnapchat(model.handles?.snapchat.orEmpty())
    fun setInstagram() = view.setInstagram(model.handles?.instagram.orEmpty())

    /** A name needs both parts; other fields are saved as typed (empty clears them). */
    fun saveValue(value: String) {
        // Routing depends only on model.field. For NAME the value argument is ignored and both
        // names are read from the view.
        when (model.field) {
            EditProfileFieldFragment.NAME -> {
                val firstName = view.getFirstName().trim()
                val lastName = view.getLastName().trim()
                // Each check returns before the overlay is shown. An empty first name shows only
                // its own error, even when the last name is empty too.
                if (firstName.isEmpty()) return view.showNameError()
                if (lastName.isEmpty()) return view.showLastNameError()
                showWaitOverlay()
                model.saveName(firstName, lastName)
            }
            EditProfileFieldFragment.BIO -> {
                showWaitOverlay()
                model.saveBio(value)
            }
            else -> {
                showWaitOverlay()
                model.saveValue(value)
            }
        }
    }

    @Subscribe
    fun onSaveFieldValue(event: SaveFieldValueEvent) = saveValue(event.value)

    @Subscribe
    fun onAddPronoun(event: AddPronounClickEvent) {
        // The first lambda receives a chosen pronoun, and the second opens the other pronoun view;
        // the stored value is passed as the current one.
        PronounsOptionsBottomSheetFragment(
            { pronoun -> view.setPronounOption(pronoun) },
            { view.setOtherPronounView() },
            model.value
        ).show(view.activity.supportFragmentManager, "pronouns")
    }

    @Subscribe
    fun onEditLocation(event: EditLocationClickEvent) {
        // The sheet gets an empty list and the stored location. Each tap creates a new sheet and
        // replaces the reference.
        locationSheet = LocationBottomSheetFragment(emptyList(), model.location).also {
            it.show(view.activity.supportFragmentManager, "location")
        }
    }

    /** A location without a place id is the cleared location. */
    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        locationSheet?.dismiss()
        locationSheet = null
        // The event's placeId comes first. Without it, the community location's Google place id is
        // used, or an empty string when that is null too. That value goes through saveValue's
        // general branch to the model.
        saveValue(event.placeId ?: event.communityLocation.location.googlePlaceId.orEmpty())
    }

    @Subscribe
    fun onFieldSaved(event: EditProfileFieldModel.FieldSaved) {
        closeWaitOverlay()
        // When initialize has set it, the callback runs before the back press.
        onCommunitySettingsEdited?.invoke()
        view.activity.onBackPressed()
    }

    @Subscribe
    fun onFieldSaveFailed(event: EditProfileFieldModel.FieldSaveFailed) {
        closeWaitOverlay()
        // The model's message is preferred, with the generic text as the fallback.
        view.showEditError(event.message ?: view.activity.getString(R.string.oops_default_message))
    }
}
