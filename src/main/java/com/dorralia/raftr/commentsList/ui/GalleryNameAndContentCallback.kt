/*
 * Forwards the name and file opened through the storage access framework to the fragment's
 * copyFileAndAddToMessage, without checking either value for null.
 */
package com.dorralia.raftr.commentsList.ui

import androidx.core.util.Pair
import java.io.File

internal class GalleryNameAndContentCallback(
    private val commentsListFragment: CommentsListFragment
) : (Pair<out String?, out File?>) -> Unit {
    override fun invoke(nameAndContent: Pair<out String?, out File?>) {
        commentsListFragment.copyFileAndAddToMessage(nameAndContent)
    }
}
