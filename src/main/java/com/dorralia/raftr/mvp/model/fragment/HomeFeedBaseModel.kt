package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.base.BaseFragmentModel

/**
 * Common state of the post feeds: paging, topic and bookmark filters, the default raft that
 * contextual posts go to, and the photo taken for a contextual post.
 */
abstract class HomeFeedBaseModel : BaseFragmentModel() {

    var currentPage = 1
    var selectedTopics: List<String>? = null
    var bookmarked = false
    private var currentPhotoPath: String? = null

    val defaultRaftName: String?
        get() = raftrData.defaultRaft?.name

    abstract fun getPosts()

    abstract fun setTrending(trending: Boolean)

    abstract fun hasFilters(): Boolean

    abstract fun resetFilters()

    fun resetPagination() {
        currentPage = 1
    }

    fun setCurrentPhotoPath(path: String?) {
        currentPhotoPath = path
    }

    fun getCurrentPhotoPath(): String? = currentPhotoPath

    fun showBookmarked(): Boolean = bookmarked

    /** The raft that quick posts go to: null until the composer or a raft's page has stored one. */
    fun getDefaultRaft() = raftrData.defaultRaft

    fun hasNonMemberRafts(): Boolean = raftrData.hasNonMemberRafts()
}
