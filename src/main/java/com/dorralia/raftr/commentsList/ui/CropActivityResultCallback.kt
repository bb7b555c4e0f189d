/*
 * Adds the URI that the crop activity returns in the media_uri extra to the comment widget's
 * message. If the intent is null or the extra is missing, nothing happens.
 */
package com.dorralia.raftr.commentsList.ui

import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Used to execute the below logic when the crop photo/video activity returns
 */


internal class CropActivityResultCallback(
    private val commentsListFragment: CommentsListFragment
) : (Boolean, Intent?) -> Unit {
    override fun invoke(resultCode: Boolean, result: Intent?) {
        // API 33 and later use the typed getParcelableExtra; older versions use the deprecated
        // untyped call with a safe cast.
        if (result?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.getParcelableExtra("media_uri", Uri::class.java)
            }  else {
                @Suppress("DEPRECATION") (result.getParcelableExtra("media_uri") as? Uri)
            }
        } != null) {
            commentsListFragment.addCommentWidget?.addMediaToMessage(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The extra is read a second time here; the null check above makes the !! and
                    // the plain cast hold.
                    result?.getParcelableExtra("media_uri", Uri::class.java)!!
                } else {
                    @Suppress("DEPRECATION") (result?.getParcelableExtra("media_uri") as Uri)
                }
            )
        }
    }
}
