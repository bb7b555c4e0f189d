/*
 * Shows the items of one list post, with an optional trailing show-more row, and reports taps
 * through callbacks set after construction. setProfile decides whether tasks show the members icon
 * by comparing the viewer with the post's author. setRaft supplies the raft sent with the members
 * event. setProfile, setHasMorePages and addListItems each redraw the whole list.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.post.TaskMembersClickEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * The items (or tasks) of the list post [postPk]. A task has a check box to mark it done; the
 * list's author also gets a members icon showing who completed it. While more pages exist, a
 * last row loads the next one.
 */
class ListItemsAdapter(
    private val postPk: String,
    items: List<ListItem>,
) : RecyclerView.Adapter<ListItemsAdapter.ItemViewHolder>() {
    private val items = items.toMutableList()
    private var hasMorePages = false
    private var raft: Raft? = null
    private var isAuthor = false
    private var callbackShowMore: (() -> Unit)? = null
    private var callbackClickItem: ((ListItem) -> Unit)? = null
    private var callbackMarkTask: ((ListItem) -> Unit)? = null

    fun setCallbackShowMore(callback: () -> Unit) { callbackShowMore = callback }
    fun setCallbackClickItem(callback: (ListItem) -> Unit) { callbackClickItem = callback }
    fun setCallbackMarkTask(callback: (ListItem) -> Unit) { callbackMarkTask = callback }
    fun setRaft(raft: Raft?) { this.raft = raft }

    fun setProfile(profile: Profile?, post: Post) {
        // Both pks must be non-null and equal, so a viewer and an author who both lack a pk are
        // not treated as the same person.
        isAuthor = profile?.pk != null && profile.pk == post.author?.pk
        notifyDataSetChanged()
    }

    fun setHasMorePages(hasMore: Boolean) {
        hasMorePages = hasMore
        notifyDataSetChanged()
    }

    fun updateHasMorePages(hasMore: Boolean) = setHasMorePages(hasMore)

    fun addListItems(more: List<ListItem>) {
        items.addAll(more)
        notifyDataSetChanged()
    }

    /**
     * One extra row while more pages exist: 3 items with more pages give a count of 4, and
     * position 3 is the show-more row.
     */
    override fun getItemCount() = items.size + if (hasMorePages) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        with(holder.binding) {
            // Every row uses one layout, so the show-more row hides each control an item row may
            // have shown, and the item branch below sets each of them again.
            if (position == items.size) {
                icon.visibility = View.GONE
                subtitle.visibility = View.GONE
                actionIcon.visibility = View.GONE
                checkbox.visibility = View.GONE
                title.setText(R.string.show_more)
                root.setOnClickListener { callbackShowMore?.invoke() }
                return
            }
            val item = items[position]
            icon.visibility = if (item.image == null) View.GONE else View.VISIBLE
            loadUsingSharp(item.image?.url, icon, R.dimen.sharp_square_thumbnail_size, root.context)
            title.text = item.title ?: item.name
            subtitle.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            subtitle.text = item.description
            // Detaching the listener first keeps the setting of isChecked on a recycled row from
            // firing the mark callback for an item nobody tapped.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.visibility = if (item.isTask) View.VISIBLE else View.GONE
            checkbox.isChecked = item.isCompletedByMe
            // The new checked state is ignored; the callback gets only the item.
            checkbox.setOnCheckedChangeListener { _, _ -> callbackMarkTask?.invoke(item) }
            actionIcon.visibility = if (item.isTask && isAuthor) View.VISIBLE else View.GONE
            actionIcon.setImageResource(R.drawable.ic_members_solid)
            actionIcon.setOnClickListener {
                val pk = item.pk ?: return@setOnClickListener
                // The post's pk string is turned into an Int for the event, sent with the item's
                // pk and the raft from setRaft, which is null until setRaft gives one.
                BusProvider.getInstance().post(TaskMembersClickEvent(postPk.toInt(), pk, raft))
            }
            root.setOnClickListener { callbackClickItem?.invoke(item) }
        }
    }

    class ItemViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
