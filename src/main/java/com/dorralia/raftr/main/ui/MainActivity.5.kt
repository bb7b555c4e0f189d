package com.dorralia.raftr.main.ui

import android.content.DialogInterface
import android.graphics.Color
import android.text.InputFilter
import android.text.TextUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.snackbar.Snackbar
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.events.DeletePostClicked
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ThumbsDelete
import com.dorralia.raftr.events.ThumbsDown
import com.dorralia.raftr.events.ThumbsUp
import com.dorralia.raftr.events.ThumbsVoteFailedEvent
import com.dorralia.raftr.events.explore.RaftCardOptionsClickEvent
import com.dorralia.raftr.events.home.AddNoteToPinClickedEvent
import com.dorralia.raftr.events.home.ConfirmPostDeleteEvent
import com.dorralia.raftr.events.home.PinPostClickedEvent
import com.dorralia.raftr.events.home.PinPostFailedEvent
import com.dorralia.raftr.events.home.PinPostSuccessEvent
import com.dorralia.raftr.events.home.PostNoteToPinnedPost
import com.dorralia.raftr.events.home.RemoveNoteFromPinClickedEvent
import com.dorralia.raftr.events.home.UnPinPostSuccessEvent
import com.dorralia.raftr.events.home.UnpinPostClickedEvent
import com.dorralia.raftr.events.post.OnPostRaftClicked
import com.dorralia.raftr.explore.RaftCardBottomSheetFragment
import com.dorralia.raftr.fragments.NotificationsFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.ViewUtils

class MainActivity : BaseActivityKt() {

