/*
 * Holds a non-null query String, like the completed-members variant.
 */
package com.dorralia.raftr.events.taskmembers

class SearchIncompleteTaskMembersEvent(val query: String)
