package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.search.SearchIndustrySelectedEvent
import com.dorralia.raftr.utils.BusProvider

/**
 * Industry names to choose one from, with radio-like check boxes when [showRadio]. Choosing posts
 * SearchIndustrySelectedEvent; tapping the chosen one again posts it with null.
 */
class SearchIndustryAdapter(
    items: List<Industry>,
    private val showRadio: Boolean,
) : RecyclerView.Adapter<SearchIndustryAdapter.ItemViewHolder>() {
    private val items = items.toMutableList()
    private var selectedPk: Int? = null

    fun add(more: List<Industry>?) {
        val fresh = more.orEmpty()
        val start = items.size
        items.addAll(fresh)
        notifyItemRangeInserted(start, fresh.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val industry = items[position]
        with(holder.binding) {
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            title.text = industry.displayName
            checkbox.visibility = if (showRadio) View.VISIBLE else View.GONE
            checkbox.isClickable = false
            checkbox.isChecked = industry.pk == selectedPk
            root.setOnClickListener {
                selectedPk = if (selectedPk == industry.pk) null else industry.pk
                notifyDataSetChanged()
                BusProvider.getInstance().post(SearchIndustrySelectedEvent(if (selectedPk == null) null else industry))
            }
        }
    }

    override fun getItemCount() = items.size

    class ItemViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
