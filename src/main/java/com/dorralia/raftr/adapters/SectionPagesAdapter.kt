/*
 * Lists explore section pages as rows with a title and a forward chevron; tapping a row posts
 * SectionPageSelectedEvent for that page. The passed list is used directly and grows through
 * addSectionPages.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.SectionPage
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.explore.SectionPageSelectedEvent
import com.dorralia.raftr.utils.BusProvider

/** The explore section pages as a list; a tap opens that page. */
class SectionPagesAdapter(private val sectionPages: MutableList<SectionPage>) :
    RecyclerView.Adapter<SectionPagesAdapter.PageViewHolder>() {

    fun addSectionPages(more: List<SectionPage>) {
        // Pages whose pk is already in the list are dropped; repeats within more itself are all
        // kept, since each is compared only against the existing rows.
        val fresh = more.filter { new -> sectionPages.none { it.pk == new.pk } }
        val start = sectionPages.size
        sectionPages.addAll(fresh)
        // Example: 5 pages held and 3 given, one of them already present: positions 5 and 6 are
        // inserted.
        notifyItemRangeInserted(start, fresh.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val page = sectionPages[position]
        with(holder.binding) {
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            checkbox.visibility = View.GONE
            // The unused icon, subtitle and checkbox are hidden on each bind, leaving only the
            // title and chevron.
            actionIcon.setImageResource(R.drawable.ic_chevron_forward)
            title.text = page.name
            root.setOnClickListener { BusProvider.getInstance().post(SectionPageSelectedEvent(page)) }
        }
    }

    override fun getItemCount() = sectionPages.size

    class PageViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
