// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which the registry doesn't serve.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * One block of rows in a [SectionedRecyclerViewAdapter]: an optional header, the content items and
 * an optional footer, each inflated from the layouts in [SectionParameters].
 */
abstract class Section(sectionParameters: SectionParameters) {
    val itemResourceId: Int? = sectionParameters.itemResourceId
    val headerResourceId: Int? = sectionParameters.headerResourceId
    val footerResourceId: Int? = sectionParameters.footerResourceId

    val hasHeader: Boolean get() = headerResourceId != null
    val hasFooter: Boolean get() = footerResourceId != null

    /** Rows this section takes in the list: header, content items and footer. */
    val sectionItemsTotal: Int
        get() = getContentItemsTotal() + (if (hasHeader) 1 else 0) + (if (hasFooter) 1 else 0)

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    /** [position] is the index among this section's content items. */
    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {}

    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {}
}
