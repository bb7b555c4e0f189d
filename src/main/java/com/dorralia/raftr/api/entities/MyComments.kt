package com.dorralia.raftr.api.entities

import java.io.Serializable

/** How many comments the user left on a post. */
data class MyComments(var count: Int = 0) : Serializable {

    fun increment() {
        count++
    }
}
