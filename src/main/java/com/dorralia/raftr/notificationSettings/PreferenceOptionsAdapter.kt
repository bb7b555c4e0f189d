package com.dorralia.raftr.notificationSettings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemPreferenceOptionBinding

/**
 * The options of a preference, each an [id, label] pair as parsed from JSON (the id arrives as a
 * number). A tap reports the option id; as a radio list the selected option is marked.
 */
class PreferenceOptionsAdapter(
    private val onOptionClicked: (Int) -> Unit
) : RecyclerView.Adapter<PreferenceOptionsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemPreferenceOptionBinding) : RecyclerView.ViewHolder(binding.root)

    private val options = arrayListOf<List<Any>>()
    private var isRadioList = false
    private var selectedValue: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPreferenceOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        val id = optionId(option)
        holder.binding.label.text = option.getOrNull(1)?.toString()
        holder.binding.radio.isVisible = isRadioList
        holder.binding.radio.isChecked = id == selectedValue
        holder.binding.root.setOnClickListener { id?.let(onOptionClicked) }
    }

    override fun getItemCount() = options.size

    fun updateList(items: List<List<Any>>) {
        options.clear()
        options.addAll(items)
        notifyDataSetChanged()
    }

    fun setRadioList(radioList: Boolean) {
        isRadioList = radioList
        notifyDataSetChanged()
    }

    fun setSelectedValue(value: Int) {
        selectedValue = value
        notifyDataSetChanged()
    }
}

/** The id of an [id, label] option, or null when it is not a number. */
internal fun optionId(option: List<Any>): Int? = (option.firstOrNull() as? Number)?.toInt()
