package com.dorralia.raftr.utils

import java.util.Locale

/**
 * File name helpers.
 */
object PathUtil {

    /** The lower-case extension of [name] without the dot; empty when it has none. */
    @JvmStatic
    fun getFileExtension(name: String?): String =
        name?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: ""
}
