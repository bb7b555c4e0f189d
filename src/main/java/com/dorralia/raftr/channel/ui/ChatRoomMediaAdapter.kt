/*
 * Shows a channel's images and videos in a single mixed list with one view type. Each position is
 * bound by ChatRoomMediaViewHolder, which also receives the image and video tap callbacks.
 */
package com.dorralia.raftr.channel.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.databinding.ItemChatroomMediaBinding

/** The channel's media grid: images and videos mixed, in message order. */
class ChatRoomMediaAdapter(
    private val callbackImageClick: (ImageResponse) -> Unit,
    private val callbackVideoClick: (VideoResponse) -> Unit
) : RecyclerView.Adapter<ChatRoomMediaAdapter.BaseViewHolder<Any>>() {

    /**
     * Untyped, so images and videos can share one list; the holder gets each item as Any.
     */
    private val list = arrayListOf<Any>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> =
        ChatRoomMediaViewHolder(
            callbackImageClick,
            callbackVideoClick,
            ItemChatroomMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

    /**
     * Binding is left entirely to the holder.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<Any>, position: Int) = holder.bind(list[position])

    override fun getItemCount() = list.size

    /** Appends by default; pass true to replace the list. */
    fun updateList(items: List<Any>, clearList: Boolean = false) {
        if (clearList) list.clear()
        list.addAll(items)
        // A full rebind, since a clear or an append can change positions.
        notifyDataSetChanged()
    }

    /**
     * Base for holders that bind one item of type T; this adapter uses it with Any.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }
}
