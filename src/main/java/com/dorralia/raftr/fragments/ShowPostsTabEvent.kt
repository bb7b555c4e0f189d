/*
 * Carries one flag, enableBookmarked, which is false unless given.
 */
package com.dorralia.raftr.fragments

class ShowPostsTabEvent(val enableBookmarked: Boolean = false)
