/*
 * Carries one flag, which is false when the constructor is called with no argument.
 */
package com.dorralia.raftr.events.eventsfeed

class NavigateToPostsFeedEvent(val isShowTrending: Boolean = false)
