package com.dorralia.raftr.composer

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.databinding.ViewComposerActionBarBinding
import com.dorralia.raftr.databinding.ViewComposerAuthorBinding
import com.dorralia.raftr.databinding.ViewComposerCrossPostedBinding
import com.dorralia.raftr.databinding.ViewComposerEventImagesBinding
import com.dorralia.raftr.databinding.ViewComposerHeaderBinding
import com.dorralia.raftr.databinding.ViewComposerRaftSelectorBinding
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp

// The composers' shared views: header, action bar, images, author, raft selector and cross-posted
// rafts. Each is callable on the binding and, with the binding first, as a plain function.

// region Header

/** The post button reads as active in the primary colour only while it is enabled. */
fun ViewComposerHeaderBinding.updatePostButtonState() {
    if (postButton.isEnabled) {
        ThemeUtils.setTextColor(postButton, ColorHelper.getPrimaryColor())
    } else {
        postButton.setTextColor(ContextCompat.getColor(root.context, R.color.light_grey))
    }
}

@JvmName("updatePostButtonStateOf")
fun updatePostButtonState(header: ViewComposerHeaderBinding) = header.updatePostButtonState()

// endregion

// region Action bar

/** The buttons in both rows (resting and open) in the community's colour. */
fun ViewComposerActionBarBinding.setThemeColors() {
    listOf(
        restingTopicsButton, restingMediaButton, restingGifButton, restingAttachmentButton,
        restingCrossPostButton, restingEndDateButton, restingReminderButton, restingVisibilityButton,
        topicsButton, mediaButton, gifButton, attachmentButton, crossPostButton, endDateButton,
        reminderButton, visibilityButton
    ).forEach { ThemeUtils.setImageTintColor(it, ColorHelper.backgroundColor) }
    ThemeUtils.setTextColor(restingMediaLabel, ColorHelper.backgroundColor)
}

@JvmName("setThemeColorsOf")
fun setThemeColors(actionBar: ViewComposerActionBarBinding) = actionBar.setThemeColors()

/** Swaps the labelled resting bar for the compact row of buttons. */
fun ViewComposerActionBarBinding.hideRestingActionBar() {
    restingActionBar.visibility = View.GONE
    actionBarButtons.visibility = View.VISIBLE
}

@JvmName("hideRestingActionBarOf")
fun hideRestingActionBar(actionBar: ViewComposerActionBarBinding) = actionBar.hideRestingActionBar()

/** An option that already holds a value shows selected, in the primary colour. */
private fun markSet(isSet: Boolean, vararg buttons: ImageView) {
    buttons.forEach {
        it.isSelected = isSet
        ThemeUtils.setImageTintColor(it, if (isSet) ColorHelper.primaryColor else ColorHelper.backgroundColor)
    }
}

fun ViewComposerActionBarBinding.updateTopicIcon(topics: List<Topic>?) =
    markSet(!topics.isNullOrEmpty(), topicsButton, restingTopicsButton)

@JvmName("updateTopicIconOf")
fun updateTopicIcon(actionBar: ViewComposerActionBarBinding, topics: List<Topic>?) = actionBar.updateTopicIcon(topics)

/** Set when photos or a video are attached now or were already on the post being edited. */
fun ViewComposerActionBarBinding.updateMediaIcon(attachedMedia: List<HashMap<String, Uri>>, post: Post?) {
    val hasMedia = attachedMedia.any { !it.containsKey(ComposerActivity.GIPHY_MEDIA) } ||
            !post?.images.isNullOrEmpty() || post?.video != null
    markSet(hasMedia, mediaButton, restingMediaButton)
}

@JvmName("updateMediaIconOf")
fun updateMediaIcon(actionBar: ViewComposerActionBarBinding, attachedMedia: List<HashMap<String, Uri>>, post: Post?) =
    actionBar.updateMediaIcon(attachedMedia, post)

/** Set when a GIF is attached, or the post being edited shows one. */
fun ViewComposerActionBarBinding.updateGifIcon(attachedMedia: List<HashMap<String, Uri>>, post: Post?) {
    val hasGif = attachedMedia.any { it.containsKey(ComposerActivity.GIPHY_MEDIA) } ||
            post?.images?.any { it.url.endsWith(".gif", ignoreCase = true) } == true
    markSet(hasGif, gifButton, restingGifButton)
}

@JvmName("updateGifIconOf")
fun updateGifIcon(actionBar: ViewComposerActionBarBinding, attachedMedia: List<HashMap<String, Uri>>, post: Post?) =
    actionBar.updateGifIcon(attachedMedia, post)

/** Set while files are attached or still uploading. */
fun ViewComposerActionBarBinding.updateAttachmentIcon(attachments: List<Attachment>, attachmentsToUpload: List<String>) =
    markSet(attachments.isNotEmpty() || attachmentsToUpload.isNotEmpty(), attachmentButton, restingAttachmentButton)

@JvmName("updateAttachmentIconOf")
fun updateAttachmentIcon(actionBar: ViewComposerActionBarBinding, attachments: List<Attachment>, attachmentsToUpload: List<String>) =
    actionBar.updateAttachmentIcon(attachments, attachmentsToUpload)

