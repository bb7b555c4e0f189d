/*
 * Lists one row for each social platform that has no handle yet, and when a row is tapped runs
 * that platform's callback and closes. newInstance pairs each label with the current handle and a
 * callback as a Triple. onViewCreated keeps the triples whose handle is null or empty, in list
 * order.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The social platforms a link can be added for. Platforms that already have a handle are left
 * out; choosing one calls its callback.
 */
class SocialLinksBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding
    /**
     * Each triple holds a label resource, the current handle and a callback. The list lives only
     * in memory, so a recreated sheet has an empty list and shows only its title.
     */
    private var platforms: List<Triple<Int, String?, () -> Unit>> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.add_social_link)
        // If instagram has a handle and the rest are null, seven rows appear with Snapchat first.
        // If every handle is set, only the title shows.
        platforms.filter { (_, handle, _) -> handle.isNullOrEmpty() }.forEach { (label, _, callback) ->
            binding.optionsContainer.addOptionRow(getString(label)) {
                callback()
                dismiss()
            }
        }
    }

    companion object {
        fun newInstance(
            handles: SocialMediaHandles,
            onInstagram: () -> Unit,
            onSnapchat: () -> Unit,
            onFacebook: () -> Unit,
            onTiktok: () -> Unit,
            onTwitter: () -> Unit,
            onLinkedin: () -> Unit,
            onDiscord: () -> Unit,
            onYoutube: () -> Unit,
        ) = SocialLinksBottomSheetFragment().apply {
            // The order of this list is the order of the rows.
            platforms = listOf(
                Triple(R.string.instagram, handles.instagram, onInstagram),
                Triple(R.string.snapchat, handles.snapchat, onSnapchat),
                Triple(R.string.facebook, handles.facebook, onFacebook),
                Triple(R.string.tiktok, handles.tiktok, onTiktok),
                Triple(R.string.twitter, handles.twitter, onTwitter),
                Triple(R.string.linkedin, handles.linkedin, onLinkedin),
                Triple(R.string.discord, handles.discord, onDiscord),
                Triple(R.string.youtube, handles.youtube, onYoutube),
            )
        }
    }
}
