/*
 * Shows a swipeable full-screen pager of image URLs from the launching intent, opening at a
 * requested index, with a bottom sheet that can save the image on screen. onCreate reads the
 * extras, fills the adapter, links a tab row to the pager and wires the two buttons.
 * onOptionsClicked builds the sheet each time it runs and uses the pager's current position to
 * fetch the URL from the adapter.
 */
package com.dorralia.raftr.fullscreenmedia

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityFullScreenMediaBinding
import com.dorralia.raftr.utils.ImageUtils

class FullScreenImagesActivity : BaseActivityKt() {

  companion object {
    const val IMAGES_LIST = "images_list"
    const val SELECTED_INDEX = "selected_index"
  }

  private lateinit var binding: ActivityFullScreenMediaBinding
  /**
   * Built with the activity as its context, which the adapter needs to look up each URL's media
   * type.
   */
  private val adapter = ImagesViewPagerAdapter(this)
  private var name: String? = null
  private var date: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityFullScreenMediaBinding.inflate(layoutInflater)
    setContentView(binding.root)

    name = intent.getStringExtra("user_name")
    date = intent.getStringExtra("creation_date")

    val images = intent.getStringArrayListExtra(IMAGES_LIST)
    val selectedIndex = intent.getIntExtra(SELECTED_INDEX, 0)

    if (images != null) {
      adapter.addImages(images)
      binding.imagesViewPager.adapter = adapter
    }
    // The empty configure lambda leaves every tab without text, so the tab row only marks one dot
    // per page and the current position.
    TabLayoutMediator(binding.tabLayout, binding.imagesViewPager) { _: TabLayout.Tab, _: Int -> }.attach()
    binding.fullScreenImageOptions.setOnClickListener { onOptionsClicked() }
    binding.backButton.setOnClickListener { onCloseClicked() }

    // Setting the page in a posted runnable defers it until after this pass, once the pager has
    // its adapter and items.
    binding.imagesViewPager.post {
      binding.imagesViewPager.currentItem = selectedIndex
    }
  }

  private fun onCloseClicked() {
    onBackPressed()
  }

  private fun onOptionsClicked() {
    val bottomSheetDialog = BottomSheetDialog(this)
    val viewInflated: View =
      layoutInflater.inflate(R.layout.full_screen_image_bottom_sheet, null, false)
    val titleTextView: TextView = viewInflated.findViewById(R.id.full_screen_image_bottom_title)
    val saveImageTextView: TextView = viewInflated.findViewById(R.id.full_screen_image_bottom_save)

    // Falls back to the generic options title when either extra is missing or empty; otherwise
    // both values are formatted into the title string.
    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(date)) {
      titleTextView.setText(R.string.options)
    } else {
      titleTextView.text = getString(R.string.full_screen_image_title, name, date)
    }

    saveImageTextView.setOnClickListener {
      // The position is read when Save is tapped, so the image saved is whichever page is showing
      // at that moment.
      ImageUtils.saveImageToGallery(
        this,
        adapter.getItemUrl(binding.imagesViewPager.currentItem)
      )
      bottomSheetDialog.dismiss()
    }
    bottomSheetDialog.setContentView(viewInflated)
    bottomSheetDialog.show()
  }

  /**
   * This screen uses no presenter and no view model, so the base activity receives null for both.
   */
  override fun getBasePresenter(): BasePresenter? {
    return null
  }

  override val viewModel: BaseViewModel? get() {
    return null
  }
}
