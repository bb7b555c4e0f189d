/*
 * Shows the media passed in under the "images_list" extra as full-screen swipeable pages, and
 * hands the possibly trimmed list back to the caller as an activity result. onCreate fills
 * PostAddedImagesViewPagerAdapter before attaching it to the pager, then links the tab strip to
 * the pager. The options button opens a bottom sheet for the item on the current page, and its
 * callbacks either remove that item or finish with a request to add media. The back button and the
 * add-media path both build their result through getMediaResultIntent, so the caller gets the
 * adapter's current list under "images_list" with RESULT_OK.
 */
package com.dorralia.raftr.composer.media

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.material.tabs.TabLayoutMediator
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.composer.PostComposerViewModel
import com.dorralia.raftr.databinding.ActivityFullScreenMediaBinding
import java.io.Serializable
import org.koin.androidx.viewmodel.ext.android.viewModel

class PostAddedImagesActivity : BaseActivityKt() {

    /**
     * SHOW_ADD is read from the launching intent, defaulting to true, to decide whether the sheet
     * offers adding media; ADD_MEDIA is put as true in the result only when the user chose to add
     * more.
     */
    companion object {
        const val SHOW_ADD = "show_add"
        const val ADD_MEDIA = "add_media"
    }

    private val koinViewModel: PostComposerViewModel by viewModel()

    override val viewModel: PostComposerViewModel get() = koinViewModel

    override fun getBasePresenter(): BasePresenter? = null

    private lateinit var binding: ActivityFullScreenMediaBinding

    /**
     * The adapter gets the activity as its Context, which it uses to look up each item's media
     * type.
     */
    private val adapter = PostAddedImagesViewPagerAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullScreenMediaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intent.extras?.let {
            // Items may be ImageResponse or Uri objects, and the adapter picks a page layout for
            // each; without the extra the pager starts empty.
            val list: ArrayList<Any>? = it.get("images_list") as ArrayList<Any>?
            if (list != null) {
                adapter.addImages(list)
            }
        }

        binding.imagesViewPager.adapter = adapter

        // The configuration lambda sets nothing, so tabs stay blank and the tab layout acts only
        // as a page indicator.
        TabLayoutMediator(binding.tabLayout, binding.imagesViewPager) { _, _ ->
        }.attach()

        binding.fullScreenImageOptions.setOnClickListener {
            onOptionsClicked()
        }
        binding.backButton.setOnClickListener {
            onCloseClicked()
        }
    }

    private fun onCloseClicked() {
        // RESULT_OK is returned even when nothing changed, so the caller can replace its own list
        // with whatever remains.
        setResult(Activity.RESULT_OK, getMediaResultIntent())
        finish()
    }

    private fun getMediaResultIntent(): Intent {
        val data = Intent()
        // The cast holds because getMediaList returns the adapter's backing ArrayList.
        data.putExtra("images_list", adapter.getMediaList() as Serializable)
        return data
    }

    private fun onOptionsClicked() {

        val media: Any = getCurrentMediaItem()

        // The sheet gets the item on the current page so its options can depend on that item.
        val mediaOptionsBottomSheetFragment =
            IsolatedMediaOptionsBottomSheetFragment.newInstance(
                mediaWrapper = media,
                handleAddMediaClicked = { onAddMediaClicked() },
                handleRemoveImageClicked = { onRemoveImage() },
                handleRemoveUploadedImage = { onRemoveUploadedImage() },
                handleRemoveUploadedVideo = {},
                showAddMediaOption = intent.getBooleanExtra(SHOW_ADD, true)
            )
        mediaOptionsBottomSheetFragment.show(supportFragmentManager, mediaOptionsBottomSheetFragment.tag)
    }

    private fun onRemoveUploadedImage() {
        // Removal uses the pager's current page index; once the last item is gone the screen
        // closes, returning an empty list rather than showing an empty pager.
        adapter.removeMediaAtPosition(binding.imagesViewPager.currentItem)
        if (adapter.getMediaList().isEmpty()) {
            onCloseClicked()
        }
    }

    private fun onRemoveImage() {
        adapter.removeMediaAtPosition(binding.imagesViewPager.currentItem)
        if (adapter.getMediaList().isEmpty()) {
            onCloseClicked()
        }
    }

    private fun onAddMediaClicked() {
        // The result carries the current list plus ADD_MEDIA, leaving it to the caller to start
        // adding media.
        val data = getMediaResultIntent()
        data.putExtra(ADD_MEDIA, true)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun getCurrentMediaItem(): Any {
        return adapter.getMediaAtPosition(binding.imagesViewPager.currentItem)
    }
}
