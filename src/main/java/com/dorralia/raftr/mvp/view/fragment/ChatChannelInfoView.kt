/*
 * Fills a channel info screen that is built in code: image, name, member count and a ListView of
 * actions. showRoom builds the actions as label-and-action pairs, so each row's label stays with
 * what its tap does, and a tapped position picks the matching pair. Most rows post bus events
 * carrying the room or its key. The image tap and Leave instead call onImageClicked and
 * onLeaveClicked, which the owner sets.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.events.ChatChannelInfoShareClicked
import com.dorralia.raftr.events.channelfiles.ShowChannelFilesEvent
import com.dorralia.raftr.events.home.StartBookmarksEvent
import com.dorralia.raftr.events.home.StartChannelEventsEvent
import com.dorralia.raftr.events.home.StartChannelPollsEvent
import com.dorralia.raftr.events.home.StartChannelRequestsEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.raftsettings.ShowBannedMembersEvent
import com.dorralia.raftr.events.raftsettings.ShowRestrictedMembersEvent
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * A channel's image, name and member count, and the list of what can be opened from it; admins
 * also see its requests, banned and restricted members, and editing. Each row posts its event.
 */
class ChatChannelInfoView(fragment: BaseFragment, rootView: View) : BaseFragmentView(fragment, rootView) {

    private val image = ImageView(activity)
    private val name = TextView(activity).apply { textSize = 20f }
    private val count = TextView(activity)
    private val list = ListView(activity)
    var onImageClicked: (() -> Unit)? = null
    var onLeaveClicked: (() -> Unit)? = null

    init {
        // The image view is sized to the same dimension that loadUsingSharp is given in showRoom.
        val size = activity.resources.getDimensionPixelSize(R.dimen.sharp_square_thumbnail_size)
        (rootView as LinearLayout).apply {
            // The root must be a LinearLayout; the cast above throws for any other root.
            addView(image, LinearLayout.LayoutParams(size, size))
            addView(name)
            addView(count)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        image.setOnClickListener { onImageClicked?.invoke() }
    }

    fun showRoom(room: Room) {
        name.text = ChatUtils.getChatRoomName(room)
        count.text = activity.getString(R.string.channel_members_count, room.participantsCount)
        // With no room image nothing is loaded, so an image from an earlier showRoom stays in
        // place.
        room.image?.let { loadUsingSharp(it, image, R.dimen.sharp_square_thumbnail_size, activity) }
        // The base rows come first, then the four admin rows, then Share and Leave. A member sees
        // 7 rows and an admin sees 11, with Leave last in both. Polls and events get the key as it
        // is, while bookmarks, invite and requests get it as a string.
        val rows = mutableListOf<Pair<Int, () -> Unit>>(
            R.string.channel_polls to { bus.post(StartChannelPollsEvent(room.pk, room.image)) },
            R.string.channel_events to { bus.post(StartChannelEventsEvent(room.pk, room.image)) },
            R.string.channel_files to { bus.post(ShowChannelFilesEvent(room)) },
            R.string.channel_bookmarks to { bus.post(StartBookmarksEvent(room.pk.toString(), room.image, true)) },
            R.string.invite_people to {
                // The fourth argument is true for a public channel or when room.isAdmin is set.
                bus.post(StartInvitePeopleEvent(null, room.pk.toString(), ChatUtils.getChatRoomName(room), room.isPublic || room.isAdmin, room))
            },
        )
        if (room.isAdmin) {
            rows += R.string.channel_requests to { bus.post(StartChannelRequestsEvent(room.pk.toString(), 0)) }
            rows += R.string.banned_members to { bus.post(ShowBannedMembersEvent(room.raft, room)) }
            rows += R.string.restricted_members to { bus.post(ShowRestrictedMembersEvent(room.raft, room)) }
            rows += R.string.edit to { bus.post(StartCreateChannelEvent(room.raft, room)) }
        }
        rows += R.string.share_channel to { bus.post(ChatChannelInfoShareClicked(room.name)) }
        rows += R.string.leave_channel to { onLeaveClicked?.invoke() }
        // The adapter gets the labels in the order of rows, which is what lets the click handler
        // index rows by position.
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows.map { activity.getString(it.first) })
        // The listener is replaced on each showRoom, so taps act on the latest room.
        list.setOnItemClickListener { _, _, position, _ -> rows[position].second.invoke() }
    }
}
