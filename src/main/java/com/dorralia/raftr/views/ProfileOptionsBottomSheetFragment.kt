/*
 * Shows a bottom sheet of actions for one Profile. Report and block post events on the shared bus,
 * while mute or unmute hand the profile to lambdas supplied by the caller. newInstance stores the
 * profile in the fragment arguments under the key "profile", and onViewCreated reads it back from
 * there, so the fragment has to be built through newInstance. The callbacks are set directly on
 * the instance, and whether they are present decides if the mute row is shown. Each action
 * dismisses the sheet after it runs.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ViewProfileOtherActionsBinding
import com.dorralia.raftr.events.userprofile.BlockUserEvent
import com.dorralia.raftr.events.userprofile.ReportUserEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * User options bottom sheet.
 * Initialize this fragment with `newInstance` to set the [Profile] you want to display actions for.
 * If a mute/unmute action is needed call the `newInstance` with the callbacks to do so.
 * The mute/unmute options will only be displayed if a callback is provided.
 */
class ProfileOptionsBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView, so reading it before that call throws because it is lateinit.
     */
    private lateinit var binding: ViewProfileOtherActionsBinding
    /**
     * Set in onViewCreated from the arguments, so it is in place before any click handler can read
     * it.
     */
    private lateinit var profile: Profile

    // Optional
    private var callbackOnMuteUser: ((Profile) -> Unit)? = null
    /**
     * Only one of the two callbacks runs for a given view, and profile.isConversationMuted decides
     * which.
     */
    private var callbackOnUnMuteUser: ((Profile) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ViewProfileOtherActionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if no arguments were set, and if the "profile" key is missing
        // the null result fails the cast to the non-null Profile.
        profile = requireArguments().getSerializable("profile") as Profile

        val textColor = ColorHelper.getBackgroundColor()
        ThemeUtils.setTextColor(binding.reportUser, textColor)
        binding.profileName.text = profile.name
        loadUsingSharp(
            profile.profileImage.url,
            binding.profileImage,
            R.dimen.sharp_square_thumbnail_size,
            requireContext(),
        )

        // Only the mute callback is checked here. The three-argument newInstance sets both
        // callbacks and the one-argument version sets neither.
        binding.muteUser.visibility =
            if (callbackOnMuteUser != null) View.VISIBLE else View.GONE
        // For a muted profile whose firstName is "Ann", the row shows unmute_name formatted with
        // "Ann", and clicking it calls callbackOnUnMuteUser.
        if (profile.isConversationMuted) {
            binding.muteUser.text = getString(R.string.unmute_name, profile.firstName)
            binding.muteUser.setOnClickListener { onUnMuteConversationClicked() }
        } else {
            binding.muteUser.text = getString(R.string.mute_name, profile.firstName)
            binding.muteUser.setOnClickListener { onMuteConversationClicked() }
        }
        binding.reportUser.setOnClickListener { onReportClicked() }
        binding.blockUser.setOnClickListener { onBlockClicked() }
    }

    private fun onReportClicked() {
        // ReportUserEvent is built with no arguments, so the profile does not travel with the
        // event.
        BusProvider.getInstance().post(ReportUserEvent())
        dismiss()
    }

    private fun onBlockClicked() {
        BusProvider.getInstance().post(BlockUserEvent())

        dismiss()
    }

    private fun onMuteConversationClicked() {
        // When no callback was given, the ?. call does nothing, but in that case the row is
        // already GONE.
        callbackOnMuteUser?.invoke(profile)

        dismiss()
    }

    private fun onUnMuteConversationClicked() {
        callbackOnUnMuteUser?.invoke(profile)

        dismiss()
    }

    companion object {
        /**
         * Without callbacks, so the mute/unmute option is not displayed.
         */
        fun newInstance(
            profile: Profile,
        ): ProfileOptionsBottomSheetFragment {
            val args = Bundle()
            // This key has to match the one read in onViewCreated.
            args.putSerializable("profile", profile)
            val fragment = ProfileOptionsBottomSheetFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Callbacks are required and mute/unmute won't display without them.
         */
        fun newInstance(
            profile: Profile,
            callbackOnMuteUser: (Profile) -> Unit,
            callbackOnUnMuteUser: (Profile) -> Unit,
        ): ProfileOptionsBottomSheetFragment {
            val args = Bundle()
            args.putSerializable("profile", profile)
            val fragment = ProfileOptionsBottomSheetFragment()
            fragment.arguments = args
            // The lambdas are kept as plain fields, not in the Bundle, so only the profile is
            // stored in the arguments.
            fragment.callbackOnMuteUser = callbackOnMuteUser
            fragment.callbackOnUnMuteUser = callbackOnUnMuteUser
            return fragment
        }
    }
}
