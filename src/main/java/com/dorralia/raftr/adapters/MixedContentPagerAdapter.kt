/*
 * Reuses the explore mixed-content adapter to show its cards as pages of a pager. It fills the
 * base adapter's content list at construction and with each appended page, passes null as the
 * base's third argument, and stretches each created row to fill the pager.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.WildcardEntity

/** Mixed content cards as full pages of the map's pager; a tapped post goes to [callbackPostClicked]. */
class MixedContentPagerAdapter(
    context: Context,
    ownProfile: Profile,
    content: MutableList<WildcardEntity>,
    callbackPostClicked: (Post) -> Unit,
) : ExploreMixedContentAdapter(context, ownProfile, null, callbackPostClicked) {

    /**
     * Turns off the base adapter's opensPosts setting for these pages.
     */
    override val opensPosts = false

    init {
        // this.content is the base adapter's list, not the constructor parameter of the same name,
        // and it is filled after the base constructor has run.
        this.content.addAll(content)
    }

    fun addContent(more: List<WildcardEntity>) {
        val start = content.size
        content.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        super.onCreateViewHolder(parent, viewType).also { it.itemView.layoutParams = pageLayoutParams() }
}

/** Pages of a ViewPager2 must fill it. */
internal fun pageLayoutParams() =
    RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
