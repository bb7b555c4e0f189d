package com.dorralia.raftr.repository.explore

/**
 * What the explore screen keeps across visits: the campus subpage shown, the section opened last,
 * and whether its content must be reloaded (set after a raft is joined or left elsewhere).
 */
class ExploreRepository {
    private var subpageId: Int = 0
    private var subpageTitle: String = ""
    var openedSectionPk: Int? = null
    var needsUpdate: Boolean = false
        private set

    fun getSubpageId(): Int = subpageId

    fun getSubpageTitle(): String = subpageTitle

    fun setUpdateNeeded(updateNeeded: Boolean) {
        needsUpdate = updateNeeded
    }
}
