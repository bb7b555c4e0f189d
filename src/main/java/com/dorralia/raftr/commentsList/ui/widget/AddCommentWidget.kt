/*
 * Composite view for writing a comment: a mentions-aware text field, a horizontal list of attached
 * media, an add-media button and a send button. The adapter reports every change in attachment
 * count through callbackQtyImages, which updates the count label and hasAttachments; the text
 * watcher updates hasText. Both flags feed the button visibility rules. Taps to edit an attachment
 * are posted on the event bus with the URI and its list index. init must run first, because it
 * attaches the adapter and text watcher.
 */
package com.dorralia.raftr.commentsList.ui.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import com.linkedin.android.spyglass.ui.MentionsEditText
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.databinding.WidgetAddCommentBinding
import com.dorralia.raftr.events.comments.EditCropUriEvent
import com.dorralia.raftr.events.comments.EditCropUrlEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp

class AddCommentWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated and attached to this layout during construction, so child views exist before init
     * is called.
     */
    private var binding = WidgetAddCommentBinding.inflate(LayoutInflater.from(context), this, true)
    private val postCommentTextWatcher = AfterTextWatcher()
    /**
     * hasAttachments and hasText are each set only by their own callback;
     * setupSendButtonVisibility reads both.
     */
    private var hasAttachments = false
    private var hasText = false

    /**
     * The quantity callback runs after every list change except a crop update. For qty = 2 the
     * label is shown with the plural string formatted with 2, and hasAttachments becomes true.
     */
    val adapter = AddCommentWidgetAdapter(
        callbackRemoveImage = { removeMediaFromMessage(it) },
        callbackQtyImages = { qty ->
            hasAttachments = qty > 0
            binding.tvQtyOfImagesSelected.isGone = hasAttachments.not()
            binding.tvQtyOfImagesSelected.text =
                context.resources.getQuantityString(R.plurals.photos_selected_count, qty, qty)
            setupMediaButtonsVisibility()
        },
        callbackEditUriImage = { uri, index ->
            BusProvider.getInstance().post(EditCropUriEvent(uri, index))
        },
        callbackEditUrlImage = { uri, index ->
            BusProvider.getInstance().post(EditCropUrlEvent(uri, index))
        }
    )


    /**
     * Until this runs, the recycler has no adapter and typing does not toggle the send button.
     */
    fun init(imageUrl: String) {
        with(binding) {
            rvCommentImages.adapter = adapter
            postCommentTextWatcher.addEditText(postComment) {
                hasText = it!!.isNotEmpty()
                setupSendButtonVisibility()
            }

            ThemeUtils.setBackgroundTintListColor(commentSendButton, ColorHelper.backgroundColor)
            loadUsingSharp(
                imageUrl,
                commentMyImage,
                R.dimen.sharp_square_thumbnail_size,
                context
            )
        }
    }

    /**
     * Send is shown when either flag is set. For example, empty text with one attachment still
     * shows the button.
     */
    private fun setupSendButtonVisibility() {
        val showSendButton = hasText || hasAttachments
        binding.commentSendButton.isGone = showSendButton.not()
    }

    /**
     * The add-media button is hidden as soon as one attachment exists and returns when the count
     * drops to 0.
     */
    private fun setupMediaButtonsVisibility() {
        val showMediaCategoriesButtons = hasAttachments.not()
        setupSendButtonVisibility()
        binding.commentAddMediaButton.isGone = showMediaCategoriesButtons.not()
    }

    fun addLocalMediaCallback(localMediaButtonCallback: () -> Unit) {
        binding.commentAddMediaButton.setOnClickListener { localMediaButtonCallback.invoke() }
    }

    /**
     * A null URI is ignored; otherwise the adapter appends it and reports the new count.
     */
    fun addMediaToMessage(url: Uri?) {
        url?.run(adapter::addMediaToList)
    }

    /**
     * position indexes the adapter list. A null URI or an out-of-range position changes nothing.
     */
    fun updateMediaToMessage(netCroppedData: Uri?, position: Int) {
        netCroppedData?.run { adapter.updateCroppedImage(position, this) }
    }

    private fun removeMediaFromMessage(url: Uri): Unit = adapter.removeMediaFromMessage(url)

    /**
     * Only the trimmed text is passed, so "  hi " becomes "hi"; attachments must be read
     * separately through getImagesList.
     */
    fun sendComment(sendCommentButtonCallback: (String) -> Unit) {
        binding.commentSendButton.setOnClickListener {
            sendCommentButtonCallback.invoke(postComment.text.toString().trim())
        }
    }

    /**
     * Emptying the text fires the watcher, so hasText becomes false. clearList reports a count of
     * 0, so both buttons reset.
     */
    fun clearPost() {
        binding.postComment.setText("")
        adapter.clearList()
    }

    /**
     * The caret is moved to the end of the loaded text and the field gets focus; null leaves the
     * field unchanged.
     */
    fun setComment(comment: String?) {
        comment?.run {
            binding.postComment.setText(this)
            postComment.setSelection(this.length)
            postComment.requestFocus()
        }
    }

    /**
     * The adapter later decides from the parsed URI's path whether it is a file or a remote item.
     */
    fun setImage(image: ImageResponse?) {
        image?.run { addMediaToMessage(Uri.parse(image.url)) }
    }

    fun setVideo(video: VideoResponse?) {
        video?.run { addMediaToMessage(Uri.parse(video.url)) }
    }

    /**
     * setText replaces the content, so the selection is reset to the end afterwards.
     */
    fun addSpace() {
        postComment.setText(postComment.text.append(" "))
        postComment.setSelection(postComment.text.length)
    }

    val postComment: MentionsEditText
        get() = binding.postComment

    /**
     * This is the adapter's own list, so later adapter changes show up in it.
     */
    fun getImagesList(): List<Uri> {
        return adapter.getImagesList()
    }

}
