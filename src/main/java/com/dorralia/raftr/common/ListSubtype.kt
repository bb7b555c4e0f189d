package com.dorralia.raftr.common

/**
 * The kinds of list post, by the list_type number the server stores.
 */
enum class ListSubtype(val id: Int) {
    Guide(1),
    Checklist(2),
    Directory(3),
    VirtualTour(4)
}
