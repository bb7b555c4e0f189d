/*
 * Draws each member through MembersFollowAdapter.bindFollowRow with the follow control off. The
 * R.string.you text is passed only for the member whose pk equals the viewer's. A null list starts
 * the adapter empty, and a null page adds nothing.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding

/** The members who did (or did not) complete a task; the user's own row is marked. */
class TaskMembersAdapter(
    private val context: Context,
    members: List<Profile>?,
    private val ownProfile: Profile?,
) : RecyclerView.Adapter<TaskMembersAdapter.MemberViewHolder>() {
    private val members = members.orEmpty().toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        // Both pks must be non-null and equal, so a member without a pk is never taken for the
        // viewer, even when the viewer's profile is null.
        val isOwn = member.pk != null && member.pk == ownProfile?.pk
        MembersFollowAdapter.bindFollowRow(
            holder.binding, member, context, if (isOwn) context.getString(R.string.you) else null, showFollow = false,
        )
    }

    override fun getItemCount() = members.size

    fun add(more: List<Profile>?) {
        val fresh = more.orEmpty()
        val start = members.size
        members.addAll(fresh)
        // Only the appended range is announced.
        notifyItemRangeInserted(start, fresh.size)
    }

    class MemberViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
