/*
 * Shows a list of profiles that only grows by appending. Each row shows the picture, the name and
 * a fixed pending-invite subtitle, with the row's buttons and checkbox hidden. A tap posts
 * ProfileClicked on the shared bus. Rows are added through add, which notifies just the appended
 * range.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/** People invited to a channel who have not joined yet; a tap opens the profile. */
class PendingInvitesAdapter(
    private val context: Context,
    invites: List<Profile>,
) : RecyclerView.Adapter<PendingInvitesAdapter.InviteViewHolder>() {
    /**
     * A copy of the caller's list, so add changes only this adapter's rows, and later changes to
     * the passed list are not seen here.
     */
    private val invites = invites.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        InviteViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: InviteViewHolder, position: Int) {
        val profile = invites[position]
        with(holder.binding) {
            loadUsingSharp(profile.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            userName.text = profile.name
            userSubtitle.setText(R.string.pending_invites)
            // The row layout's buttons and checkbox are unused here, so each bind hides them.
            actionButton.visibility = View.GONE
            secondaryButton.visibility = View.GONE
            checkbox.visibility = View.GONE
            root.setOnClickListener {
                BusProvider.getInstance().post(ProfileClicked(profile.pk, profile.name, profile.profileImage?.url))
            }
        }
    }

    override fun getItemCount() = invites.size

    fun add(more: List<Profile>) {
        // Start is read before appending: with 3 rows and 2 more, positions 3 and 4 are reported
        // inserted.
        val start = invites.size
        invites.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    class InviteViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
