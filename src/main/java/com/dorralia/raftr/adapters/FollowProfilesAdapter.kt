/*
 * Lists profiles as follow rows, drawing each one through the row binder in MembersFollowAdapter,
 * and grows as pages are appended. The follow button is hidden on the row whose pk matches the
 * viewer's own profile, and opening any profile also runs the dismiss callback.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding

/**
 * People who interacted with something, each with a follow button (not on the user's own row).
 * Opening a profile also closes the sheet through [callbackDismiss].
 */
class FollowProfilesAdapter(
    private val context: Context?,
    private val ownProfile: Profile,
    profiles: List<Profile>,
    private val callbackDismiss: () -> Unit,
) : RecyclerView.Adapter<FollowProfilesAdapter.ProfileViewHolder>() {
    /**
     * A private copy, so appending pages never changes the list the caller passed in.
     */
    private val profiles = profiles.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProfileViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val profile = profiles[position]
        MembersFollowAdapter.bindFollowRow(
            holder.binding, profile, context, null,
            showFollow = profile.pk != ownProfile.pk,
            onOpen = callbackDismiss,
        )
    }

    override fun getItemCount() = profiles.size

    fun add(more: List<Profile>) {
        val start = profiles.size
        profiles.addAll(more)
        // start is read before addAll so the range covers only the new rows; for example, 20 shown
        // plus 10 more inserts positions 20 to 29.
        notifyItemRangeInserted(start, more.size)
    }

    class ProfileViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
