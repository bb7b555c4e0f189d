// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which the registry doesn't serve.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows its sections one after another. Each section has its own two view types (header, item),
 * so a view type names both the section and the kind of row.
 */
open class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = ArrayList<Section>()

    fun addSection(section: Section) {
        sections.add(section)
    }

    fun removeAllSections() {
        sections.clear()
    }

    /** The index of the content item at adapter [position] within its section. */
    fun getPositionInSection(position: Int): Int {
        val (index, offset) = locate(position)
        return offset - if (sections[index].hasHeader) 1 else 0
    }

    /** The section that holds adapter [position]. */
    fun getSectionForPosition(position: Int): Section = sections[locate(position).first]

    /** Section index and the row's offset inside that section. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val end = start + section.sectionItemsTotal
            if (position < end) return index to position - start
            start = end
        }
        throw IndexOutOfBoundsException("position $position, item count $start")
    }

    override fun getItemCount(): Int = sections.sumOf { it.sectionItemsTotal }

    override fun getItemViewType(position: Int): Int {
        val (index, offset) = locate(position)
        val section = sections[index]
        val kind = if (section.hasHeader && offset == 0) HEADER else ITEM
        return index * TYPES_PER_SECTION + kind
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / TYPES_PER_SECTION]
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType % TYPES_PER_SECTION) {
            HEADER -> section.getHeaderViewHolder(inflater.inflate(section.headerResourceId!!, parent, false))
            else -> section.getItemViewHolder(inflater.inflate(section.itemResourceId!!, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sections[locate(position).first]
        when (getItemViewType(position) % TYPES_PER_SECTION) {
            HEADER -> section.onBindHeaderViewHolder(holder)
            else -> section.onBindItemViewHolder(holder, getPositionInSection(position))
        }
    }

    private companion object {
        const val TYPES_PER_SECTION = 2
        const val HEADER = 0
        const val ITEM = 1
    }
}
