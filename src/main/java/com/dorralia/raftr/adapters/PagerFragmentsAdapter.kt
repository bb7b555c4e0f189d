package com.dorralia.raftr.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The tabs of a ViewPager2: fragments added with their titles, in order. */
class PagerFragmentsAdapter(host: Fragment) : FragmentStateAdapter(host) {
    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    fun getTitle(position: Int): String = titles.getOrElse(position) { "" }

    fun clear() {
        fragments.clear()
        titles.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]

    // Ids follow the fragment instances, so clearing and re-adding tabs drops the old pages.
    override fun getItemId(position: Int) = System.identityHashCode(fragments[position]).toLong()

    override fun containsItem(itemId: Long) = fragments.any { System.identityHashCode(it).toLong() == itemId }
}
