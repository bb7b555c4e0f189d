/*
 * Renders a row of tabs where adapter position 0 is a menu tab and positions 1 through n show
 * sectionPages[position - 1] by name. The selected field holds the highlighted adapter position.
 * selectIndex and menu clicks change it and notify both the old and the new row, so each rebinds
 * with the right colors. Clicks on page tabs and the next/previous helpers do not move the
 * highlight themselves. They post SectionPageSelectedEvent or ShowSectionPageIndexEvent on the bus
 * and leave the response to whatever handles those events.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.SectionPage
import com.dorralia.raftr.databinding.ItemSectionPageTabBinding
import com.dorralia.raftr.events.explore.SectionPageSelectedEvent
import com.dorralia.raftr.events.explore.ShowSectionPageIndexEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class SectionPagesTabsAdapter(private val context: Context, private val sectionPages: MutableList<SectionPage>) :
    RecyclerView.Adapter<SectionPagesTabsAdapter.SectionPagesViewHolder>() {

    /**
     * Adapter position of the highlighted tab; it starts at 1, the first section page, reusing the
     * SECTION_PAGE constant's value for that.
     */
    private var selected = SECTION_PAGE

    // Position 0 is the menu tab; section pages start at position 1
    companion object {
        private const val MENU = 0
        private const val SECTION_PAGE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionPagesViewHolder {
        val binding =
            ItemSectionPageTabBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SectionPagesViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SectionPagesViewHolder, position: Int) {
        // The menu tab carries only an icon, so its text is cleared; when selected, icon and
        // indicator take the theme background color, otherwise a grey icon and grey indicator.
        if (getItemViewType(position) == MENU) {
            holder.binding.sectionPageName.text = ""
            if (selected == position) {
                ThemeUtils.setTextCompoundDrawableAndColor(context, holder.binding.sectionPageName,
                        R.drawable.ic_menu_grey, ColorHelper.getBackgroundColor())
                ThemeUtils.setViewBackgroundColor(holder.binding.indicator, ColorHelper.getBackgroundColor())
            } else {
                holder.binding.sectionPageName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_grey, 0, 0, 0)
                holder.binding.indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.background_grey))
            }
        } else {
            // Page tabs show text only, so any compound icon is removed before the name is set.
            holder.binding.sectionPageName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // Offset by one because position 0 is the menu; e.g. position 3 shows sectionPages[2].
            val sectionPage = sectionPages[position - 1]
            holder.binding.sectionPageName.text = sectionPage.name
            if (position == selected) {
                ThemeUtils.setTextColor(holder.binding.sectionPageName, ColorHelper.getBackgroundColor())
                ThemeUtils.setViewBackgroundColor(holder.binding.indicator, ColorHelper.getBackgroundColor())
            } else {
                holder.binding.sectionPageName.setTextColor(ContextCompat.getColor(context, R.color.grey))
                holder.binding.indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.background_grey))
            }

        }
    }

    override fun getItemCount(): Int {
        return sectionPages.size+1
    }

    fun addSectionPages(sectionPages: List<SectionPage>) {
        // itemCount already includes the menu tab, so it equals the first new adapter position:
        // with 3 pages it is 4, and adding 2 pages inserts at positions 4 and 5.
        val size = itemCount
        this.sectionPages.addAll(sectionPages)
        notifyItemRangeInserted(size, sectionPages.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) MENU else SECTION_PAGE
    }

    /**
     * Matches by pk rather than by identity and returns the adapter position, which is the 1-based
     * page index; returns 0, the menu position, when no page matches.
     */
    fun getPosition(selectedSectionPage: SectionPage): Int {
        var pos = 0
        for (sectionPage in sectionPages) {
            pos++
            if (sectionPage.pk == selectedSectionPage.pk)
                return pos
        }
        return 0
    }

    /**
     * Both rows are notified so the previously selected one redraws unhighlighted; if index equals
     * the current selection, the same row is notified twice.
     */
    fun selectIndex(index: Int) {
        val toDeselect = selected
        selected = index
        notifyItemChanged(toDeselect)
        notifyItemChanged(selected)
    }

    fun selectNextTab() {
        // Since page i sits at position i + 1, sectionPages[selected] is the page right after the
        // current tab: with selected 2 it posts sectionPages[2], shown at position 3; on the last
        // tab nothing happens.
        if (selected < itemCount-1)
            BusProvider.getInstance().post(SectionPageSelectedEvent(sectionPages[selected]))
    }

    fun selectPreviousTab() {
        // From the first page (selected 1) it moves the highlight to the menu itself and asks for
        // the page index; from a later tab it posts the page one position back, e.g. selected 4
        // posts sectionPages[2] at position 3; on the menu (0) it does nothing.
        if (selected > 0) {
            if (selected - 1 == 0) {
                selectIndex(selected-1)
                BusProvider.getInstance().post(ShowSectionPageIndexEvent())
            } else {
                BusProvider.getInstance().post(SectionPageSelectedEvent(sectionPages[selected - 2]))
            }
        }
    }

    fun getSelectedIndex(): Int {
        return selected
    }

    inner class SectionPagesViewHolder(val binding: ItemSectionPageTabBinding) : RecyclerView.ViewHolder(binding.root),
        View.OnClickListener {

        init {
            binding.root.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A menu click updates the highlight locally and then posts ShowSectionPageIndexEvent;
            // a page click leaves selected unchanged and only posts the page.
            if (adapterPosition == 0) {
                val toDeselect = selected
                selected = adapterPosition
                notifyItemChanged(toDeselect)
                notifyItemChanged(selected)
                BusProvider.getInstance().post(ShowSectionPageIndexEvent())
            } else {
                BusProvider.getInstance().post(SectionPageSelectedEvent(sectionPages[adapterPosition - 1]))
            }
        }

    }
}
