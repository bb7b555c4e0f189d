/*
 * Shows a bottom sheet of actions for a direct-message conversation with one profile and hands
 * each choice back to the caller through the constructor's lambdas. onCreateView inflates the
 * binding, and onViewCreated then wires every button, so the binding can only be used after
 * onCreateView. The mute row is set up from the profile's muted flag each time the view is
 * created, and every click runs its callback before dismissing the sheet.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.FragmentDmOptionsBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * The callbacks live only in this instance. Mute and unmute receive the stored profile, while
 * report, block and hide get no arguments and must capture whatever they need themselves.
 */
class DmOptionsBottomSheetFragment(
    private var userProfile: Profile,
    val callbackOnMuteUser: (Profile)-> Unit,
    val callbackOnUnMuteUser: (Profile)-> Unit,
    val callbackOnReportUser: ()->Unit,
    val callbackOnBlockUser: ()->Unit,
    val callbackHideConversation: ()-> Unit
): BottomSheetDialogFragment() {

    private lateinit var binding: FragmentDmOptionsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDmOptionsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val iconColor = ColorHelper.getBackgroundColor()

        ThemeUtils.setImageTintColor(binding.muteIcon, iconColor)

        //configure mute button
        //if the channel is already muted, show the unmute button instead
        if(userProfile.isConversationMuted) {
            binding.muteIcon.setImageResource(R.drawable.ic_mute_off_solid)
            binding.muteButtonLabel.text = getString(R.string.unmute_name, userProfile.firstName)
            binding.muteChannelButton.setOnClickListener {
                onUnMuteConversationClicked()
            }
        }
        else {
            binding.muteIcon.setImageResource(R.drawable.ic_mute_on_solid)
            binding.muteButtonLabel.text = getString(R.string.mute_name, userProfile.firstName)
            binding.muteChannelButton.setOnClickListener {
                onMuteConversationClicked()
            }
        }

        binding.reportButton.setOnClickListener {
            onReportUserClicked()
        }

        binding.blockButton.setOnClickListener {
            onBlockUserClicked()
        }

        binding.hideConversationButton.setOnClickListener {
            onHideConversationClicked()
        }
    }


    /**
     * Each handler invokes its callback first and dismisses afterward, so the callback runs while
     * the fragment is still attached.
     */
    private fun onMuteConversationClicked() {
        callbackOnMuteUser(userProfile)
        dismiss()
    }

    private fun onUnMuteConversationClicked() {
        callbackOnUnMuteUser(userProfile)
        dismiss()
    }

    private fun onReportUserClicked() {
        callbackOnReportUser()
        dismiss()
    }

    private fun onBlockUserClicked() {
        callbackOnBlockUser()
        dismiss()
    }

    private fun onHideConversationClicked() {
        callbackHideConversation()
        dismiss()
    }
}
