/*
 * Feeds a RecyclerView with a list of create types: GLOBAL_CREATE is drawn as a round button and
 * every other type as a chip. updateList replaces the whole list. getItemViewType maps each
 * position to one of two view kinds, and onCreateViewHolder builds the matching holder and hands
 * it its callbacks. onBindViewHolder then passes the item at that position to the holder's bind.
 * The adapter never calls a callback itself; it only gives the callbacks to the holders it
 * creates.
 */
package com.dorralia.raftr.contextualCreate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.databinding.ItemGlobalCreateBinding

/**
 * The row of create options ("post", "event", "poll", ...) shown in a screen. Each option calls
 * its own callback; GLOBAL_CREATE is the round create button. The callbacks are positional.
 */
class ContextualCreateAdapter(
    private val postCallback: () -> Unit,
    private val eventCallback: () -> Unit,
    private val pollCallback: () -> Unit,
    private val chatCallback: () -> Unit,
    private val photoCallback: () -> Unit,
    private val videoCallback: () -> Unit,
    @Suppress("UNUSED_PARAMETER") cameraCallback: () -> Unit, // no chip type of its own
    private val gifCallback: () -> Unit,
    private val fileCallback: () -> Unit,
    private val announcementCallback: () -> Unit,
    private val checklistCallback: () -> Unit,
    private val guideCallback: () -> Unit,
    private val directoryCallback: () -> Unit,
    private val virtualTourCallback: () -> Unit,
    private val channelCallback: () -> Unit,
    private val globalCreateCallback: () -> Unit,
) : RecyclerView.Adapter<ContextualCreateAdapter.BaseViewHolder<ContextualCreateAdapter.ContextualCreateTypes>>() {

    /** typeResId names the type in the chip label; 0 for the generic create buttons. */
    enum class ContextualCreateTypes(val typeResId: Int) {
        /**
         * A zero typeResId marks the two generic entries. CONTEXTUAL_CREATE is still drawn as a
         * chip, because only GLOBAL_CREATE maps to the other view kind.
         */
        CONTEXTUAL_CREATE(0), GLOBAL_CREATE(0), POST(R.string.create_post), EVENT(R.string.event),
        POLL(R.string.poll), CHAT(R.string.chat), PHOTO(R.string.add_photo), VIDEO(R.string.add_video),
        GIF(R.string.gif), FILE(R.string.add_attachment), ANNOUNCEMENT(R.string.announcement),
        CHECKLIST(R.string.checklist), GUIDE(R.string.guide), DIRECTORY(R.string.directory),
        VIRTUAL_TOUR(R.string.virtual_tour), CHANNEL(R.string.create_channel),
    }

    /**
     * The shared base lets onBindViewHolder call bind on either holder kind without a cast.
     */
    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T)
    }

    /**
     * The adapter owns this list, and only updateList changes it.
     */
    private val items = mutableListOf<ContextualCreateTypes>()

    /**
     * Copies the caller's elements into the adapter's own list, so later changes to the caller's
     * list do not reach the adapter. notifyDataSetChanged then redraws every row.
     */
    fun updateList(list: List<ContextualCreateTypes>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Example: the list [POST, GLOBAL_CREATE] gives CHIP for position 0 and GLOBAL for position 1.
     */
    override fun getItemViewType(position: Int) =
        if (items[position] == ContextualCreateTypes.GLOBAL_CREATE) GLOBAL else CHIP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ContextualCreateTypes> {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == GLOBAL) {
            GlobalCreateViewHolder(globalCreateCallback, ItemGlobalCreateBinding.inflate(inflater, parent, false))
        } else {
            // The chip holder gets the whole callback set by position, so this order must match
            // the holder's constructor parameter order.
            ContextualCreateViewHolder(
                postCallback, eventCallback, pollCallback, chatCallback, photoCallback, videoCallback,
                gifCallback, fileCallback, announcementCallback, checklistCallback, guideCallback,
                directoryCallback, virtualTourCallback, channelCallback, globalCreateCallback,
                false, ItemEventsFilterBinding.inflate(inflater, parent, false),
            )
        }
    }

    /**
     * The position must lie inside items, or the list lookup throws.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<ContextualCreateTypes>, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    /**
     * These are the view-kind codes returned by getItemViewType and compared in
     * onCreateViewHolder, so the two values must stay distinct.
     */
    private companion object {
        const val CHIP = 0
        const val GLOBAL = 1
    }
}
