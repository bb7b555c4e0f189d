/*
 * Feeds AlertMessage rows to a RecyclerView through a single view type. Every position maps to an
 * AlertMessageViewHolder that receives the adapter's callback. updateList either replaces or
 * appends to the internal list and sends the matching change notification.
 */
package com.dorralia.raftr.importantnudge.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemAlertMessageBinding
import com.dorralia.raftr.importantnudge.model.AlertMessage

class AlertMessagesAdapter(
    private val callbackAction: (AlertMessage) -> Unit,

    ) : RecyclerView.Adapter<AlertMessagesAdapter.BaseViewHolder<*>>() {

    companion object {
        private const val TYPE_MESSAGE = 0
    }

    private val list = arrayListOf<AlertMessage>()


    /**
     * Any view type other than TYPE_MESSAGE throws; getItemViewType only returns TYPE_MESSAGE, so
     * this adapter never reaches that branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_MESSAGE -> {
                AlertMessageViewHolder(
                    callbackAction = callbackAction,
                    binding = ItemAlertMessageBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                )
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // Only AlertMessageViewHolder is bound; any other BaseViewHolder subclass would be left as
        // it is.
        val course = list[position]
        when (holder) {
            is AlertMessageViewHolder -> holder.bind(course)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun updateList(items: List<AlertMessage>, clearList: Boolean = false) {
        if (clearList) {
            list.clear()
        }
        // The size is read after any clear and before adding, so the inserted range starts at the
        // old end: with 4 rows and 2 new items the call is notifyItemRangeInserted(4, 2).
        val currentSize = list.size
        list.addAll(items)

        if (clearList) {
            // After a clear the old positions no longer match, so the whole set is reported as
            // changed.
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(currentSize, items.size)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_MESSAGE
    }

    /**
     * The generic base lets the adapter hold any holder kind, and T is the item type that bind
     * receives.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }
}
