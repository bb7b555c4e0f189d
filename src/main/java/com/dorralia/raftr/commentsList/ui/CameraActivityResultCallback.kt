/*
 * Handles the result from the camera activity. When the result holds a data URI, an image is sent
 * to the fragment's crop launcher and any other media goes to the size check. When the intent or
 * its URI is missing, the photo at the fragment's currentPhotoPath is added instead.
 */
package com.dorralia.raftr.commentsList.ui

import android.content.Intent
import android.net.Uri
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.utils.FileUtils

/**
 * Used to execute the below logic when the camera activity returns a photo
 */


internal class CameraActivityResultCallback(
    private val commentsListFragment: CommentsListFragment
) : (Boolean, Intent?) -> Unit {
    override fun invoke(resultCode: Boolean, result: Intent?) {
        // If resultCode is false, nothing is added to the message.
        if (resultCode) {
            result?.let { intent ->
                intent.data?.also { uri ->
                    if (FileUtils.isImage(commentsListFragment.requireContext(), uri)) {
                        val intent = Intent(commentsListFragment.activity, CropPhotoActivity::class.java)
                        intent.putExtra("media_uri", uri)
                        intent.putExtra("crop_mode", "square ratio")

                        commentsListFragment.cropActivityResult.launch(intent)
                    } else {
                        commentsListFragment.checkSizeForCompression(uri)
                    }
                } ?: commentsListFragment.addCommentWidget?.addMediaToMessage(Uri.parse(commentsListFragment.currentPhotoPath))
            } ?: commentsListFragment.addCommentWidget?.addMediaToMessage(Uri.parse(commentsListFragment.currentPhotoPath))
        }
    }
}
