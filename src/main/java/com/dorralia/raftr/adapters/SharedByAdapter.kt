/*
 * Lists profiles with a check box on each row, at most one checked, and reports each change of
 * choice through the callback. The choice is kept as a pk, so it survives pages appended by add.
 * The row's picture and name are drawn by MembersFollowAdapter.bindFollowRow with the follow
 * control off.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding

/**
 * The people who shared something, one of them to pick: a tap checks the row and hands the person
 * to [onPicked]; tapping the checked row again hands null.
 */
class SharedByAdapter(
    private val context: Context?,
    profiles: List<Profile>,
    private val onPicked: (Profile?) -> Unit,
) : RecyclerView.Adapter<SharedByAdapter.ProfileViewHolder>() {
    private val profiles = profiles.toMutableList()
    /**
     * Pk of the checked profile, or null when nothing is picked.
     */
    private var pickedPk: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProfileViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val profile = profiles[position]
        MembersFollowAdapter.bindFollowRow(holder.binding, profile, context, null, showFollow = false)
        with(holder.binding) {
            checkbox.visibility = View.VISIBLE
            // The row handles the tap, not the box itself.
            checkbox.isClickable = false
            checkbox.isChecked = profile.pk == pickedPk
            root.setOnClickListener {
                pickedPk = if (pickedPk == profile.pk) null else profile.pk
                // A full rebind is needed so the previously checked row is unchecked as well.
                notifyDataSetChanged()
                // The profile is looked up again by the new pk, so unpicking a row passes null.
                onPicked(profiles.firstOrNull { it.pk == pickedPk })
            }
        }
    }

    override fun getItemCount() = profiles.size

    /** A null page adds nothing. */
    fun add(more: List<Profile>?) {
        val items = more.orEmpty()
        val start = profiles.size
        profiles.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    class ProfileViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
