/*
 * Runs a uCrop-based crop screen. initUI loads the picked image into the crop view with a fresh
 * output file from ImagePicker, applies the requested ratio mode and wires the buttons. Upload
 * crops to PNG and checks the result's pixel size. Directly or after a low-resolution prompt, it
 * passes a URI to finishCrop, which returns it as the activity result. Close finishes with
 * RESULT_OK and no data, while retry finishes with RESULT_CANCELED.
 */
package com.dorralia.raftr.mvp.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityCropPhotoBinding
import com.dorralia.raftr.utils.ImagePicker
import com.yalantis.ucrop.callback.BitmapCropCallback
import java.io.File
import timber.log.Timber

class CropPhotoView(activity: BaseActivity, bus: Bus?, val binding: ActivityCropPhotoBinding) : ActivityView(activity, bus!!) {

    var uri: Uri? = null

    fun initUI(mediaUri: Uri?, mode: String?) {
        if (mediaUri != null) {
            try {
                // Only the path of the incoming URI is kept and rewrapped as a file URI. Any
                // exception during this setup is shown as a toast, and the buttons below are still
                // wired.
                uri = Uri.fromFile(mediaUri.path?.let { File(it) })
                val destinationUri = Uri.fromFile(ImagePicker.createImageFile(activity))

                binding.cropPhotoUcrop.cropImageView.setImageUri(uri!!, destinationUri)
                binding.cropPhotoUcrop.cropImageView.isRotateEnabled = true

                // A null or unmatched mode leaves the crop view's default settings. The value 1.77
                // approximates 16:9 (16 / 9 = 1.777...).
                mode?.let {
                    when (it) {
                        "square ratio" -> {
                            binding.cropPhotoUcrop.overlayView.setTargetAspectRatio(1.0f)
                        }
                        "16:9 image ratio" -> {
                            binding.cropPhotoUcrop.overlayView.setTargetAspectRatio(1.77f)
                        }
                        "no ratio" -> {
                            binding.cropPhotoUcrop.overlayView.setFreestyleCropEnabled(true)
                        }
                        "rounded ratio" -> {
                            // Rounded mode is a square crop with a circular dim mask, and it is
                            // the only mode that shows the retry button.
                            binding.cropPhotoUcrop.overlayView.setTargetAspectRatio(1.0f)
                            binding.cropPhotoUcrop.overlayView.setCircleDimmedLayer(true)
                            binding.retrySelfie.visibility = View.VISIBLE
                        }
                    }
                }

            } catch (e: Exception) {
                Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
            }
        }

        binding.cropPhotoClose.setOnClickListener {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }

        binding.cropPhotoUpload.setOnClickListener {
            // The overlay stays up until finishCrop or onCropFailure hides it, including while the
            // low-resolution dialog is open.
            showLoadingOverlay()
            binding.cropPhotoUcrop.cropImageView
                    .cropAndSaveImage(Bitmap.CompressFormat.PNG, 100, object : BitmapCropCallback {
                        override fun onBitmapCropped(resultUri: Uri, imageWidth: Int, imageHeight: Int) {
                            if (checkValidImageSize(resultUri))
                                finishCrop(resultUri)
                            else {
                                // Save keeps the cropped result, while Cancel returns the original
                                // uncropped file URI instead.
                                AlertDialog.Builder(activity!!, R.style.NeutralButtonsDialogTheme)
                                        .setTitle(activity!!.getString(R.string.low_resolution))
                                        .setMessage(activity!!.getString(R.string.low_resolution_message))
                                        .setPositiveButton(activity!!.getString(R.string.save)) { dialog, which ->
                                            finishCrop(resultUri)
                                            dialog.dismiss()
                                        }
                                        .setNegativeButton(activity!!.getString(R.string.cancel)) { dialog, which ->
                                            finishCrop(uri)
                                            dialog.dismiss()
                                        }.create()
                                        .show()
                            }
                        }

                        override fun onCropFailure(t: Throwable) {
                            Timber.e(t)
                            hideLoadingOverlay()
                            Toast.makeText(activity, t.message, Toast.LENGTH_LONG).show()
                        }
                    })

        }

        binding.rotationReset.setOnClickListener {
            // Rotating by the negated current angle brings the image back to 0 degrees, and
            // wrapping then refits it so the crop area stays covered.
            binding.cropPhotoUcrop.cropImageView.postRotate(-binding.cropPhotoUcrop.cropImageView.currentAngle)
            binding.cropPhotoUcrop.cropImageView.setImageToWrapCropBounds()
        }

        binding.rotateImage.setOnClickListener {
            binding.cropPhotoUcrop.cropImageView.postRotate(-90f)
        }

        binding.retrySelfie.setOnClickListener {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
    }

    private fun checkValidImageSize(uri: Uri): Boolean {
        val options = BitmapFactory.Options()
        // Decoding bounds only reads the width and height without loading any pixels.
        options.inJustDecodeBounds = true

        BitmapFactory.decodeFile(uri.path?.let { File(it).absolutePath }, options)
        // Either side above 600 passes, so 800x500 is valid and 600x600 is not. An unreadable file
        // also fails this test and leads to the low-resolution prompt.
        return (options.outHeight > 600 || options.outWidth > 600)
    }

    private fun finishCrop(uri: Uri?) {
        // Callers read the cropped image from the "media_uri" extra or from the result's data.
        val intent = Intent(null, uri)
        // The same URI is set both as the intent data and as the extra, so either way of reading
        // the result works.
        intent.putExtra("media_uri", uri)
        activity?.setResult(Activity.RESULT_OK, intent)
        hideLoadingOverlay()
        activity?.finish()
    }
}
