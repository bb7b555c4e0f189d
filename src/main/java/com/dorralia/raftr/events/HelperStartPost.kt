package com.dorralia.raftr.events

/**
 * Holds three ids as non-null strings: the post, the task and the item.
 */
class HelperStartPost(val postId: String, val taskId: String, val itemId: String)
