/*
 * Shows the editor for a single profile field, with its state kept in an EditProfileViewModel
 * shared with the host activity. The fragment inflates its binding, builds the presenter with a
 * view wired to two callbacks, and then initializes the presenter from the shared view model and
 * the HANDLES argument. Picking a platform in the bottom sheet switches the presenter to it and
 * records the field key. Deleting a link asks for confirmation first and then saves an empty
 * value. setPresenterInstance reads the lateinit binding, so it needs onCreateViewEvent to have
 * run first.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentEditProfileFieldBinding
import com.dorralia.raftr.mvp.model.fragment.EditProfileFieldModel
import com.dorralia.raftr.mvp.presenter.fragment.EditProfileFieldPresenter
import com.dorralia.raftr.mvp.view.fragment.EditProfileFieldView
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.viewmodel.EditProfileViewModel
import com.dorralia.raftr.views.SocialLinksBottomSheetFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditProfileFieldFragment : BaseFragment() {
    private lateinit var binding: FragmentEditProfileFieldBinding
    private var presenter: EditProfileFieldPresenter? = null
    /**
     * Koin's sharedViewModel scopes this to the host activity, so field and value carry over
     * between fragments of that activity.
     */
    private val editProfileViewModel : EditProfileViewModel by sharedViewModel()

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = EditProfileFieldModel()
        // Reading the lateinit binding here throws if onCreateViewEvent has not assigned it yet.
        // The HANDLES argument is read only when the view invokes the lambda, and the non-null
        // cast throws if that argument is missing.
        val view = EditProfileFieldView(this, binding, {
            onSelectPlatform(requireArguments().getSerializable(HANDLES) as SocialMediaHandles)
        }, ::onDeleteLinkClicked)
        // The presenter is stored so the dialog and platform setters can reach it later.
        presenter = EditProfileFieldPresenter(model, view, activityPresenter)
        return presenter as EditProfileFieldPresenter
    }

    override val viewModel: BaseViewModel? = null

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditProfileFieldBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun onDeleteLinkClicked(socialPlatform: String) {
        // Confirming saves an empty string through the presenter, which clears the link, while
        // cancel only dismisses the dialog.
        val dialog = ViewUtils.makeAlertDialog(this.requireContext(), getString(R.string.delete_social_profile), getString(R.string.delete_social_message, socialPlatform), R.string.ok, { dialog, _ ->
            presenter?.saveValue("")
            dialog.dismiss()
        }, R.string.cancel, { dialog, _ ->
            dialog.dismiss()
        }, true)
        dialog.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // presenter!! throws if setPresenterInstance has not run. Here HANDLES is cast as
        // nullable, so a missing argument is passed on as null instead of throwing.
        presenter!!.initialize(editProfileViewModel.value, editProfileViewModel.field, editProfileViewModel.communityProfileSettings(), editProfileViewModel.getJoinedCommunities(), editProfileViewModel.getLocation(), { onCommunitySettingsEdited() }, requireArguments().getSerializable(HANDLES) as SocialMediaHandles?)
    }

    private fun onCommunitySettingsEdited() {
        // Passed to the presenter as its callback for when community settings change.
        editProfileViewModel.refreshCachedCommunitySettings()
    }

    private fun onSelectPlatform(handles: SocialMediaHandles) {
        // The eight setters are passed in a fixed order, and the bottom sheet calls one of them
        // for the chosen platform.
        val bottomSheetFragment = SocialLinksBottomSheetFragment.newInstance(
            handles, ::setInstagram, ::setSnapchat, ::setFacebook, ::setTiktok, ::setTwitter, ::setLinkedin, ::setDiscord, ::setYoutube
        )
        bottomSheetFragment.show(parentFragmentManager, bottomSheetFragment.tag)
    }

    private fun setField(field: String) {
        // The shared view model is updated before the presenter, so the selection is kept even if
        // the presenter is null.
        editProfileViewModel.field = field
        presenter?.setField(field)
    }

    private fun setYoutube() {
        // Every platform setter switches the presenter first and then records the key. For
        // example, choosing YouTube stores "YOUTUBE" as the field.
        presenter?.setYoutube()
        setField(YOUTUBE)
    }

    private fun setDiscord() {
        presenter?.setDiscord()
        setField(DISCORD)
    }

    private fun setLinkedin() {
        presenter?.setLinkedin()
        setField(LINKED_IN)
    }

    private fun setTwitter() {
        presenter?.setTwitter()
        setField(TWITTER)
    }

    private fun setTiktok() {
        presenter?.setTiktok()
        setField(TIKTOK)
    }

    private fun setFacebook() {
        presenter?.setFacebook()
        setField(FACEBOOK)
    }

    private fun setSnapchat() {
        presenter?.setSnapchat()
        setField(SNAPCHAT)
    }

    private fun setInstagram() {
        presenter?.setInstagram()
        setField(INSTAGRAM)
    }

    companion object {
        /**
         * Argument key under which a Serializable SocialMediaHandles is read.
         */
        const val HANDLES = "handles"
        const val NAME = "NAME"
        const val PRONOUN = "PRONOUN"
        const val BIO = "BIO"

        const val INSTAGRAM = "INSTAGRAM"
        const val SNAPCHAT = "SNAPCHAT"
        const val FACEBOOK = "FACEBOOK"
        const val TIKTOK = "TIKTOK"
        const val TWITTER = "TWITTER"
        /**
         * The stored value contains a space, so compare against the constant rather than its name.
         */
        const val LINKED_IN = "LINKED IN"
        const val DISCORD = "DISCORD"
        const val YOUTUBE = "YOUTUBE"

        const val LOCATION = "location"
        const val SOCIAL_LINK = "SOCIAL LINK"
        const val NATIVE_LOCATION = "HOMETOWN"
        const val RESIDENCE_LOCATION = "CURRENT CITY"
    }
}
