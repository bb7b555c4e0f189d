/*
 * Carries one non-null query String set at construction.
 */
package com.dorralia.raftr.events.taskmembers

class SearchCompletedTaskMembersEvent(val query: String)
