/*
 * Handles a gallery pick by opening the chosen URI with the fragment's safHelper and its content
 * resolver. On success, the name and file go to GalleryNameAndContentCallback; on failure, the
 * error is only logged.
 */
package com.dorralia.raftr.commentsList.ui

import android.content.Intent
import timber.log.Timber

/**
 * Used to execute the below logic when the gallery activity returns a file
 */


internal class GalleryActivityResultCallback(
    private val commentsListFragment: CommentsListFragment
) : (Boolean, Intent?) -> Unit {
    override fun invoke(resultCode: Boolean, result: Intent?) {
        // A cancelled pick, a null intent or an intent without data does nothing.
        if (resultCode && result != null && result.data != null) {

            commentsListFragment.safHelper.openFileUsingStorageAccessFramework(commentsListFragment.requireContext().contentResolver, result.data!!)
                .addOnSuccessListener(GalleryNameAndContentCallback(commentsListFragment))
                .addOnFailureListener { Timber.e(it) }
        }
    }
}
