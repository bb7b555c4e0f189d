/*
 * Shows a room's polls in a scrolling list under a toolbar and an optional header image, plus a
 * row of create buttons that post bus events. initView must run first: it stores the room read by
 * the last create callback, installs the list's layout manager and wires the scroll listener that
 * asks for more polls at the bottom. Each showPolls call then fills the list: the first builds the
 * adapter, later ones append and add to the shown count, and a call after forceRefresh replaces
 * the list and resets the count.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ChannelPollsAdapter
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.contextualCreate.ContextualCreateAdapter
import com.dorralia.raftr.databinding.FragmentChannelPollsBinding
import com.dorralia.raftr.events.channelpolls.LoadMoreChannelPolls
import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.events.newpost.DialogCreateAttachmentForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateEventForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateGifForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateMediaForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollForRoomEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.getOnItemTouchListener
import com.dorralia.raftr.utils.loadUsingSharp

class ChannelPollsView(fragment: BaseFragment, rootView: View, private val binding: FragmentChannelPollsBinding) : BaseFragmentView(fragment, rootView) {

    private var adapter: ChannelPollsAdapter? = null
    private var room: Room? = null
    /**
     * Set by forceRefresh and read and cleared by the next showPolls call.
     */
    var force: Boolean = false
    /**
     * The adapter takes its sixteen callbacks by position, and several do nothing. The last lambda
     * reads the room property when clicked, not when built, so it sees the room stored by
     * initView, or null before that.
     */
    private val contextualCreateAdapter = ContextualCreateAdapter({},
            { BusProvider.getInstance().post(DialogCreateEventForRoomEvent()) },
            { BusProvider.getInstance().post(DialogCreatePollForRoomEvent()) },
            { BusProvider.getInstance().post(CreateMessageEvent()) },
            { BusProvider.getInstance().post(DialogCreateMediaForRoomEvent()) },
            { BusProvider.getInstance().post(DialogCreateMediaForRoomEvent()) },
            {  },
            { BusProvider.getInstance().post(DialogCreateGifForRoomEvent()) },
            { BusProvider.getInstance().post(DialogCreateAttachmentForRoomEvent()) },
            {},
            {},
            {},
            {},
            {},
            {},
            { BusProvider.getInstance().post(NavigationCreateClickedEvent(room)) })

    fun initView(room: Room?, roomImageUrl: String?) {
        this.room = room
        // The toolbar must be installed first, since supportActionBar stays null until
        // setSupportActionBar runs; each getActivity()!! throws if no activity is attached.
        getActivity()!!.setSupportActionBar(binding.channelPollsToolbar)
        getActivity()!!.supportActionBar!!.setDisplayShowTitleEnabled(false)
        getActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        getActivity()!!.supportActionBar!!.setDisplayShowHomeEnabled(true)

        // SRC_ATOP tints only the opaque pixels of the arrow, so the icon turns dark grey and its
        // transparent background stays clear.
        val upArrow = getActivity()!!.resources.getDrawable(R.drawable.ic_nav_back)
        upArrow.setColorFilter(ContextCompat.getColor(getActivity()!!, R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)

        getActivity()!!.supportActionBar!!.setHomeAsUpIndicator(upArrow)

        binding.channelPollsScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            // Scrolled to the bottom of the content
            if (scrollY == -(v.measuredHeight - v.getChildAt(0).measuredHeight)) {
                BusProvider.getInstance().post(LoadMoreChannelPolls())
            }
        })

        val manager = LinearLayoutManager(getActivity())
        binding.channelPollsRecycler.layoutManager = manager

        // TextUtils.isEmpty returns true for null, so the !! below only runs on a non-empty
        // string; with no URL both the app bar and the header are hidden.
        if (!TextUtils.isEmpty(roomImageUrl)) {
            loadUsingSharp(roomImageUrl!!, binding.channelPollsRoomImage, R.dimen.sharp_square_thumbnail_size, getActivity())
        } else {
            binding.appBarLayout.visibility = View.GONE
            binding.header.visibility = View.GONE
        }

        initContextualCreate()
    }

    /**
     * ownProfile is used only when the adapter is first built; later calls ignore it.
     */
    fun showPolls(ownProfile: Profile?, polls: List<ChatMessageLike>) {
        when {
            // Relies on adapter already existing, so forceRefresh is only valid after the first
            // showPolls call. The count text is reset to the replaced page here.
            force -> {
                binding.channelPollsCount.text = polls.size.toString()
                adapter!!.set(polls)
                force = false
            }
            adapter != null -> {
                // The count is kept by parsing the label's own text, which the other branches set
                // to a plain integer: a label showing 10 plus a page of 5 becomes 15.
                binding.channelPollsCount.text = (binding.channelPollsCount.text.toString().toInt() + polls.size).toString()
                adapter!!.add(polls)
            }
            else -> {
                binding.channelPollsCount.text = polls.size.toString()
                adapter = ChannelPollsAdapter(getActivity(), ownProfile, polls)
                binding.channelPollsRecycler.adapter = adapter
            }
        }
    }

    /**
     * Makes the next [showPolls] call replace the shown polls instead of appending to them.
     */
    fun forceRefresh() {
        force = true
    }

    private fun initContextualCreate() {
        binding.contextualCreateRecycler.adapter = contextualCreateAdapter

        // Buttons appear in this order, starting with the general create entry.
        val list = ArrayList<ContextualCreateAdapter.ContextualCreateTypes>()
        list.add(ContextualCreateAdapter.ContextualCreateTypes.CONTEXTUAL_CREATE)
        list.add(ContextualCreateAdapter.ContextualCreateTypes.POLL)
        list.add(ContextualCreateAdapter.ContextualCreateTypes.EVENT)
        list.add(ContextualCreateAdapter.ContextualCreateTypes.CHAT)
        list.add(ContextualCreateAdapter.ContextualCreateTypes.PHOTO)
        list.add(ContextualCreateAdapter.ContextualCreateTypes.VIDEO)
        list.add(ContextualCreateAdapter.ContextualCreateTypes.FILE)

        contextualCreateAdapter.updateList(list)
        val onItemTouchListener = binding.contextualCreateRecycler.getOnItemTouchListener()
        // If the helper returns the same listener instance each time, removing it first stops
        // repeated calls from registering it twice.
        binding.contextualCreateRecycler.removeOnItemTouchListener(onItemTouchListener)
        binding.contextualCreateRecycler.addOnItemTouchListener(onItemTouchListener)
    }
}
