/*
 * Shows as switchable rows the joined communities, followed by pre-authorized ones not already
 * joined. Then come code-access ones not among those, then a final join row. Each tap posts one
 * event to the bus at most and closes the sheet.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityEvent
import com.dorralia.raftr.events.userprofile.JoinAnotherCommunityEvent
import com.dorralia.raftr.events.userprofile.CommunitySelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The community switcher: the user's communities (the active one marked) and those they may join
 * at once; a tap switches to it. Communities that need an access code, and the last row, go to
 * joining another community.
 */
class CommunitiesBottomSheetFragment(
    private val activeCommunityPk: Int,
    private val communities: List<Community>,
    private val preAuthorizedCommunities: List<Community>,
    private val codeAccessCommunities: List<Community>,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.communities)
        // Null when the active pk is not among the joined communities; ChangeActiveCommunityEvent
        // then carries null as the previous community.
        val active = communities.firstOrNull { it.pk == activeCommunityPk }
        // Deduplicated by pk: for example, joined [1, 2] and pre-authorized [2, 5] give rows 1, 2
        // and 5, with 2 handled as joined.
        val switchable = communities + preAuthorizedCommunities.filter { new -> communities.none { it.pk == new.pk } }
        switchable.forEach { community ->
            binding.optionsContainer.addOptionRow(community.displayName ?: community.name.orEmpty(), community.pk == activeCommunityPk) {
                // A pre-authorized community is joined first; a joined one becomes the active one.
                if (communities.none { it.pk == community.pk }) {
                    BusProvider.getInstance().post(CommunitySelectedEvent(community))
                } else if (community.pk != activeCommunityPk) {
                    BusProvider.getInstance().post(ChangeActiveCommunityEvent(community, active))
                }
                // Tapping the community that is already active posts nothing and only closes the
                // sheet.
                dismiss()
            }
        }
        // Skips a code-access community already shown above. The rest all lead to the same join
        // flow as the last row, without passing on which community was tapped.
        codeAccessCommunities.filter { new -> switchable.none { it.pk == new.pk } }.forEach { community ->
            val label = "${community.displayName ?: community.name.orEmpty()} · ${getString(R.string.needs_access_code)}"
            binding.optionsContainer.addOptionRow(label) { joinAnother() }
        }
        binding.optionsContainer.addOptionRow(getString(R.string.join_another_community)) { joinAnother() }
    }

    private fun joinAnother() {
        BusProvider.getInstance().post(JoinAnotherCommunityEvent())
        dismiss()
    }
}