    /**
     * Must be assigned before any navigation handler runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navHostFragment: NavHostFragment

    @Subscribe
    fun onDeletePostClicked(event: DeletePostClicked) {
        // The view model is told about the delete before any confirmation. Cancelling a dialog
        // below does not undo this call.
        viewModel.onDeletePost(event)
        if (event.post.event != null) {
            // TextUtils.isEmpty treats both null and "" as "not recurring".
            if (!TextUtils.isEmpty(event.post.event.recurrences)) {
                // A non-null recurrenceParentPk marks this post as one occurrence of a recurring
                // series, so the user chooses between this occurrence and the whole series.
                if (event.post.event.recurrenceParentPk != null) {
                    ViewUtils.makeAlertDialog(
                            this@MainActivity,
                            R.string.recurring_delete_child_title,
                            R.string.recurring_delete_child_message,
                            R.string.recurring_edit_just_this,
                            DialogInterface.OnClickListener { _, _ -> bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post)) },
                            R.string.recurring_edit_all_events,
                            DialogInterface.OnClickListener { _, _ -> bus.post(ConfirmPostDeleteEvent(event.post.event.recurrenceParentPostPk.toString(), event.post)) },
                            R.string.cancel,
                            DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                            .show()
                } else {
                    // A recurring post with no parent is the series itself, so deleting it needs
                    // only one confirmation.
                    ViewUtils.makeAlertDialog(
                            this@MainActivity,
                            R.string.recurring_delete_parent_title,
                            R.string.recurring_delete_parent_message,
                            R.string.ok,
                            DialogInterface.OnClickListener { _, _ -> bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post)) },
                            R.string.cancel,
                            DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                            .show()
                }
            } else {
                ViewUtils.makeAlertDialog(
                        this@MainActivity,
                        R.string.delete_post_confirmation,
                        R.string.cancel,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                        R.string.delete,
                        DialogInterface.OnClickListener { dialog, _ ->
                            showBaseLoading()
                            // Only the non-recurring event delete shows loading before the confirm
                            // event is posted.
                            bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post))
                            dialog.dismiss()
                        })
                        .show()
            }
        } else {
            ViewUtils.makeAlertDialog(
                    this@MainActivity,
                    R.string.delete_post_confirmation,
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                    R.string.delete,
                    DialogInterface.OnClickListener { dialog, _ ->
                        bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post))
                        dialog.dismiss()
                    })
                    .show()
        }
    }

    @Subscribe
    fun onPostNoteToPinnedPost(event: PostNoteToPinnedPost) {
        viewModel.postNoteToPinnedPost(
                event.postsAdapter,
                event.post,
                event.pinPk.toInt(),
                event.comment
        )
    }

    @Subscribe
    fun onThumbsVoteFailedEvent(event: ThumbsVoteFailedEvent) {
        Toast.makeText(this, event.exception, Toast.LENGTH_SHORT).show()
    }

    @Subscribe
    fun onAddNoteToPinClicked(event: AddNoteToPinClickedEvent) {
        val builder = AlertDialog.Builder(this, R.style.NeutralButtonsDialogTheme)
        val editText = EditText(this)
        // The EditText sits inside a FrameLayout because its start and end margins only take
        // effect when it has a parent that honours margin layout params.
        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.marginStart = resources.getDimensionPixelSize(R.dimen.alert_dialog_margin)
        params.marginEnd = resources.getDimensionPixelSize(R.dimen.alert_dialog_margin)
        editText.layoutParams = params
        // Notes are capped at 100 characters. An empty note is still posted as an empty string,
        // since the field is marked optional.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
        editText.hint = getString(R.string.optional)
        container.addView(editText)
        builder.setTitle(getString(R.string.add_a_note))
                .setMessage(getString(R.string.add_a_note_description))
                .setView(container)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.save)) { dialog, _ ->
                    BusProvider.getInstance().post(
                            PostNoteToPinnedPost(
                                    event.adapter,
                                    event.post,
                                    editText.text.toString(),
                                    event.pinPk)
                    )
                    dialog.dismiss()
                }
                .setNegativeButton(getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        // Button colours are set once the dialog is shown, because getButton returns null until
        // then.
        dialog.setOnShowListener { _ ->

            val positiveButton = dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            if (positiveButton != null)
                positiveButton.setTextColor(Color.parseColor(ColorHelper.getPrimaryColor()))

            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (negativeButton != null)
                negativeButton.setTextColor(ContextCompat.getColor(this, R.color.alert_red))

        }

        dialog.show()
    }

    @Subscribe
    fun onRemoveNoteFromPinClickedEvent(event: RemoveNoteFromPinClickedEvent) {
        viewModel.removeNoteFromPinnedPost(
                event.adapter,
                event.post,
                event.pinPk.toInt()
        )
    }

    @Subscribe
    fun onPinPostClicked(event: PinPostClickedEvent) {
        // The loading shown here is hidden again by onPinPostSuccessEvent or onPinPostFailedEvent.
        showBaseLoading()
        viewModel.pinPost(
                event.adapter,
                event.raftPk,
                event.post
        )
    }

    @Subscribe
    fun onUnpinPostClicked(event: UnpinPostClickedEvent) {
        showBaseLoading()
        viewModel.unpinPost(
                event.adapter,
                event.raftPk,
                event.post,
                event.isPinnedList
        )
    }

    @Subscribe
    fun onPinPostSuccessEvent(event: PinPostSuccessEvent) {
        hideBaseLoading()
        // Pinned events and plain posts are tracked as different admin actions. A success without
        // a post is not tracked at all.
        if (event.post != null && event.post.event != null) {
            Analytics.with(this).track(TrackEvents.onAdminEventAction(profile, event.post))
        } else if (event.post != null) {
            Analytics.with(this).track(TrackEvents.onAdminPostAction(profile, event.post))
        }

    }

    @Subscribe
    fun onUnPinPostSuccessEvent(event: UnPinPostSuccessEvent) {
        hideBaseLoading()
    }

    @Subscribe
    fun onPinPostFailedEvent(event: PinPostFailedEvent) {
        hideBaseLoading()
        showErrorSnackbar(getString(R.string.oops_default_message), null, Snackbar.LENGTH_LONG)
    }

    @Subscribe
    fun onThumbsUpClicked(event: ThumbsUp) {
        viewModel.thumbsUp(event)
    }

    @Subscribe
    fun onThumbsDownClicked(event: ThumbsDown) {
        viewModel.thumbsDown(event)
    }

    @Subscribe
    fun onTopReplyDeleteMyVote(event: ThumbsDelete) {
        viewModel.thumbsDelete(event)
    }

    @Subscribe
    fun onThumbsVoteFailed(event: ThumbsVoteFailedEvent) {
        Toast.makeText(this, event.exception, Toast.LENGTH_SHORT).show()
    }

    @Subscribe
    fun onRaftClicked(event: OnPostRaftClicked) {
        // This calls the OnRaftClicked handler directly rather than posting to the bus, so other
        // OnRaftClicked subscribers do not see this click.
        onRaftClicked(OnRaftClicked(event.raftPk))
    }

    @Subscribe
    fun onRaftCardOptionsClicked(event: RaftCardOptionsClickEvent) {
        val raftCardBottomSheetFragment = RaftCardBottomSheetFragment.newInstance(event.raft)
        raftCardBottomSheetFragment.show(
                supportFragmentManager,
                raftCardBottomSheetFragment.tag
        )
    }

    @Subscribe
    fun onRaftClicked(event: OnRaftClicked) {
        viewModel.fetchNotificationsCount(event)
        navHostFragment.getCurrentFragment(raftClickedFragmentAction(event))
    }

    @Subscribe
    fun onNotificationClicked(event: NotificationClickedEvent) {
        showBaseLoading()
        trackNotificationReceived(event.type, event.notification)

        viewModel.fetchNotificationsCount()

        viewModel.sendNotificationClick(event.clickUrl)

        // The generic fragment action runs for every notification type before the type-specific
        // handling below.
        navHostFragment.getCurrentFragment(notificationClickedFragmentAction(event, this))

        when (event.type) {
            // Media notifications fetch the post first. Opening it is left to the view model's
            // result.
            NotificationMatcher.Type.TYPE_GIFS,
            NotificationMatcher.Type.TYPE_IMAGES,
            NotificationMatcher.Type.TYPE_IMGUR -> viewModel.getPostForNotification(event.value.toInt(), event)

            NotificationMatcher.Type.TYPE_CHAT_DIRECT, NotificationMatcher.Type.TYPE_CHAT_GROUP, NotificationMatcher.Type.TYPE_ASK_A_QUESTION, NotificationMatcher.Type.TYPE_MENTION -> {
                showBaseLoading()
                viewModel.getChatRoom(event.value, event.messagePk)
            }

            NotificationMatcher.Type.TYPE_FRIENDS_INCOMING, NotificationMatcher.Type.TYPE_FRIENDS_OUTGOING -> navHostFragment.getCurrentFragment(
                    notificationFragmentAction3(
                            event
                    )
            )

            NotificationMatcher.Type.TYPE_SCHEDULED_POST -> navHostFragment.getCurrentFragment(
                    notificationFragmentAction4(
                            event
                    )
            )

            NotificationMatcher.Type.TYPE_RAFT_JOINED, NotificationMatcher.Type.TYPE_RAFT_REQUEST -> {
                showBaseLoading()
                // Raft join and request notifications load the profile named by the value and pass
                // the event along for the follow-up.
                viewModel.getProfile(event.value, event)
            }

            NotificationMatcher.Type.TYPE_MURMUR_POST -> navHostFragment.getCurrentFragment(
                    notificationFragmentAction6(event)
            )

            NotificationMatcher.Type.TYPE_EVENT -> navHostFragment.getCurrentFragment(
                    notificationFragmentAction5(event)
            )

            NotificationMatcher.Type.TYPE_PROFILE -> {
                // Own profile opens in place; any other profile is fetched first
                if (event.value == sharedPreferences.getOwnProfile().pk.toString()) {
                    // Navigation to the own profile only happens when the current fragment is
                    // NotificationsFragment. From any other fragment nothing is navigated.
                    navHostFragment.getCurrentFragment { currentFragment ->
                        if (currentFragment is NotificationsFragment) {
                            currentFragment.navigateToProfileFragment(
                                    sharedPreferences.getOwnProfile(),
                                    true
                            )
                        }
                    }
                } else {
                    showBaseLoading()
                    // The loading shown above is expected to be hidden by the view model's result
                    // handling for this call.
                    viewModel.createProfileActivityCall(event.value)
                }
            }

            else -> {}
        }
    }

}
