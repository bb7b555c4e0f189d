/*
 * Lists plain strings as rows and posts a StringItemSelectedEvent with the tapped row's text on
 * the bus; the given list is read directly, and nothing here changes it.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemAdvancedSearchBinding
import com.dorralia.raftr.events.search.StringItemSelectedEvent
import com.dorralia.raftr.utils.BusProvider

class SimpleStringListAdapter(private val list: List<String>) : RecyclerView.Adapter<SimpleStringListAdapter.StringListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringListViewHolder {
        val binding = ItemAdvancedSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StringListViewHolder(binding)
    }

    override fun onBindViewHolder(holder: StringListViewHolder, position: Int) {
        val s = list[position]
        holder.binding.itemTitle.text = s
        // The listener is replaced on every bind and captures that bind's string, so a reused
        // holder posts the text it currently shows.
        holder.itemView.setOnClickListener {
            BusProvider.getInstance().post(StringItemSelectedEvent(s))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }


    class StringListViewHolder(val binding: ItemAdvancedSearchBinding)
        : RecyclerView.ViewHolder(binding.root)
}
