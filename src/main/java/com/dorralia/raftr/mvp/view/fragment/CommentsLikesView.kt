/*
 * Shows a like count over a ListView of the people who liked, built in code inside a LinearLayout
 * root. showProfiles appends a page to profiles and to the adapter in the same order, so a tapped
 * position indexes profiles and posts ProfileClicked for that person. onLoadMore is set by the
 * owner and runs when the end of the list is in view.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.events.ProfileClicked

/** The people who liked a comment, under a count of the likes; tapping one opens the profile. */
class CommentsLikesView(fragment: BaseFragment, rootView: View) : BaseFragmentView(fragment, rootView) {

    private val profiles = mutableListOf<Profile>()
    private val title = TextView(activity).apply { textSize = 20f }
    private val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, mutableListOf())
    var onLoadMore: (() -> Unit)? = null

    init {
        val list = ListView(activity).apply {
            adapter = this@CommentsLikesView.adapter
            setOnItemClickListener { _, _, position, _ ->
                val profile = profiles[position]
                // The key goes out as a string, and the image URL is null when the profile has no
                // image.
                bus.post(ProfileClicked(profile.pk.toString(), profile.name, profile.profileImage?.url))
            }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                    // total > 0 keeps an empty list from asking; with 10 rows, first 6 and 4
                    // visible reaches the end.
                    if (total > 0 && first + visible >= total) onLoadMore?.invoke()
                }
            })
        }
        (rootView as LinearLayout).apply {
            addView(title)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    fun initView(total: Int) {
        // The title shows the given total, not the number of rows loaded so far.
        title.text = activity.getString(R.string.likes_count, total)
    }

    fun showProfiles(more: List<Profile>) {
        profiles.addAll(more)
        // Rows show fullName, or name when fullName is null.
        adapter.addAll(more.map { it.fullName ?: it.name })
    }
}
