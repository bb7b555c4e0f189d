/*
 * Inflates the crop layout, binds it, and passes the image uri and the crop mode to
 * CropPhotoView.initUI, which handles the crop itself.
 */
package com.dorralia.raftr.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityCropPhotoBinding
import com.dorralia.raftr.mvp.view.CropPhotoView
import com.dorralia.raftr.utils.BusProvider

/**
 * Crops the image of the "media_uri" extra to the "crop_mode" ratio; the cropped image comes back
 * under "media_uri".
 */
class CropPhotoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_photo)
        // The inflated layout is taken as the first child of the base activity's mainContainer.
        // The !! throws at once if that container is null.
        val binding = ActivityCropPhotoBinding.bind(mainContainer!!.getChildAt(0))
        // API 33 added the typed getParcelableExtra, and older versions need the deprecated
        // untyped one. Both return null when the extra is missing.
        val mediaUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("media_uri", Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>("media_uri")
        }
        CropPhotoView(this, BusProvider.getInstance(), binding).initUI(mediaUri, intent.getStringExtra("crop_mode"))
        trackPageViewed()
    }

    override fun getPageName(): String = "Crop Photo"

    override fun getBasePresenter(): BasePresenter? = null
}
