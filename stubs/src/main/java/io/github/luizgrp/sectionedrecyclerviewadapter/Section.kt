// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which the registry doesn't serve.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * One block of rows in a [SectionedRecyclerViewAdapter]: an optional header and the content items,
 * each inflated from the layouts in [SectionParameters].
 */
abstract class Section(sectionParameters: SectionParameters) {
    val itemResourceId: Int? = sectionParameters.itemResourceId
    val headerResourceId: Int? = sectionParameters.headerResourceId

    val hasHeader: Boolean get() = headerResourceId != null

    /** Rows this section takes in the list: header and content items. */
    val sectionItemsTotal: Int
        get() = getContentItemsTotal() + (if (hasHeader) 1 else 0)

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    /** [position] is the index among this section's content items. */
    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {}
}
