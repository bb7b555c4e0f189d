/*
 * Keeps the chosen people as a strip of pictures with first names, or the full name when there is
 * no first name, holding at most one entry per pk. A tap only posts an unselect event; the entry
 * stays until removeUser is called for that person.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemExplorePersonBinding
import com.dorralia.raftr.mvp.presenter.fragment.InvitePeoplePresenter
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/** The strip of people chosen for an invite, newest first; tapping one unchooses them. */
class InviteSelectedPeopleAdapter(
    private val context: Context,
    users: List<Profile>,
) : RecyclerView.Adapter<InviteSelectedPeopleAdapter.UserViewHolder>() {
    private val users = users.toMutableList()

    fun addUser(user: Profile) {
        if (users.any { it.pk == user.pk }) return
        // Inserting at index 0 keeps the newest choice first; for example, choosing A and then B
        // shows B, A.
        users.add(0, user)
        notifyItemInserted(0)
    }

    fun removeUser(user: Profile?) {
        // Matches by pk, so a different Profile object for the same person is still found.
        val index = users.indexOfFirst { it.pk == user?.pk }
        if (index < 0) return
        users.removeAt(index)
        notifyItemRemoved(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserViewHolder(ItemExplorePersonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        loadUsingSharp(user.profileImage?.url, holder.binding.personImage, R.dimen.sharp_square_profile_size, context)
        holder.binding.personName.text = user.firstName ?: user.name
        holder.binding.root.setOnClickListener {
            // Posts false for the person, the same event the invite check boxes post when someone
            // is unchecked.
            BusProvider.getInstance().post(InvitePeoplePresenter.UserSelectionEvent(user, false))
        }
    }

    override fun getItemCount() = users.size

    class UserViewHolder(val binding: ItemExplorePersonBinding) : RecyclerView.ViewHolder(binding.root)
}
