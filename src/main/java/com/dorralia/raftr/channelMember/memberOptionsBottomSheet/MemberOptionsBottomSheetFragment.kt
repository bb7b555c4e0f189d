/*
 * Shows a bottom sheet of moderation actions for one member: promote, demote, remove, ban and
 * restrict. onViewCreated chooses which option rows are visible from the member's raft rank, the
 * member's chat rank and the raft permission checks. It then fills in the photo and name and wires
 * each row to a confirmation dialog. Each confirmed dialog posts an event on the bus and closes
 * the sheet, while cancel closes only the alert. The isMemberFromRaft flag, set during setup,
 * later decides whether promote, demote and remove post raft events carrying a TargetStatus id or
 * chat events carrying only the member key.
 */
package com.dorralia.raftr.channelMember.memberOptionsBottomSheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.loadImageSharp
import com.dorralia.raftr.databinding.FragmentMemberOptionsBinding
import com.dorralia.raftr.events.DemoteMemberClicked
import com.dorralia.raftr.events.PromoteMemberClicked
import com.dorralia.raftr.events.RemoveMemberClicked
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.raftmembers.BanMemberEvent
import com.dorralia.raftr.events.raftmembers.DemoteMemberEvent
import com.dorralia.raftr.events.raftmembers.PromoteMemberEvent
import com.dorralia.raftr.events.raftmembers.RemoveMemberEvent
import com.dorralia.raftr.events.raftmembers.RestrictMemberEvent
import com.dorralia.raftr.events.raftmembers.UnRestrictMemberEvent
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ViewUtils

/**
 * All state arrives through constructor parameters rather than the arguments bundle, so a
 * system-recreated instance holds only the defaults: an empty Profile, no raft and not restricted.
 */
