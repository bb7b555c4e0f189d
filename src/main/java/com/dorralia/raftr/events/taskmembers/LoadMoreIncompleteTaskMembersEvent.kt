/*
 * Has no state, so only its class carries meaning.
 */
package com.dorralia.raftr.events.taskmembers

class LoadMoreIncompleteTaskMembersEvent
