/*
 * Lists notification overrides for either chat rooms or rafts in one RecyclerView and binds each
 * row by the item's type. The caller appends pages through the two updateList overloads and sets
 * setHasMore after each page. Binding the last row then calls loadMore once, which lets the caller
 * fetch the next page. clear empties the list and stops further loads until setHasMore is called
 * again.
 */
package com.dorralia.raftr.notificationSettings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.RaftPreference
import com.dorralia.raftr.api.entities.RoomPreference
import com.dorralia.raftr.databinding.ItemCustomSettingBinding
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Chat rooms or rafts whose notifications differ from the defaults, each with its setting. A
 * screen lists one kind and passes that kind's click callback. Binding the last row asks for the
 * next page while [setHasMore] says there is one.
 */
class CustomChatRoomsAdapter(
    private val onRoomClick: ((RoomPreference) -> Unit)?,
    private val onClick: ((RaftPreference) -> Unit)?,
    private val loadMore: () -> Unit
) : RecyclerView.Adapter<CustomChatRoomsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemCustomSettingBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Holds RoomPreference or RaftPreference items; a row of any other type has its views left
     * unset.
     */
    private val list = arrayListOf<Any>()
    /**
     * False until the caller calls setHasMore, so no page is requested before then.
     */
    private var hasMore = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCustomSettingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.binding.root.context
        when (val item = list[position]) {
            is RoomPreference -> {
                holder.binding.name.text = ChatUtils.getChatRoomName(item.chatroom)
                // Shows no value text when the item has no preference.
                holder.binding.value.text = item.preference?.getDigestLabel(context)
                loadUsingSharp(item.chatroom.image, holder.binding.image, R.dimen.sharp_square_thumbnail_size, context)
                // The raft screen passes null for this callback, so tapping a room row there does
                // nothing.
                holder.binding.root.setOnClickListener { onRoomClick?.invoke(item) }
            }
            is RaftPreference -> {
                holder.binding.name.text = item.raft?.name
                holder.binding.value.text = item.preference?.getDigestLabel(context)
                loadUsingSharp(EntityUtils.getRaftImageUrl(item.raft), holder.binding.image, R.dimen.sharp_square_thumbnail_size, context)
                holder.binding.root.setOnClickListener { onClick?.invoke(item) }
            }
        }
        // Fires once per page: with 20 rows and hasMore true, binding row 19 calls loadMore and
        // turns the flag off until the caller sets it again.
        if (hasMore && position == list.size - 1) {
            hasMore = false
            loadMore()
        }
    }

    override fun getItemCount() = list.size

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    /** Appends a page of rooms. */
    @JvmName("updateRoomList")
    fun updateList(rooms: List<RoomPreference>) = append(rooms)

    /** Appends a page of rafts. */
    @JvmName("updateRaftList")
    fun updateList(rafts: List<RaftPreference>) = append(rafts)

    private fun append(items: List<Any>) {
        val start = list.size
        list.addAll(items)
        // Appending 10 items to 20 reports 10 rows inserted at position 20, without redrawing the
        // existing rows.
        notifyItemRangeInserted(start, items.size)
    }

    fun clear() {
        list.clear()
        hasMore = false
        notifyDataSetChanged()
    }
}
