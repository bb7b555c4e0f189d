package com.dorralia.raftr.events.bookmarks

class RemoveBookmark(val id: String?, val position: Int? = null) {

    /** For a bookmark removed outside a bookmarks list, so without a row position. */
    constructor(pk: Long) : this(pk.toString())
}
