/*
 * Builds a checklist message from the stored own profile, reusing the badge layout with a fixed
 * title and a dismiss button. Each missing item adds one phrase to the message. When nothing is
 * missing, the complete message is shown instead.
 */
package com.dorralia.raftr.onboarding.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.databinding.FragmentBadgeEarnedBinding
import com.dorralia.raftr.storage.RaftrData
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject

/** Lists what the own profile still lacks for the complete-profile badge. */
class ProfileCompletionBottomSheetFragment : BottomSheetDialogFragment() {

    private val raftrData: RaftrData by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBadgeEarnedBinding.inflate(inflater, container, false)
        // A null profile makes all three checks count as missing.
        val profile = raftrData.ownProfile
        // The picture counts as missing unless isDefault is exactly false. The link counts as
        // missing unless at least one of the four handles is non-empty. For example, no bio and no
        // handles gives "Still to add: a bio, a social link."
        val missing = listOfNotNull(
            "a bio".takeIf { profile?.bio.isNullOrEmpty() },
            "a profile picture".takeIf { profile?.profileImage?.isDefault != false },
            "a social link".takeIf {
                profile?.socialMedia?.let { listOf(it.discord, it.twitter, it.instagram, it.facebook).all { h -> h.isNullOrEmpty() } } != false
            }
        )
        binding.title.text = "Complete your profile"
        binding.message.text = if (missing.isEmpty()) "Your profile is complete." else "Still to add: ${missing.joinToString(", ")}."
        binding.okButton.setOnClickListener { dismiss() }
        return binding.root
    }
}
