/*
 * raft and sectionUrl may be null but sectionName may not; isExploreSection defaults to false and
 * sectionPk to null.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Raft

class StartRaftPostsScreenEvent(
    val raft: Raft?,
    val isShowEvents: Boolean,
    val sectionUrl: String?,
    val sectionName: String,
    val isEnablePin: Boolean,
    val isExploreSection: Boolean = false,
    val sectionPk: Int? = null,
)
