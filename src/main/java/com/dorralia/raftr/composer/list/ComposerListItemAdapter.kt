/*
 * Backs a RecyclerView of list items with a private copy of their list. updateList replaces the
 * whole copy and redraws every row, while addOrUpdateItem and deleteItem find one entry by pk and
 * notify only that row. Each row shows the item's title, a subtitle that depends on its type, an
 * optional image and the composing profile's image, and passes taps to onItemClicked.
 */
package com.dorralia.raftr.composer.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemComposerListItemBinding
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * The items or tasks of a list being composed; [profile], the composing user, is shown as the
 * one who adds them.
 */
class ComposerListItemAdapter(
    private val profile: Profile,
    private val onItemClicked: (ListItem) -> Unit
) : RecyclerView.Adapter<ComposerListItemAdapter.ItemViewHolder>() {

    /**
     * Changed only through updateList, addOrUpdateItem and deleteItem, each of which sends the
     * matching notify call.
     */
    private val items = ArrayList<ListItem>()

    fun updateList(newItems: List<ListItem>) {
        items.clear()
        items.addAll(newItems)
        // Redraws every row, since the old and new lists are not compared.
        notifyDataSetChanged()
    }

    /** Replaces the item with the same pk, or adds it at the end. */
    fun addOrUpdateItem(item: ListItem) {
        // Items match by pk alone and only the first match counts; e.g. for pks [3, 7], an item
        // with pk 7 replaces index 1 and one with pk 9 is appended at index 2.
        val index = items.indexOfFirst { it.pk == item.pk }
        if (index >= 0) {
            items[index] = item
            notifyItemChanged(index)
        } else {
            items.add(item)
            notifyItemInserted(items.size - 1)
        }
    }

    fun deleteItem(item: ListItem) {
        // An item whose pk is not in the list is ignored.
        val index = items.indexOfFirst { it.pk == item.pk }
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemComposerListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    inner class ItemViewHolder(private val binding: ItemComposerListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ListItem) {
            val context = binding.root.context
            // The title is used when set; name only when title is null.
            binding.itemTitle.text = item.title ?: item.name
            val subtitle = when (item.itemType) {
                // Joins only the non-null parts: a title of Manager with no department gives just
                // Manager, and neither gives an empty string, which hides the subtitle below.
                ListItem.ItemType.USER -> listOfNotNull(item.personTitle, item.department).joinToString(" · ")
                ListItem.ItemType.LOCATION -> item.address?.address
                else -> item.description
            }
            binding.itemSubtitle.text = subtitle
            binding.itemSubtitle.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            // A video's thumbnail stands in when the item has no image; with neither, the image
            // view is hidden.
            val imageUrl = item.image?.url ?: item.video?.thumbnail?.url
            binding.itemImage.visibility = if (imageUrl == null) View.GONE else View.VISIBLE
            loadUsingSharp(imageUrl, binding.itemImage, R.dimen.sharp_square_profile_size, context)
            loadUsingSharp(profile.profileImage?.url, binding.authorImage, R.dimen.sharp_icon_size, context)
            // Set on each bind so a recycled holder reports the item it now shows.
            binding.root.setOnClickListener { onItemClicked(item) }
        }
    }
}
