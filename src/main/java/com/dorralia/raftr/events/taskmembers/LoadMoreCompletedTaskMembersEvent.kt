/*
 * An empty type with no fields or arguments.
 */
package com.dorralia.raftr.events.taskmembers

class LoadMoreCompletedTaskMembersEvent
