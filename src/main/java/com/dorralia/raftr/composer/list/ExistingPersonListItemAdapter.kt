/*
 * Lists app users as rows with an image and a name, and passes the tapped user's profile to the
 * callback given to the constructor. updateList copies the new users into the adapter's own list
 * in place of the old ones, then redraws every row.
 */
package com.dorralia.raftr.composer.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserWithFollowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** App users matching a search, one per row, to pick a person from. */
class ExistingPersonListItemAdapter(
    private val onUserClicked: (Profile) -> Unit
) : RecyclerView.Adapter<ExistingPersonListItemAdapter.PersonViewHolder>() {

    private val users = ArrayList<Profile>()

    fun updateList(newUsers: List<Profile>) {
        users.clear()
        users.addAll(newUsers)
        // Every row is rebound, with no per-row change animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PersonViewHolder(ItemUserWithFollowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PersonViewHolder, position: Int) = holder.bind(users[position])

    override fun getItemCount() = users.size

    inner class PersonViewHolder(private val binding: ItemUserWithFollowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(user: Profile) {
            loadUsingSharp(user.profileImage?.url, binding.userImage, R.dimen.sharp_square_profile_size, binding.root.context)
            binding.userName.text = user.name
            // The row layout also has a follow button. It is hidden, so tapping the row is the
            // only action.
            binding.memberFollowButton.visibility = View.GONE
            binding.root.setOnClickListener { onUserClicked(user) }
        }
    }
}
