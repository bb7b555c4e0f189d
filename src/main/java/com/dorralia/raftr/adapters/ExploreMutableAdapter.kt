package com.dorralia.raftr.adapters

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RelatedContent

/**
 * An explore section's content list that later pages are appended to. Each kind of list takes
 * the content it shows; the others are ignored.
 */
abstract class ExploreMutableAdapter(protected val section: ExploreSection? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Adds objects (topics) the content refers to by pk to the section's, where cards look them up. */
    fun setRelated(related: RelatedContent?) {
        val section = section ?: return
        val current = section.related
        if (current == null) section.related = related else if (current !== related) current.addAll(related)
    }

    open fun addPosts(posts: List<Post>) {}
    open fun addRafts(rafts: List<Raft>) {}
    open fun addPeople(people: List<Profile>) {}
}
