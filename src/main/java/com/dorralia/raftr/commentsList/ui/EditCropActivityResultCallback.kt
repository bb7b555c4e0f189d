/*
 * Replaces an existing media item in the comment widget's message with the URI that the crop
 * activity returns in media_uri. If the intent is null or the extra is missing, nothing is
 * changed.
 */
package com.dorralia.raftr.commentsList.ui

import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Used to execute the below logic when the crop photo/video activity returns
 */


internal class EditCropActivityResultCallback(
    private val commentsListFragment: CommentsListFragment
) : (Boolean, Intent?) -> Unit {
    override fun invoke(resultCode: Boolean, result: Intent?) {
        // The same version split as in the crop callback: typed getParcelableExtra on API 33 and
        // later, otherwise a safe cast of the deprecated call.
        if (result?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.getParcelableExtra("media_uri", Uri::class.java)
                }  else {
                    @Suppress("DEPRECATION") (result.getParcelableExtra("media_uri") as? Uri)
                }
            } != null) {
            commentsListFragment.addCommentWidget?.updateMediaToMessage(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result?.getParcelableExtra("media_uri", Uri::class.java)!!
                } else {
                    @Suppress("DEPRECATION") (result?.getParcelableExtra("media_uri") as Uri)
                },
                commentsListFragment.croppedImagePosition
            )
        }
    }
}
