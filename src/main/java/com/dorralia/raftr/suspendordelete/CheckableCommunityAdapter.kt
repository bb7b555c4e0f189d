/*
 * Holds a list of communities and the set of checked pks, which survives row rebinding. Each row
 * reads its check state from the set, and every toggle updates the set and reports the full
 * current selection in the order the boxes were checked.
 */
package com.dorralia.raftr.suspendordelete

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.databinding.ItemCheckableCommunityBinding

/** Communities with a check box each; [onSelectionChanged] gets the checked pks after every change. */
class CheckableCommunityAdapter(
    private val onSelectionChanged: (List<Int>) -> Unit
) : RecyclerView.Adapter<CheckableCommunityAdapter.ViewHolder>() {

    private val communities = mutableListOf<Community>()
    /**
     * A linked set ignores duplicate pks and keeps them in the order they were checked, which is
     * the order reported to the callback.
     */
    private val selected = linkedSetOf<Int>()

    class ViewHolder(val binding: ItemCheckableCommunityBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateList(list: List<Community>?) {
        communities.clear()
        list?.let { communities.addAll(it) }
        // Drops selections whose community is no longer listed; for example, selected {3, 7} with
        // a new list of pks 3 and 5 leaves {3}. A null list clears both the list and the
        // selection.
        selected.retainAll(communities.map { it.pk }.toSet())
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    fun getSelectedCommunities(): List<Int> = selected.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        ItemCheckableCommunityBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val community = communities[position]
        holder.binding.communityCheck.apply {
            // The old listener is removed before isChecked is set, so binding a recycled row
            // cannot fire a listener for its previous community and change the selection.
            setOnCheckedChangeListener(null)
            // Falls back to name when there is no display name.
            text = community.displayName ?: community.name
            isChecked = community.pk in selected
            setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(community.pk) else selected.remove(community.pk)
                onSelectionChanged(getSelectedCommunities())
            }
        }
    }

    override fun getItemCount() = communities.size
}
