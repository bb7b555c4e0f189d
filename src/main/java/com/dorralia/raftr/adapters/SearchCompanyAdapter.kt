package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.search.SearchCompanySelectedEvent
import com.dorralia.raftr.utils.BusProvider

/**
 * Company names to choose one from, with radio-like check boxes when [showRadio]. Choosing posts
 * SearchCompanySelectedEvent; tapping the chosen one again posts it with null.
 */
class SearchCompanyAdapter(
    items: List<Company>,
    private val showRadio: Boolean,
) : RecyclerView.Adapter<SearchCompanyAdapter.ItemViewHolder>() {
    private val items = items.toMutableList()
    private var selectedPk: Int? = null

    fun add(more: List<Company>?) {
        val fresh = more.orEmpty()
        val start = items.size
        items.addAll(fresh)
        notifyItemRangeInserted(start, fresh.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val company = items[position]
        with(holder.binding) {
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            title.text = company.displayName
            checkbox.visibility = if (showRadio) View.VISIBLE else View.GONE
            checkbox.isClickable = false
            checkbox.isChecked = company.pk == selectedPk
            root.setOnClickListener {
                selectedPk = if (selectedPk == company.pk) null else company.pk
                notifyDataSetChanged()
                BusProvider.getInstance().post(SearchCompanySelectedEvent(if (selectedPk == null) null else company))
            }
        }
    }

    override fun getItemCount() = items.size

    class ItemViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
