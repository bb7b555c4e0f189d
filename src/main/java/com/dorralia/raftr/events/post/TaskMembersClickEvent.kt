package com.dorralia.raftr.events.post

import com.dorralia.raftr.api.entities.Raft

class TaskMembersClickEvent(val postPk: Int, val taskPk: Int, val raft: Raft? = null) {

    /** The list item whose members are shown: the task. */
    val itemPk: Int get() = taskPk
}
