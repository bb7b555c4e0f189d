package com.dorralia.raftr.campusapp.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemCampusRowBinding

/**
 * Shared base of the campus lists: one row layout, a list that is replaced or appended, and a
 * tap on the row reporting its item. Subclasses fill the row in [bind].
 */
abstract class CampusRowAdapter<T>(
    private val onItemClick: (T) -> Unit
) : RecyclerView.Adapter<CampusRowAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemCampusRowBinding) : RecyclerView.ViewHolder(binding.root)

    private val list = arrayListOf<T>()

    protected abstract fun bind(binding: ItemCampusRowBinding, item: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCampusRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        bind(holder.binding, item)
        holder.binding.root.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = list.size

    fun updateList(items: List<T>, clearList: Boolean = false) {
        if (clearList) list.clear()
        val start = list.size
        list.addAll(items)
        if (clearList) notifyDataSetChanged() else notifyItemRangeInserted(start, items.size)
    }
}
