package com.dorralia.raftr

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorralia.raftr.feeds.waitUntil
import com.yalantis.ucrop.view.UCropView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyMatrix

/**
 * Robolectric's legacy Matrix.set(m) clears the matrix before it copies m, so m.set(m) leaves the
 * identity where a device keeps m. uCrop's image view sets its matrix from itself
 * (TransformImageView.setImageMatrix), so without this the photo never fills the crop frame and
 * the crop's Upload fails. The tests that go through the crop screen name it in their @Config.
 */
@Implements(Matrix::class, isInAndroidSdk = false)
class SelfSetMatrix : ShadowLegacyMatrix() {
    @RealObject
    private lateinit var real: Matrix

    @Implementation
    override fun set(src: Matrix?) {
        if (src !== real) super.set(src)
    }
}

/**
 * Taps the crop screen's Upload, as the user does, and keeps a small photo where the app warns of
 * its resolution; the crop screen then finishes with its result.
 */
fun uploadTheCrop(crop: Activity) {
    // The user taps Upload once the photo shows in the crop frame.
    val image = crop.findViewById<UCropView>(R.id.crop_photo_ucrop).cropImageView
    check(waitUntil { image.drawable != null && !image.isLayoutRequested }) { "the crop screen shows no photo" }
    crop.findViewById<View>(R.id.crop_photo_upload).performClick()
    val title = crop.getString(R.string.low_resolution)
    fun shows(view: View): Boolean = view is TextView && view.text.toString() == title ||
        view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it)) }
    fun warning() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && shows(it.window!!.decorView) }
    waitFor { crop.isFinishing || warning() != null }
    warning()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
    waitFor { crop.isFinishing }
    check(crop.isFinishing) { "the crop screen did not finish" }
}
