/*
 * Shows app users as thumbnails with names and passes the tapped user's profile to the
 * constructor's callback. updateList copies the given users into the adapter's own list in place
 * of the old ones. Later changes to the caller's list appear only after the next update.
 */
package com.dorralia.raftr.composer.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemPersonListItemBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** App users in a horizontal row to pick a person from; each update shows the given users. */
class PersonListItemAdapter(
    private val onUserClicked: (Profile) -> Unit
) : RecyclerView.Adapter<PersonListItemAdapter.PersonViewHolder>() {

    private val users = ArrayList<Profile>()

    fun updateList(newUsers: List<Profile>) {
        users.clear()
        users.addAll(newUsers)
        // Every row is rebound, with no per-row change animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PersonViewHolder(ItemPersonListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PersonViewHolder, position: Int) = holder.bind(users[position])

    override fun getItemCount() = users.size

    inner class PersonViewHolder(private val binding: ItemPersonListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(user: Profile) {
            // Loads the image at the thumbnail size, not the profile size used by the search list
            // rows.
            loadUsingSharp(user.profileImage?.url, binding.userImage, R.dimen.sharp_square_thumbnail_size, binding.root.context)
            binding.userName.text = user.name
            binding.root.setOnClickListener { onUserClicked(user) }
        }
    }
}
