/*
 * Shows a short preview of recent media items with one view type. The adapter keeps every item it
 * is given but reports at most MAX_SIZE of them to the RecyclerView.
 */
package com.dorralia.raftr.channel.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemRecentMediaBinding

class ChatRoomRecentMediaAdapter() :
    RecyclerView.Adapter<ChatRoomRecentMediaAdapter.BaseViewHolder<Any>>() {
    /**
     * May grow past MAX_SIZE; only the count reported to the RecyclerView is capped.
     */
    private var list: ArrayList<Any> = arrayListOf()

    companion object {
        private const val TYPE_MEDIA = 0
        private const val MAX_SIZE = 4
    }

    override fun getItemViewType(position: Int): Int {
        // Every position uses TYPE_MEDIA, so onCreateViewHolder throws only if some other type is
        // passed to it.
        return TYPE_MEDIA
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            TYPE_MEDIA -> {
                val binding = ItemRecentMediaBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ChatRoomRecentMediaViewHolder(binding)

            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Any>, position: Int) {
        when (holder) {
            is ChatRoomRecentMediaViewHolder -> holder.bind(list[position])
        }
    }

    // Shows at most MAX_SIZE items
    override fun getItemCount(): Int {
        // For example, with six items the count is 4, and with two items it is 2.
        return if (list.size < MAX_SIZE) {
            list.size
        } else {
            MAX_SIZE
        }
    }

    /**
     * Without clearList, items are appended: two calls with three items each hold six items and
     * still show four. Each call redraws the whole list.
     */
    fun updateList(items: List<Any>, clearList: Boolean =false) {
        if (clearList) list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView){
        abstract fun bind(item: T)
    }
}
