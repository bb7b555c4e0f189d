/*
 * Holds a growable list of items and one selected pk, starting with none. Each row shows
 * name(item) and a non-clickable checkbox that is ticked when pk(item) equals the selection. A tap
 * on the row toggles the selection, redraws all rows and posts the result of selectedEvent on the
 * bus.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.utils.BusProvider

/**
 * Names to choose one from, with radio-like check boxes when [showRadio]. Choosing posts the event
 * that [selectedEvent] makes of the item; tapping the chosen one again posts it with null.
 */
open class SearchChoiceAdapter<T>(
    items: List<T>,
    private val showRadio: Boolean,
    private val name: (T) -> String,
    private val pk: (T) -> Int,
    private val selectedEvent: (T?) -> Any,
) : RecyclerView.Adapter<SearchChoiceAdapter.ItemViewHolder>() {
    private val items = items.toMutableList()
    /**
     * The selection is kept by pk rather than by item, so a later added item with the same pk also
     * shows as checked.
     */
    private var selectedPk: Int? = null

    fun add(more: List<T>?) {
        val fresh = more.orEmpty()
        val start = items.size
        items.addAll(fresh)
        notifyItemRangeInserted(start, fresh.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        with(holder.binding) {
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            title.text = name(item)
            checkbox.visibility = if (showRadio) View.VISIBLE else View.GONE
            // Not clickable, so taps reach the row listener; otherwise the box could be ticked
            // without changing selectedPk.
            checkbox.isClickable = false
            checkbox.isChecked = pk(item) == selectedPk
            root.setOnClickListener {
                // Example: with 5 selected, tapping pk 5 gives null and posts selectedEvent(null);
                // tapping pk 7 instead gives 7 and posts selectedEvent(item).
                selectedPk = if (selectedPk == pk(item)) null else pk(item)
                // All rows are rebound so that the old tick is cleared as well.
                notifyDataSetChanged()
                BusProvider.getInstance().post(selectedEvent(if (selectedPk == null) null else item))
            }
        }
    }

    override fun getItemCount() = items.size

    class ItemViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
