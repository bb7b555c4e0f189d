/*
 * Drives a room-picking screen on top of the base activity view. Typing in the search box is
 * debounced through a handler and turned into SearchRooms events on the BusProvider singleton. The
 * room lists that come back go to showRooms, which creates the adapter once and then appends to
 * it. Next posts a ShareEvent with the adapter's selection on the injected bus, and finish then
 * shows a dialog that either returns the shared room to the caller or just closes.
 */
package com.dorralia.raftr.mvp.view

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ChooseChannelAdapter
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityChooseChannelBinding
import com.dorralia.raftr.events.channelevents.SearchRooms
import com.dorralia.raftr.events.channelevents.ShareEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import java.io.Serializable

class ChooseChannelView(activity: BaseActivity, bus: Bus, val binding: ActivityChooseChannelBinding) : ActivityView(activity, bus) {

    private val delay: Long = 1000 // Milliseconds

    /**
     * Created with no looper argument, so the debounce runnable runs on the thread that built this
     * view.
     */
    private val handler = Handler()

    // Searches only once the user has stopped typing for the whole delay
    private val inputDelay = Runnable {
        // Earlier posts are never removed, so every scheduled run checks the latest edit time.
        // With edits at 0 ms and 400 ms, the run at 1000 ms sees 1000 < 1400 and skips, and the
        // run at 1400 ms searches.
        if (System.currentTimeMillis() >= lastTextEdit + delay)
            BusProvider.getInstance().post(SearchRooms(binding.chooseChannelSearchEdit.text.toString()))
    }

    private var channelsAdapter: ChooseChannelAdapter? = null
    private var lastTextEdit: Long = 0

    fun initialize() {
        activity?.let { activity ->
            activity.setSupportActionBar(binding.chooseChannelToolbar)
            activity.supportActionBar?.let {
                it.setDisplayShowTitleEnabled(false)
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayShowHomeEnabled(true)
                it.setHomeAsUpIndicator(R.drawable.ic_nav_back)
            }
        }

        binding.chooseChannelSearchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the box schedules nothing, so an empty query is never searched.
                if (s.isNotEmpty()) {
                    lastTextEdit = System.currentTimeMillis()
                    handler.postDelayed(inputDelay, delay)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Dropping existing listeners first keeps a repeated initialize from stacking scroll
        // listeners.
        binding.chooseChannelRecycler.clearOnScrollListeners()
        binding.chooseChannelRecycler.addOnScrollListener(ChooseChannelScrollListener(binding.chooseChannelRecycler.layoutManager))
        binding.invitePeopleNext.setOnClickListener { onNextClicked() }
    }

    fun showRooms(rooms: List<Room>?) {
        // The first call builds the adapter and attaches it, and later calls append to the same
        // list. After resetAdapters clears the field, the next call replaces the recycler's
        // adapter.
        if (channelsAdapter == null) {
            channelsAdapter = ChooseChannelAdapter(rooms, activity)
            binding.chooseChannelRecycler.adapter = channelsAdapter
        } else channelsAdapter!!.addRooms(rooms)
    }

    fun resetAdapters() {
        channelsAdapter = null
    }

    fun onNextClicked() {
        // Does nothing until showRooms has run at least once. The selected id is passed as an Int.
        val adapter = channelsAdapter ?: return
        bus.post(ShareEvent(adapter.selectedRoomId.toInt(), adapter.selectedRoom))
    }

    fun finish(room: Room) {
        ViewUtils.makeAlertDialog(activity, activity!!.getString(R.string.success_title),
                activity!!.getString(R.string.shared_channel_event_success),
                R.string.ok,
                { di, i ->
                    val intent = Intent()
                    // The positive button hands the room back under "room" with RESULT_OK, while
                    // the other button only closes and sets no result here.
                    intent.putExtra("room", room as Serializable)
                    activity!!.setResult(Activity.RESULT_OK, intent)
                    activity!!.finish()
                },
                R.string.keep_browsing,
                { dialogInterface, i ->
                    dialogInterface.cancel()
                    activity!!.finish()
                }, false).show()
    }
}