fun ViewComposerActionBarBinding.updateCrossPostIcon(rafts: List<Raft>?) =
    markSet(!rafts.isNullOrEmpty(), crossPostButton, restingCrossPostButton)

@JvmName("updateCrossPostIconOf")
fun updateCrossPostIcon(actionBar: ViewComposerActionBarBinding, rafts: List<Raft>?) = actionBar.updateCrossPostIcon(rafts)

/** The poll's voter visibility, end date and reminder show as set once the author picked them. */
fun updatePollVoterVisibilityIcon(actionBar: ViewComposerActionBarBinding) =
    markSet(true, actionBar.visibilityButton, actionBar.restingVisibilityButton)

fun updatePollEndDateIcon(actionBar: ViewComposerActionBarBinding) =
    markSet(true, actionBar.endDateButton, actionBar.restingEndDateButton)

fun updatePollReminderIcon(actionBar: ViewComposerActionBarBinding) =
    markSet(true, actionBar.reminderButton, actionBar.restingReminderButton)

// endregion

// region Images

/**
 * Shows the first media item: a picked file, an uploaded image, or a video's thumbnail; with none
 * the upload placeholder shows.
 */
fun ViewComposerEventImagesBinding.updateImagePreview(firstMediaItem: Any?) {
    val source: Any? = when (firstMediaItem) {
        is Uri -> firstMediaItem
        is ImageResponse -> firstMediaItem.url
        is VideoResponse -> firstMediaItem.thumbnail.url
        is String -> firstMediaItem
        else -> null
    }
    if (source == null) {
        imagePreview.setImageDrawable(null)
        imagePreview.visibility = View.GONE
        imageOptions.visibility = View.GONE
        uploadPlaceholder.visibility = View.VISIBLE
        return
    }
    uploadPlaceholder.visibility = View.GONE
    listDefaultIcon.visibility = View.GONE
    imagePreview.visibility = View.VISIBLE
    imageOptions.visibility = View.VISIBLE
    Glide.with(root.context).load(source).into(imagePreview)
}

@JvmName("updateImagePreviewOf")
fun updateImagePreview(images: ViewComposerEventImagesBinding, firstMediaItem: Any?) = images.updateImagePreview(firstMediaItem)

/** The number of pictures, attached now plus already on the post, shown when there is more than one. */
fun updateImagesCounter(attachedMedia: List<HashMap<String, Uri>>, images: List<ImageResponse>?, imageCount: TextView) {
    val count = attachedMedia.size + (images?.size ?: 0)
    imageCount.text = count.toString()
    imageCount.visibility = if (count > 1) View.VISIBLE else View.GONE
}

// endregion

// region Author

fun ViewComposerAuthorBinding.setProfileInformation(profile: Profile) {
    userName.text = profile.name
    loadUsingSharp(profile.profileImage?.url, profileImage, R.dimen.sharp_square_profile_size, root.context)
}

@JvmName("setProfileInformationOf")
fun setProfileInformation(author: ViewComposerAuthorBinding, profile: Profile) = author.setProfileInformation(profile)

/** Marks the author as one that can be switched to an alias; the caller handles the tap. */
fun ViewComposerAuthorBinding.setPostAs() {
    postAsBackground.visibility = View.VISIBLE
    ThemeUtils.setImageTintColor(postAsBackground, ColorHelper.backgroundColor)
}

@JvmName("setPostAsOf")
fun setPostAs(author: ViewComposerAuthorBinding) = author.setPostAs()

/** The author can no longer be switched, as when editing a post. */
fun ViewComposerAuthorBinding.removePostAsView() {
    postAsBackground.visibility = View.GONE
    userName.setOnClickListener(null)
    userName.isClickable = false
}

@JvmName("removePostAsViewOf")
fun removePostAsView(author: ViewComposerAuthorBinding) = author.removePostAsView()

// endregion

// region Rafts

/** The rafts the post is also shared to, by name; hidden when there are none. */
fun ViewComposerCrossPostedBinding.setRafts(rafts: List<Raft>?) {
    crossPostRafts.text = rafts?.mapNotNull { it.name }?.joinToString(", ")
    root.visibility = if (rafts.isNullOrEmpty()) View.GONE else View.VISIBLE
}

@JvmName("setRaftsOf")
fun setRafts(crossPosted: ViewComposerCrossPostedBinding, rafts: List<Raft>?) = crossPosted.setRafts(rafts)

/** The raft the post goes to, or the prompt to pick one. */
fun ViewComposerRaftSelectorBinding.setRaft(raft: Raft?) {
    selectedRaftButton.text = raft?.name ?: root.context.getString(R.string.post_to_raft)
}

@JvmName("setRaftOf")
fun setRaft(selector: ViewComposerRaftSelectorBinding, raft: Raft?) = selector.setRaft(raft)

/** An event can go to a chat room instead of a raft; the selector then shows the room. */
fun ViewComposerRaftSelectorBinding.setRoom(room: Room) {
    selectedRaftButton.text = ChatUtils.getChatRoomName(room)
}

// endregion