class MemberOptionsBottomSheetFragment(
    private val member: Profile = Profile(),
    private val isRestricted: Boolean = false,
    private val raft: Raft? = null,
    private val adminsCount: Int? = null,
    private val isRaft: Boolean = false
) : BaseBottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView; every setup helper and click listener reads it afterwards, so none
     * of them may run before the view exists.
     */
    private lateinit var binding: FragmentMemberOptionsBinding

    // Set when the member has a raft rank; dialogs then post raft events instead of chat events.
    private var isMemberFromRaft = false

    /**
     * Ids sent as the target rank in raft promote and demote events: the promote row sends 3,
     * promote-to-curator sends 2, demote sends 1 and demote-to-curator sends 2.
     */
    enum class TargetStatus(val id: Int) {
        MEMBER(1),
        CURATOR(2),
        COLEADER(3),
        LEADER(4)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentMemberOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates from saved state has lost its member, so it closes at
        // once.
        if (savedInstanceState != null) {
            dismiss()
            return
        }

        with(binding) {
            restrictLabel.text = if (isRestricted) {
                getString(R.string.member_options_un_restrict)
            } else {
                getString(R.string.member_options_restrict)
            }

            // Raft setup runs first. If the member also has a chat rank, setupForChatRankedMember
            // then overwrites the ban, restrict, promote and demote rows, though not the curator
            // rows. Only a member with neither rank gets the non-ranker layout.
            if (member.raftRank != null) {
                // Stays true even for a raft rank that setupForRaftRankedMember does not handle,
                // so the dialogs still post raft events for such a member.
                isMemberFromRaft = true
                setupForRaftRankedMember(this)
            }
            if (member.chatRank != null) {
                setupForChatRankedMember(this)
            } else if (!isMemberFromRaft) {
                setupForChatNonRankerMember(this)
            }

            setupMemberInformation(this)
            setupClickListeners(this)
        }
    }

    private fun setupForRaftRankedMember(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            // Any rank other than these three leaves every row at its layout default.
            when (member.raftRank) {
                Raft.UserRank.CO_LEADER -> setupForCoLeader(this)
                Raft.UserRank.CURATOR -> setupForCurator(this)
                Raft.UserRank.MEMBER -> setupForMember(this)
                else -> return
            }
        }
    }

    /**
     * Reached only when the member has no rank at all. It touches just promote and demote, so ban
     * and restrict keep their layout defaults.
     */
    private fun setupForChatNonRankerMember(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            memberOptionsDemoteContainer.visibility = View.GONE
            memberOptionsPromoteContainer.visibility = View.VISIBLE
        }
    }

    private fun setupForChatRankedMember(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            // A MEMBER sees promote but not demote, a CO_LEADER sees demote but not promote, and
            // both can be banned or restricted. Any other chat rank hides all four rows.
            memberOptionsBanContainer.visibility =
                if (member.chatRank == StatusChoices.MEMBER || member.chatRank == StatusChoices.CO_LEADER ) View.VISIBLE
                else View.GONE
            memberOptionsRestrictContainer.visibility =
                if (member.chatRank == StatusChoices.MEMBER || member.chatRank == StatusChoices.CO_LEADER ) View.VISIBLE
                else View.GONE
            memberOptionsDemoteContainer.visibility =
                if (member.chatRank == StatusChoices.CO_LEADER ) View.VISIBLE
                else View.GONE
            memberOptionsPromoteContainer.visibility =
                if (member.chatRank == StatusChoices.MEMBER ) View.VISIBLE
                else View.GONE
        }
    }

    /**
     * A plain raft member can be promoted either to co-leader or to curator. Ban needs
     * userIsLeaderOrCoLeader and restrict needs userIsAdmin; a null raft makes both comparisons
     * false, so both rows stay hidden.
     */
    private fun setupForMember(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            memberOptionsDemoteContainer.visibility = View.GONE
            memberOptionsPromoteContainer.visibility = View.VISIBLE
            memberOptionsPromoteCuratorContainer.visibility = View.VISIBLE
            memberOptionsBanContainer.visibility = if (raft?.userIsLeaderOrCoLeader() == true) View.VISIBLE else View.GONE
            memberOptionsRestrictContainer.visibility = if (raft?.userIsAdmin() == true) View.VISIBLE else View.GONE
        }
    }

    /**
     * The promote row is relabelled for co-leader and shown only when
     * raft?.userIsLeaderOrCoLeader() is true. The demote row sends the curator back down to
     * member.
     */
    private fun setupForCurator(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            memberOptionsPromoteContainer.visibility =
                if (raft?.userIsLeaderOrCoLeader() == true) View.VISIBLE
                else View.GONE
            memberOptionsPromoteText.setText(R.string.member_options_promote_coleader)
            memberOptionsDemoteContainer.visibility = View.VISIBLE
            memberOptionsBanContainer.visibility = if (raft?.userIsLeaderOrCoLeader() == true) View.VISIBLE else View.GONE
            memberOptionsRestrictContainer.visibility = if (raft?.userIsAdmin() == true) View.VISIBLE else View.GONE
        }
    }

    /**
     * A co-leader cannot be promoted but can be demoted to member or to curator. Unlike the lower
     * ranks, restrict here requires userIsLeaderOrCoLeader rather than userIsAdmin.
     */
    private fun setupForCoLeader(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            memberOptionsPromoteContainer.visibility = View.GONE
            memberOptionsDemoteContainer.visibility = View.VISIBLE
            memberOptionsDemoteCuratorContainer.visibility = View.VISIBLE
            memberOptionsBanContainer.visibility = if (raft?.userIsLeaderOrCoLeader() == true) View.VISIBLE else View.GONE
            memberOptionsRestrictContainer.visibility = if (raft?.userIsLeaderOrCoLeader() == true) View.VISIBLE else View.GONE
        }
    }

    private fun setupMemberInformation(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            // An empty URL shows the bundled placeholder instead of calling the image loader.
            if (member.profileImage.url.isNotEmpty()) {
                memberOptionsProfileImage.loadImageSharp(member.profileImage.url)
            } else {
                memberOptionsProfileImage.setImageResource(R.drawable.placeholder_profile)
            }

            memberOptionsProfileName.text = member.name
        }
    }

    private fun setupClickListeners(binding: FragmentMemberOptionsBinding) {
        with(binding) {
            // Listeners are set on every row whether or not it is shown, because a GONE row cannot
            // be tapped and visibility alone decides what is reachable.
            memberOptionsPromoteContainer.setOnClickListener { promoteMember(TargetStatus.COLEADER.id) }
            memberOptionsPromoteCuratorContainer.setOnClickListener { promoteMember(TargetStatus.CURATOR.id) }
            memberOptionsDemoteContainer.setOnClickListener { demoteMember(TargetStatus.MEMBER.id) }
            memberOptionsDemoteCuratorContainer.setOnClickListener { demoteMember(TargetStatus.CURATOR.id) }
            memberOptionsRemoveContainer.setOnClickListener { removeMember() }
            memberOptionsBanContainer.setOnClickListener { showBanMemberDialog() }
            memberOptionsRestrictContainer.setOnClickListener { showRestrictMemberDialog() }
        }
    }

    /**
     * The title uses shortName, the first name, while the body uses the full name. On confirm, a
     * raft member gets PromoteMemberEvent with the target id. Anyone else gets
     * PromoteMemberClicked, which carries only the key, so targetStatus is dropped.
     */
    private fun showPromoteDialog(shortName: String, targetStatus: Int) {
        ViewUtils.makeAlertDialog(
            activity,
            requireActivity().getString(R.string.member_options_promote_title, shortName),
            requireActivity().getString(R.string.member_options_promote_body, member.name),
            R.string.member_options_promote_positive,
            { _, _ ->
                if (isMemberFromRaft) {
                    bus.post(PromoteMemberEvent(member.pk.toString(), targetStatus))
                } else {
                    bus.post(PromoteMemberClicked(member.pk.toString()))
                }
                // Closes the bottom sheet after posting. The cancel button closes only the alert,
                // which leaves the sheet open for another choice.
                dismiss()
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    /**
     * Works the same way as showPromoteDialog. For example, tapping demote-to-curator on a raft
     * co-leader posts DemoteMemberEvent(pk, 2).
     */
    private fun showDemoteDialog(shortName: String, targetStatus: Int) {
        ViewUtils.makeAlertDialog(
            activity,
            requireActivity().getString(R.string.member_options_demote_title, shortName),
            requireActivity().getString(R.string.member_options_demote_body, member.name),
            R.string.member_options_demote_positive,
            { _, _ ->
                if (isMemberFromRaft) {
                    bus.post(DemoteMemberEvent(member.pk.toString(), targetStatus))
                } else {
                    bus.post(DemoteMemberClicked(member.pk.toString()))
                }
                dismiss()
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    /**
     * Removal has no target rank, so both branches post only the member key as a string.
     */
    private fun showRemoveDialog(shortName: String) {
        ViewUtils.makeAlertDialog(
            activity,
            requireActivity().getString(R.string.member_options_remove_title, shortName),
            requireActivity().getString(R.string.member_options_remove_body, member.name),
            R.string.post_dialog_positive,
            { _, _ ->
                if (isMemberFromRaft) {
                    bus.post(RemoveMemberEvent(member.pk.toString()))
                } else {
                    bus.post(RemoveMemberClicked(member.pk.toString()))
                }
                dismiss()
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    /**
     * Shows three buttons. Both ban buttons post BanMemberEvent with the raw pk and analyticsId,
     * whatever isMemberFromRaft holds. Only the first button also posts StartGroupChatScreenEvent
     * to open a chat with the member.
     */
    private fun showBanMemberDialog() {
        ViewUtils.makeAlertDialog(
            activity,
            requireActivity().getString(R.string.ban_user_name, member.firstName),
            requireActivity().getString(R.string.ban_user_message),
            R.string.ban_and_send_message,
            { _: DialogInterface, _: Int ->
                bus.post(BanMemberEvent(member.pk, member.analyticsId))
                bus.post(StartGroupChatScreenEvent(member.pk, member.name, false, null))
                // The qualifier makes the call close the bottom sheet and not the alert.
                this@MemberOptionsBottomSheetFragment.dismiss()
            },
            R.string.ban_without_message,
            { _: DialogInterface, _: Int ->
                bus.post(BanMemberEvent(member.pk, member.analyticsId))
                this@MemberOptionsBottomSheetFragment.dismiss()
            },
            R.string.cancel,
            { dialog: DialogInterface, _: Int -> dialog.dismiss() }).show()
    }

    /**
     * Public, unlike the other dialogs. isRestricted picks a two-button un-restrict dialog or a
     * three-button restrict dialog, and both forward isRaft in their events.
     */
    fun showRestrictMemberDialog() {
        if (isRestricted) {
            ViewUtils.makeAlertDialog(
                activity,
                requireActivity().getString(R.string.un_restrict_user_name, member.firstName),
                if (raft == null) {
                    R.string.un_restrict_from_channel
                } else {
                    R.string.un_restrict_user_message
                },
                R.string.member_options_un_restrict,
                { _: DialogInterface, _: Int ->
                    bus.post(UnRestrictMemberEvent(member.pk, member.analyticsId, isRaft))
                    this@MemberOptionsBottomSheetFragment.dismiss()
                },
                R.string.cancel,
                { dialog: DialogInterface, _: Int -> dialog.dismiss() }).show()
        } else {
            ViewUtils.makeAlertDialog(
                activity,
                requireActivity().getString(R.string.restrict_user_name, member.firstName),
                requireActivity().getString(R.string.restrict_user_message),
                R.string.restrict_and_send_message,
                { _: DialogInterface, _: Int ->
                    bus.post(RestrictMemberEvent(member.pk, member.analyticsId, isRaft))
                    // Follows the same send-message pattern as the ban dialog: the restrict event
                    // is posted first, then the chat screen is opened for the member.
                    bus.post(StartGroupChatScreenEvent(member.pk, member.name, false, null))
                    this@MemberOptionsBottomSheetFragment.dismiss()
                },
                R.string.restrict_without_message,
                { _: DialogInterface, _: Int ->
                    bus.post(RestrictMemberEvent(member.pk, member.analyticsId, isRaft))
                    this@MemberOptionsBottomSheetFragment.dismiss()
                },
                R.string.cancel,
                { dialog: DialogInterface, _: Int -> dialog.dismiss() }).show()
        }
    }

    /**
     * The first name becomes the short name shown in the dialog title.
     */
    private fun promoteMember(targetStatus: Int) {
        val firstName = member.firstName
        showPromoteDialog(firstName, targetStatus)
    }

    private fun demoteMember(targetStatus: Int) {
        val firstName = member.firstName
        showDemoteDialog(firstName, targetStatus)
    }

    private fun removeMember() {
        val firstName = member.firstName
        showRemoveDialog(firstName)
    }

    /**
     * No view model backs this sheet; every action leaves through bus events.
     */
    override fun getViewModel(): BaseViewModel? = null
}
