/*
 * Builds one row per audience level and marks the row whose level equals audienceLevel; a tap runs
 * that row's callback and closes the sheet. When audienceLevel is none of 0, 1, 3 or 4, no row is
 * marked.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Who an announcement goes to: all members (level 0), online members (1), chosen members (3) or
 * members with chosen tags (4). The current level is marked.
 */
class AnnouncementAudienceBottomSheetFragment(
    private val callbackAllMembers: (() -> Unit)? = null,
    private val callbackOnlineMembers: (() -> Unit)? = null,
    private val callbackSelectMembers: (() -> Unit)? = null,
    private val callbackSelectTags: (() -> Unit)? = null,
    private val audienceLevel: Int = 0,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callbacks, so it closes at once.
        if (callbackAllMembers == null) {
            // Only the all-members callback is checked, so the other three may still be null here.
            dismiss()
            return
        }
        binding.sheetTitle.setText(R.string.audience)
        // Rows keep this order whatever the current level; a row whose callback is null still
        // closes the sheet when tapped.
        listOf(
            Triple(0, R.string.all_raft_members, callbackAllMembers),
            Triple(1, R.string.online_members, callbackOnlineMembers),
            Triple(3, R.string.specific_members, callbackSelectMembers),
            Triple(4, R.string.members_with_tags, callbackSelectTags),
        ).forEach { (level, label, callback) ->
            binding.optionsContainer.addOptionRow(getString(label), level == audienceLevel) {
                callback?.invoke()
                dismiss()
            }
        }
    }
}
