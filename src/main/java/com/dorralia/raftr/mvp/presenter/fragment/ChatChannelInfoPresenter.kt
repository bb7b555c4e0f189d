/*
 * Shows a channel at once from the passed room, then requests the server's copy and wires the
 * view's image and leave clicks. An admin's image click asks for the read permission. openGallery
 * and startCamera launch the picker or the camera for the fragment, and setSelectedMedia uploads
 * the chosen image. Leaving goes through a confirmation dialog, then the unjoined callback and a
 * back press. The admin check, leave and share all read model.room.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.Manifest
import android.net.Uri
import android.os.Build
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.ChatChannelInfoShareClicked
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.mvp.model.fragment.ChatChannelInfoModel
import com.dorralia.raftr.mvp.view.fragment.ChatChannelInfoView
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * The info screen of a channel: shows it (fresh from the server), lets an admin change its image
 * from the gallery or the camera, and lets the user leave it or share it.
 */
class ChatChannelInfoPresenter(
    private val model: ChatChannelInfoModel,
    private val view: ChatChannelInfoView,
    activityPresenter: BasePresenter?,
    private val onUnjoined: (Room) -> Unit,
    private val onShared: (Room) -> Unit,
) : BaseFragmentPresenter(model, view, activityPresenter) {

    private var raftrData: RaftrData? = null

    fun setSharedPreferences(raftrData: RaftrData) {
        this.raftrData = raftrData
    }

    fun initialize(room: Room, onViewed: (Room) -> Unit) {
        model.room = room
        view.showRoom(room)
        // The admin check reads model.room at click time, not the room passed here.
        view.onImageClicked = { if (model.room?.isAdmin == true) requestGallery() }
        view.onLeaveClicked = { confirmLeave() }
        // onViewed runs once per initialize, before the fresh copy is requested.
        onViewed(room)
        model.getRoom(room.pk.toString())
    }

    fun refresh(roomPk: String?) {
        // A null pk requests nothing.
        roomPk?.let { model.getRoom(it) }
    }

    private fun requestGallery() {
        // From API level 33 on, gallery images need READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        // Only the permission is requested here; the result comes back to the fragment under
        // GALLERY_REQ.
        view.fragment.requestPermissions(arrayOf(permission), ChatChannelInfoFragment.GALLERY_REQ)
    }

    fun openGallery() {
        view.fragment.startActivityForResult(ImagePicker.createPickPhotoIntent(), ChatChannelInfoFragment.PICK_CHANNEL_PHOTO_REQ)
    }

    fun startCamera() {
        // The file is created first so its URI can be stored on the fragment and handed to the
        // camera intent. The path is not stored if the fragment is of another type.
        val file = ImagePicker.createImageFile(view.activity)
        (view.fragment as? ChatChannelInfoFragment)?.setCurrentPhotoPath(Uri.fromFile(file).toString())
        view.fragment.startActivityForResult(ImagePicker.createTakePhotoIntent(view.activity, file), ChatChannelInfoFragment.TAKE_CHANNEL_PHOTO_REQ)
    }

    fun setSelectedMedia(uri: Uri) {
        // The overlay stays until a model result or failure event closes it.
        showWaitOverlay()
        model.updateImage(view.activity, uri)
    }

    private fun confirmLeave() {
        // Without a room no dialog is shown.
        if (model.room == null) return
        ViewUtils.makeAlertDialog(
            view.activity, R.string.leave_channel, R.string.leave_channel_message, R.string.yes,
            onPositiveClick = { d, _ ->
                d.dismiss()
                showWaitOverlay()
                model.leave()
            },
            negativeButton = R.string.cancel,
        ).show()
    }

    @Subscribe
    fun onRoomReceived(event: ChatChannelInfoModel.RoomReceived) {
        closeWaitOverlay()
        view.showRoom(event.room)
    }

    @Subscribe
    fun onChannelLeft(event: ChatChannelInfoModel.ChannelLeft) {
        closeWaitOverlay()
        onUnjoined(event.room)
        // The unjoined callback runs before the screen is popped with a back press.
        view.activity.onBackPressedDispatcher.onBackPressed()
    }

    @Subscribe
    fun onShareClicked(event: ChatChannelInfoShareClicked) {
        // Nothing is shared while no room is stored.
        model.room?.let(onShared)
    }

    @Subscribe
    fun onFailed(event: ChatChannelInfoModel.ChannelInfoFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
