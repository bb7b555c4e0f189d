/*
 * Linear scan giving the index of the first post whose pk matches, or -1.
 */
@file:JvmName("EventsViewModelKt")

package com.dorralia.raftr.viewmodel

import com.dorralia.raftr.api.entities.Post

fun List<Post>.getPostPosition(pk: Int): Int {
    var index = 0
    for (item in this) {
        if (item.pk == pk) return index
        index++
    }
    return -1
}
