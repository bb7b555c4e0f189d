/*
 * Fills a raft's info page from an optional binding; with no binding, initListeners and showRaft
 * both return at once and do nothing. initListeners attaches the four action callbacks. showRaft
 * sets labels and visibility on those same buttons without touching their listeners, so the
 * callbacks survive each refresh. Topic and member-count taps are handled here, either by
 * navigating the fragment or by posting a members event.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentRaftInfoPageBinding
import com.dorralia.raftr.events.raftfp.OpenMembersViewEvent
import com.dorralia.raftr.fragments.RaftInfoPageFragment

/**
 * The top of a raft's info page: name, topic, member count, description and rules, and the
 * invite, share, mute and leave actions, which go to the presenter's callbacks.
 */
class RaftInfoPageView(
    fragment: BaseFragment,
    rootView: View,
    private val binding: FragmentRaftInfoPageBinding?,
) : BaseFragmentView(fragment, rootView) {

    fun initListeners(onInvite: () -> Unit, onShare: () -> Unit, onMuteToggled: () -> Unit, onLeave: () -> Unit) {
        val binding = binding ?: return
        binding.raftInfoInviteButton.setOnClickListener { onInvite() }
        binding.raftInfoShareButton.setOnClickListener { onShare() }
        binding.raftInfoMuteButton.setOnClickListener { onMuteToggled() }
        binding.raftInfoLeaveButton.setOnClickListener { onLeave() }
    }

    fun showRaft(raft: Raft) {
        val binding = binding ?: return
        binding.raftInfoName.text = raft.name
        val topic = raft.topic
        // A null topic hides the row. Its name is still written through the safe call, which
        // clears any earlier text.
        binding.raftInfoTopic.visibility = if (topic == null) View.GONE else View.VISIBLE
        binding.raftInfoTopic.text = topic?.name
        // Does nothing when the raft has no topic or when the fragment is not a
        // RaftInfoPageFragment.
        binding.raftInfoTopic.setOnClickListener { topic?.let { (fragment as? RaftInfoPageFragment)?.navigateToSearchResultsFragment(it) } }
        binding.raftInfoMembers.text = activity.resources.getQuantityString(R.plurals.members_count, raft.followersCount, raft.followersCount)
        binding.raftInfoMembers.setOnClickListener { bus.post(OpenMembersViewEvent(raft, false)) }
        showText(binding.raftInfoDescription, raft.description)
        // Null rules hide the view. Empty rules still show it, because the heading and newline
        // make the text non-empty.
        showText(binding.raftInfoRules, raft.rules?.let { activity.getString(R.string.rules) + "\n" + it })
        binding.raftInfoInviteButton.setText(R.string.invite_people)
        // Invite needs a joined raft that is not frozen, mute needs only a joined raft, and leave
        // also needs isUsersCanLeave.
        binding.raftInfoInviteButton.visibility = if (raft.isFollowing && !raft.isFrozen) View.VISIBLE else View.GONE
        binding.raftInfoShareButton.setText(R.string.share_raft)
        // Any non-null mutedUntil counts as muted, whatever its value.
        binding.raftInfoMuteButton.setText(if (raft.mutedUntil == null) R.string.mute_raft else R.string.unmute_raft)
        binding.raftInfoMuteButton.visibility = if (raft.isFollowing) View.VISIBLE else View.GONE
        binding.raftInfoLeaveButton.setText(R.string.leave_raft)
        binding.raftInfoLeaveButton.visibility = if (raft.isFollowing && raft.isUsersCanLeave) View.VISIBLE else View.GONE
    }

    /**
     * Hides the view for null or empty text, so a view hidden by an earlier call shows again only
     * once text arrives.
     */
    private fun showText(view: android.widget.TextView, text: String?) {
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.text = text
    }
}
