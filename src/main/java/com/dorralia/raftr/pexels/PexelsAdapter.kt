/*
 * Feeds a RecyclerView from a growing in-memory list of PhotoResource items. Each row is a
 * PexelsViewHolder built with the click callback given to the adapter. Callers add pages through
 * updateList, which either appends items or replaces the whole list.
 */
package com.dorralia.raftr.pexels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemPexelsBinding
import com.dorralia.raftr.repository.pexels.PhotoResource

class PexelsAdapter(private val callbackImageClick: (PhotoResource) -> Unit) :
    RecyclerView.Adapter<PexelsAdapter.BaseViewHolder<*>>() {

    private var list: ArrayList<PhotoResource> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return PexelsViewHolder(callbackImageClick, ItemPexelsBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // Holders of any other type are left unbound.
        if (holder is PexelsViewHolder)
            holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * With clearList the old items are dropped and the whole view refreshes. Otherwise only the
     * new range is announced, e.g. 20 existing plus 10 new calls notifyItemRangeInserted(20, 10).
     */
    fun updateList(items: List<PhotoResource>, clearList: Boolean = false) {
        if (clearList)
            list.clear()
        // This is read after the optional clear, so it is 0 when replacing.
        val oldSize = list.size

        list.addAll(items)

        if (clearList)
            notifyDataSetChanged()
        else
            notifyItemRangeInserted(oldSize, items.size)
    }

    /**
     * A generic holder type, so onBindViewHolder can accept any subclass and check its type before
     * binding.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

}
