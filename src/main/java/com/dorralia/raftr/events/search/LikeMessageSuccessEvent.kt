/*
 * Built from an Int messagePk and a Boolean isLiked argument.
 */
package com.dorralia.raftr.events.search

class LikeMessageSuccessEvent(messagePk: Int, isLiked: Boolean)
