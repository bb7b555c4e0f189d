/*
 * Shows poll options as selectable tabs and tracks one selected position. The selected tab is in
 * the primary color and the others are grey. A tap reports the row's position and option through
 * onOptionClicked; the highlight itself moves only through setSelected.
 */
package com.dorralia.raftr.chat.polls

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.databinding.ItemVotersPollOptionBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/** The poll's options as tabs; the selected one is highlighted and a tap reports it. */
class VotersPollOptionsAdapter(
    private val onOptionClicked: (Int, PollOptionRest) -> Unit
) : RecyclerView.Adapter<VotersPollOptionsAdapter.OptionViewHolder>() {

    private val options = ArrayList<PollOptionRest>()
    private var selected = 0

    /**
     * A clear also moves the selection back to the first option; appending keeps the current
     * selection.
     */
    fun updateList(items: List<PollOptionRest>, clearList: Boolean = false) {
        if (clearList) {
            options.clear()
            selected = 0
        }
        options.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Only the old and the new tab are redrawn rather than the whole list; selecting the current
     * tab again just redraws it.
     */
    fun setSelected(position: Int) {
        val previous = selected
        selected = position
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionViewHolder(ItemVotersPollOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) = holder.bind(options[position], position == selected)

    override fun getItemCount() = options.size

    inner class OptionViewHolder(private val binding: ItemVotersPollOptionBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(option: PollOptionRest, isSelected: Boolean) {
            binding.optionText.text = option.text
            binding.optionText.isSelected = isSelected
            if (isSelected) ThemeUtils.setTextColor(binding.optionText, ColorHelper.getPrimaryColor())
            else binding.optionText.setTextColor(binding.root.context.getColor(com.dorralia.raftr.R.color.grey))
            // bindingAdapterPosition is read at tap time, so it gives the row's current place even
            // if items moved since binding. It is RecyclerView.NO_POSITION while the row is being
            // removed.
            binding.root.setOnClickListener { onOptionClicked(bindingAdapterPosition, option) }
        }
    }
}
