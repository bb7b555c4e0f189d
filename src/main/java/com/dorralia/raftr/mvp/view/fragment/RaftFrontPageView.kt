/*
 * Drives the raft front-page header from a binding. showLoading hides the header and shows the
 * loading placeholder, and showRaft does the reverse, fills every field, then calls setJoinButton.
 * initListeners attaches the join and share handlers. showRaft and setJoinButton change only text,
 * state and colour on those two buttons, so the handlers stay in place across refreshes. Info,
 * settings and members taps post events carrying the raft last passed to showRaft.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentRaftFrontPageBinding
import com.dorralia.raftr.events.home.StartRaftInfoScreenEvent
import com.dorralia.raftr.events.raftfp.OpenMembersViewEvent
import com.dorralia.raftr.events.raftfp.OpenRaftSettingsEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * The header of a raft's front page: picture, name, teaser, member count and the join, share,
 * info and settings actions. Join and share go to the presenter's callbacks; the others leave as
 * bus events.
 */
class RaftFrontPageView(fragment: BaseFragment, private val binding: FragmentRaftFrontPageBinding) :
    BaseFragmentView(fragment, binding) {

    /**
     * Read from the binding on every access rather than cached.
     */
    private val header get() = binding.fpHeaderContainer

    fun initListeners(onJoinClicked: () -> Unit, onShareClicked: () -> Unit) {
        header.raftJoinButton.setOnClickListener { onJoinClicked() }
        header.raftShareButton.setOnClickListener { onShareClicked() }
    }

    fun showRaft(raft: Raft, claimable: Boolean) {
        binding.loadingHeader.root.visibility = View.GONE
        header.root.visibility = View.VISIBLE
        header.raftName.text = raft.name
        header.raftTeaser.text = raft.teaser
        header.raftTeaser.visibility = if (raft.teaser.isNullOrEmpty()) View.GONE else View.VISIBLE
        // followersCount both picks the locale's quantity form and fills in the number, so 1 and
        // 12 can get different wordings.
        header.raftMembersCount.text = activity.resources.getQuantityString(R.plurals.members_count, raft.followersCount, raft.followersCount)
        // With no image URL nothing is loaded, and the image view keeps whatever it showed before.
        raft.image?.url?.let { Glide.with(activity).load(it).circleCrop().into(header.raftImage) }
        header.raftInfoButton.setText(R.string.raft_info)
        header.raftInfoButton.setOnClickListener { bus.post(StartRaftInfoScreenEvent(raft)) }
        header.raftSettingsButton.setText(R.string.settings)
        // The listener is attached even while the button is hidden, so only admins, who see the
        // button, can trigger it.
        header.raftSettingsButton.visibility = if (raft.userIsAdmin()) View.VISIBLE else View.GONE
        header.raftSettingsButton.setOnClickListener { bus.post(OpenRaftSettingsEvent(raft)) }
        header.raftShareButton.setText(R.string.share_raft)
        // The member count and the members button share this listener. Either tap disables the
        // members button before posting, which blocks repeat taps on that button, while the count
        // text stays tappable.
        val membersListener = View.OnClickListener {
            binding.raftMembersButton.isEnabled = false
            bus.post(OpenMembersViewEvent(raft, false))
        }
        header.raftMembersCount.setOnClickListener(membersListener)
        // Must come after the count text is set above, because the button copies it.
        binding.raftMembersButton.text = header.raftMembersCount.text
        binding.raftMembersButton.setOnClickListener(membersListener)
        setJoinButton(raft, claimable)
    }

    /** Join, ask to join, cancel the pending request, claim, or joined (no action). */
    fun setJoinButton(raft: Raft, claimable: Boolean) {
        val button = header.raftJoinButton
        // The cases are checked in order, so claimable wins over everything and a joined raft
        // never shows a pending request. Example: a raft the user does not follow, with requestId
        // "42" and by-request membership, shows cancel request, not request to join.
        button.text = when {
            claimable -> activity.getString(R.string.claim_raft)
            raft.isFollowing -> activity.getString(R.string.joined)
            !raft.requestId.isNullOrEmpty() -> activity.getString(R.string.cancel_request)
            raft.membership == Raft.MembershipType.BY_REQUEST -> activity.getString(R.string.request_to_join, raft.name)
            else -> activity.getString(R.string.join_raft)
        }
        // Only a joined raft that is not claimable disables the button. A claimable raft stays
        // enabled even when the user already follows it.
        button.isEnabled = claimable || !raft.isFollowing
        // Re-applied on each call, with the theme's primary colour.
        ThemeUtils.setTextBackgroundColor(
            button,
            ContextCompat.getDrawable(activity, R.drawable.rounded_turquoise_join_background),
            ColorHelper.primaryColor
        )
    }

    /** On the home tab the whole header shows; on the other tabs only the name row. */
    fun setHeaderExpanded(expanded: Boolean) {
        header.raftHeaderDetails.visibility = if (expanded) View.VISIBLE else View.GONE
    }

    /**
     * Reverses showRaft's visibility swap and leaves the header's contents as they were.
     */
    fun showLoading() {
        header.root.visibility = View.GONE
        binding.loadingHeader.root.visibility = View.VISIBLE
    }
}
