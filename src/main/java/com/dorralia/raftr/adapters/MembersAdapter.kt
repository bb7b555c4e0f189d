/*
 * Lists a raft's members, with an optional invite row at position 0 that moves every member down
 * by one. setShowInvite both switches that row and supplies the raft whose leader pk marks the
 * leader's row, so until it is called no member counts as the leader. Taps post bus events:
 * InvitePeopleClickEvent from the invite row and MemberOptionsClicked from each member who is not
 * the leader.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.events.MemberOptionsClicked
import com.dorralia.raftr.events.raftinfo.InvitePeopleClickEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * A raft's members in its settings, led by an "invite people" row while inviting is allowed. A
 * tap on a member opens the member options (promote, remove, ...); the leader has none.
 */
class MembersAdapter(private val context: Context) : RecyclerView.Adapter<MembersAdapter.MemberViewHolder>() {
    private val members = mutableListOf<Profile>()
    private var raft: Raft? = null
    private var showInvite = false

    fun setShowInvite(raft: Raft, show: Boolean) {
        this.raft = raft
        showInvite = show
        notifyDataSetChanged()
    }

    fun addMembers(more: List<Profile>) {
        // itemCount already counts the invite row, so new members start after it; with the invite
        // row and 2 members the count is 3, and 4 more fill positions 3 to 6.
        val start = itemCount
        members.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    private val offset get() = if (showInvite) 1 else 0

    override fun getItemCount() = members.size + offset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        with(holder.binding) {
            // Hidden on both kinds of row, so a recycled row never keeps a control from its
            // earlier use.
            actionButton.visibility = View.GONE
            secondaryButton.visibility = View.GONE
            checkbox.visibility = View.GONE
            if (position < offset) {
                userImage.setImageResource(R.drawable.ic_add_solid)
                userName.setText(R.string.invite_people)
                userSubtitle.visibility = View.GONE
                root.setOnClickListener { BusProvider.getInstance().post(InvitePeopleClickEvent()) }
                return
            }
            val member = members[position - offset]
            // Needs a non-null pk equal to the raft's leader pk; the leader gets the admin
            // subtitle and no options.
            val isLeader = member.pk != null && member.pk == raft?.leaderPk
            loadUsingSharp(member.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            userName.text = member.name
            userSubtitle.visibility = if (isLeader) View.VISIBLE else View.GONE
            userSubtitle.setText(R.string.admin)
            root.setOnClickListener {
                if (!isLeader) BusProvider.getInstance().post(MemberOptionsClicked(member, false))
            }
        }
    }

    class MemberViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
