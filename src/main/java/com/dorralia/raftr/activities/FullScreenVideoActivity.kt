/*
 * Plays a video full screen through the shared ExoPlayerVideoHandler singleton, taking either a
 * VideoResponse or a bare Uri from the intent. The source is prepared on every resume, and the
 * player is sent to background on pause. On destroy the player is released unless the user left by
 * back or the up button, which clear destroyVideo so playback can continue elsewhere. With a
 * VideoResponse, an options sheet offers saving the file, requesting storage permission first when
 * needed and downloading under a timestamped name. The Uri path hides the options button.
 */
package com.dorralia.raftr.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ExoPlayerVideoHandler
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.ActivityFullScreenVideoBinding
import com.dorralia.raftr.utils.FileUtils

class FullScreenVideoActivity : BaseActivityKt() {

  private lateinit var binding: ActivityFullScreenVideoBinding

  private var videoUri: Uri? = null
  /**
   * Starts true, and only onBackPressed sets it false.
   */
  private var destroyVideo = true

  /**
   * Set only from the VIDEO_CONTENT extra; it stays null on the Uri path.
   */
  internal var video: VideoResponse? = null

  /**
   * Registered as a field initializer because activity-result launchers must be registered before
   * the activity is started.
   */
  private val requestStoragePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
    Permissions.checkPermissions(isGranted) { granted ->
      video?.let { video ->
        if (granted) {
          // Downloads only when the permission is granted and a video is present; a denial does
          // nothing here.
          FileUtils.downloadFile(this@FullScreenVideoActivity, getTempFileName(), video.downloadUrl)
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityFullScreenVideoBinding.inflate(layoutInflater)
    setContentView(binding.root)
    setSupportActionBar(binding.toolbar)
    supportActionBar?.run {
      setDisplayShowTitleEnabled(false)
      setDisplayHomeAsUpEnabled(true)
      setDisplayShowHomeEnabled(true)

      // Close button
      val closeDrawable = ContextCompat.getDrawable(this@FullScreenVideoActivity, R.drawable.ic_close)
      // Tints the close icon white with SRC_ATOP so it shows against the toolbar.
      closeDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this@FullScreenVideoActivity, R.color.white), BlendModeCompat.SRC_ATOP)
      setHomeAsUpIndicator(closeDrawable)
    }

    // Options button
    binding.optionsButton.setOnClickListener { onOptionsClicked() }

    // When both extras are present, VIDEO_CONTENT wins and VIDEO_URI is ignored.
    if (intent.hasExtra(VIDEO_CONTENT)) {
      video = intent.getSerializableCompat(VIDEO_CONTENT, VideoResponse::class.java) as VideoResponse
    } else if (intent.hasExtra(VIDEO_URI)) {
      // API 33 and later use the typed getter; older versions use the untyped one with a safe
      // cast, yielding null if the extra is not a Uri.
      videoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(VIDEO_URI, Uri::class.java)
      } else {
        intent.getParcelableExtra<Parcelable>(VIDEO_URI) as? Uri
      }
      // Without a VideoResponse there is no download URL, so the save option is hidden.
      binding.optionsButton.visibility = View.GONE
    }
  }

  private fun onOptionsClicked() {
    val bottomSheetDialog = BottomSheetDialog(this)
    val view = layoutInflater.inflate(R.layout.full_screen_image_bottom_sheet, null, false)

    // Title
    val title = view.findViewById<TextView>(R.id.full_screen_image_bottom_title)
    title.setText(R.string.options)

    // Save
    val save = view.findViewById<TextView>(R.id.full_screen_image_bottom_save)
    save.setOnClickListener {
      downloadVideo()
      bottomSheetDialog.dismiss()
    }

    bottomSheetDialog.setContentView(view)
    bottomSheetDialog.show()
  }

  private fun downloadVideo() {
    val tmpFileName = getTempFileName()
    // With permission already granted the download starts at once; otherwise the launcher callback
    // starts it after the user answers.
    if (isWriteStoragePermissionGranted(BaseActivity.DOWNLOAD_PERMISSION_REQ)) {
        FileUtils.downloadFile(this, tmpFileName, video!!.downloadUrl)
    } else {
      // Request permission
      requestStoragePermissionLauncher.launch(Permissions.writeStoragePermission)
    }
  }

  internal fun getTempFileName(): String {
    val downloadPath = Uri.parse(video!!.downloadUrl)
    val extension = FileUtils.getExtensionFromUri(this, downloadPath)
    // The name is the current milliseconds plus the extension FileUtils derives, e.g.
    // 1234567890123 and "mp4" give "1234567890123.mp4".
    return System.currentTimeMillis().toString() + "." + extension
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // The up button shows the close icon and acts as back, so it also keeps the player from
      // being released.
      android.R.id.home -> {
        onBackPressed()
        return true
      }
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onPause() {
    super.onPause()
    ExoPlayerVideoHandler.getInstance()!!.goToBackground()
  }

  override fun onResume() {
    super.onResume()

    ExoPlayerVideoHandler.getInstance()?.setActivity(this)
    if (video != null && ExoPlayerVideoHandler.getInstance() != null) {
      // Passes true for the last argument when the VideoResponse's string form contains ".m3u8".
      ExoPlayerVideoHandler.getInstance()!!.prepareExoPlayerForUri(applicationContext, Uri.parse(video!!.url), binding.exoplayerVideo, video.toString().contains(".m3u8"))
    } else if (videoUri != null && ExoPlayerVideoHandler.getInstance() != null) {
      ExoPlayerVideoHandler.getInstance()!!.prepareExoPlayerForUri(applicationContext, videoUri!!, binding.exoplayerVideo, video.toString().contains(".m3u8"))
    }
    // Runs after any prepare call so playback resumes with the current source.
    ExoPlayerVideoHandler.getInstance()?.goToForeground()
  }

  override fun onBackPressed() {
    // Marks the player to be kept when the screen closes by back.
    destroyVideo = false
    super.onBackPressed()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Reached with destroyVideo still true when the activity is destroyed by anything other than
    // back or up, such as finish() or a configuration change.
    if (destroyVideo) {
      ExoPlayerVideoHandler.getInstance()!!.releaseVideoPlayer()
    }
  }

  companion object {
    const val VIDEO_CONTENT = "video"
    const val VIDEO_URI = "video_uri"
  }

  override val viewModel: BaseViewModel? get() {
    return null
  }

  override fun getBasePresenter(): BasePresenter? {
    return null
  }
}
