/*
 * Connects the view's tap callbacks to navigation and to the model, and listens on the bus for the
 * model's answers and the address sheet's choices. initialize stores the item, its places and its
 * raft, copies the item's own completion flag and renders the item. toggleCompleted asks the model
 * for the opposite state behind a wait overlay. The matching TaskCompletionChanged then updates
 * the flag and the view, and calls onTaskCompleted when the new state is completed. A linked
 * profile id is read from the item's contentObject map.
 */
package com.dorralia.raftr.listItem

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.listitem.CopyAddressEvent
import com.dorralia.raftr.events.listitem.OpenLocationMapEvent
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.views.UserAddressBottomSheetFragment
import com.squareup.otto.Subscribe

/**
 * Shows one list entry and marks tasks done; [onTaskCompleted] hears each task the user
 * completes.
 */
class ListItemPresenter(
    private val model: ListItemModel,
    private val view: ListItemView,
    activityPresenter: BasePresenter?,
    private val onTaskCompleted: () -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    private var raftrData: RaftrData? = null
    private var item: ListItem? = null
    private var places: List<ListItem>? = null
    private var raft: Raft? = null
    private var completed = false

    init {
        view.onCompleteClicked = { toggleCompleted() }
        view.onAddressClicked = { UserAddressBottomSheetFragment().show(view.listItemFragment.childFragmentManager, "UserAddress") }
        view.onRaftClicked = { raft?.pk?.let { view.listItemFragment.navigateToRaftFrontPage(it) } }
        view.onTaskMembersClicked = {
            item?.pk?.let { view.listItemFragment.navigateToTaskMembersFragmentKt(it, raft) }
        }
        view.onProfileClicked = { openLinkedProfile() }
    }

    fun setSharedPreferences(raftrData: RaftrData) {
        this.raftrData = raftrData
    }

    /** [places] are the list's places, shown together on the map; the item alone otherwise. */
    fun initialize(
        postId: String?,
        item: ListItem,
        places: ArrayList<ListItem>?,
        isAddUserView: Boolean,
        isPostCreator: Boolean,
        raft: Raft?,
        contentList: ContentList?,
        post: Post?
    ) {
        this.item = item
        this.places = places
        // An explicit raft takes priority; otherwise the post's raft is used, which may also be
        // null.
        this.raft = raft ?: post?.raft
        completed = item.isCompletedByMe
        // The profile button is hidden in the add-user view and whenever the item has no linked
        // id.
        view.showItem(item, this.raft, contentList, isPostCreator, !isAddUserView && linkedProfilePk(item) != null)
    }

    /**
     * The id can arrive as a number such as 42.0, so everything from the first dot on is cut off,
     * giving 42. The result is null when contentObject is not a map or has no id.
     */
    private fun linkedProfilePk(item: ListItem): String? =
        (item.contentObject as? Map<*, *>)?.get("id")?.toString()?.substringBefore('.')

    private fun toggleCompleted() {
        val pk = item?.pk ?: return
        showWaitOverlay()
        // completed changes only when the model confirms, so repeated taps before the answer all
        // request the same change.
        model.setTaskCompleted(pk, !completed)
    }

    /** The address sheet's rows: copy the shown entry's address, or open it on the map. */
    @Subscribe
    fun onCopyAddress(event: CopyAddressEvent) {
        val address = item?.address?.address ?: return
        val clipboard = view.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("address", address))
        Toast.makeText(view.activity, R.string.copied_address, Toast.LENGTH_SHORT).show()
    }

    @Subscribe
    fun onOpenLocationMap(event: OpenLocationMapEvent) {
        val item = item ?: return
        val location = item.address
        // Falls back to the item alone when no places were given; either coordinate may be null.
        bus.post(OpenListLocationsMapEvent(places ?: listOf(item), location?.latitude, location?.longitude))
    }

    private fun openLinkedProfile() {
        val item = item ?: return
        val pk = linkedProfilePk(item) ?: return
        bus.post(ProfileClicked(pk, item.name, item.image?.url))
    }

    @Subscribe
    fun onListItemReceived(event: ListItemModel.ListItemReceived) {
        // A received item resets places, raft and the flags to their defaults; isAddUserView is
        // false here, so the profile button shows whenever an id is linked.
        initialize(null, event.item, null, false, false, null, null, null)
    }

    @Subscribe
    fun onTaskCompletionChanged(event: ListItemModel.TaskCompletionChanged) {
        // Answers for another item are ignored and leave the overlay open.
        if (event.itemPk != item?.pk) return
        closeWaitOverlay()
        completed = event.completed
        view.setCompleted(completed)
        // Fires on each confirmed completion, but not when a task is marked not done.
        if (completed) onTaskCompleted()
    }

    @Subscribe
    fun onTaskCompletionFailed(event: ListItemModel.TaskCompletionFailed) {
        // Failures carry no item pk, so any failure closes the overlay.
        closeWaitOverlay()
        view.showError(event.message)
    }
}
