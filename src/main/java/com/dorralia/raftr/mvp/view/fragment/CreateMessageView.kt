/*
 * Drives a create-message screen that hosts one child fragment in the create_message_frame
 * container: a people picker, a groups picker, or a raft selection list. peopleFragment and
 * groupsFragment record which is showing, with at most one set and both null meaning the raft
 * selection list. Search text, the close icon and the message button post bus events chosen by
 * that state. One of initView or initEditEventView must be called after construction, because only
 * they attach the listeners, through initBaseView, and place the first child fragment.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.activities.RaftSelectionFragment
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentCreateMessageBinding
import com.dorralia.raftr.events.createmessage.RaftRoomSelectedEvent
import com.dorralia.raftr.events.createmessage.RoomSelectedEvent
import com.dorralia.raftr.events.createmessage.SaveSelectedRaftEvent
import com.dorralia.raftr.events.createmessage.SearchRaftsEvent
import com.dorralia.raftr.events.createmessage.UsersSelectedEvent
import com.dorralia.raftr.events.home.ChangeActiveCommunitySuccessEvent
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.events.privategroups.SearchGroups
import com.dorralia.raftr.events.privategroups.SearchPeople
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.fragments.CreateMessageGroupsFragment
import com.dorralia.raftr.fragments.CreateMessagePeopleFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

class CreateMessageView(
    fragment: BaseFragment?,
    private val binding: FragmentCreateMessageBinding,
) : BaseFragmentView(fragment!!, binding) {
    /**
     * Together with isNewEvent, this makes the bottom button read post_to_raft instead of a
     * message label.
     */
    private var isRegularPost: Boolean = false
    /**
     * Stays null on the edit-event path, so showTabBar does nothing there.
     */
    private var messageType: CreateMessageFragment.NewMessageType? = null
    /**
     * Every assignment sets at most one of peopleFragment and groupsFragment and clears the other,
     * so their null state tells which child fragment is showing.
     */
    private var peopleFragment: CreateMessagePeopleFragment? = null
    private var groupsFragment: CreateMessageGroupsFragment? = null
    private var isNewEvent: Boolean = false

    /**
     * Only colours the message button and the search cursor; the listeners are attached later by
     * the init methods.
     */
    init {
        ThemeUtils.setBackgroundTintListColor(binding.messageButton, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(activity, binding.search.editText)
    }

    private fun initBaseView() {
        binding.search.setSearchCallback { text: String ->
            postQueryEvent(text)
        }

        // The first tap with text in the search field only clears it; a tap on an empty field
        // leaves the screen.
        binding.closeIcon.setOnClickListener {
            if (!TextUtils.isEmpty(binding.search.text)) {
                binding.search.setText("")
                binding.closeIcon.setImageResource(R.drawable.ic_close)
            } else {
                // When hosted directly by CreateMessageActivity the activity is finished;
                // otherwise the host is asked over the bus to navigate back.
                if (activity is CreateMessageActivity) {
                    activity.finish()
                } else {
                    bus.post(NavigateBackEvent())
                }
                // ChangeActiveCommunitySuccessEvent is posted 100 ms later on the main thread,
                // after the finish or back event has been sent.
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        BusProvider.getInstance().post(ChangeActiveCommunitySuccessEvent())
                    }, 100)
            }
        }

        binding.messageButton.setOnClickListener {
            // The event depends on the active picker: chosen people, else the people picker's room
            // (sent even if null), else the selected group, else a request to save the raft
            // choice.
            peopleFragment?.let { fragment ->
                val profiles = fragment.presenter.selectedProfiles
                val room = fragment.presenter.selectedRoom
                // Example: with two selected profiles, UsersSelectedEvent is sent and the room is
                // ignored; with none or null, RoomSelectedEvent is sent.
                if (!profiles.isNullOrEmpty()) {
                    bus.post(UsersSelectedEvent(profiles))
                } else {
                    bus.post(RoomSelectedEvent(room))
                }
            } ?: run {
                groupsFragment?.let {
                    bus.post(RaftRoomSelectedEvent(it.presenter.selected))
                } ?: run {
                    bus.post(SaveSelectedRaftEvent())
                }
            }
        }
    }

    fun initView(messageType: CreateMessageFragment.NewMessageType) {
        initBaseView()
        // Each tab tap builds a fresh fragment instance, so selections in the replaced tab are not
        // kept.
        binding.personalButton.setOnClickListener {
            peopleFragment = CreateMessagePeopleFragment.newInstance()
            groupsFragment = null
            navigateIntoFragment(binding.personalButton, binding.raftsButton, peopleFragment!!)
        }

        binding.raftsButton.setOnClickListener {
            groupsFragment = CreateMessageGroupsFragment.newInstance()
            peopleFragment = null
            navigateIntoFragment(binding.raftsButton, binding.personalButton, groupsFragment!!)
        }
        this.messageType = messageType
        // The tab bar stays only for the ALL type. RAFTS opens the groups picker, and every other
        // type, ALL included, opens the people picker.
        if (messageType != CreateMessageFragment.NewMessageType.ALL) {
            binding.createMessageTabContainer.visibility = View.GONE
        }
        if (messageType == CreateMessageFragment.NewMessageType.RAFTS) {
            peopleFragment = null
            groupsFragment = CreateMessageGroupsFragment.newInstance()
            navigateIntoFragment(binding.raftsButton, binding.personalButton, groupsFragment!!)
        } else {
            peopleFragment = CreateMessagePeopleFragment.newInstance()
            groupsFragment = null
            navigateIntoFragment(binding.personalButton, binding.raftsButton, peopleFragment!!)
        }
        ViewUtils.showKeyboard(activity)
    }

    fun initEditEventView(
        isRegularPost: Boolean,
        isAnnouncement: Boolean,
        listType: Int?,
        aliasToken: String?
    ) {
        this.isRegularPost = isRegularPost
        // isNewEvent is set before initBaseView and is passed to RaftSelectionFragment, and it
        // also fixes the bottom button label to post_to_raft.
        isNewEvent = true
        initBaseView()
        hideTabBar()
        val raftSelectionFragment =
            RaftSelectionFragment.newInstance(isNewEvent, isRegularPost, isAnnouncement, listType, aliasToken)
        // Clearing both pickers sends search text to SearchRaftsEvent and the message button to
        // SaveSelectedRaftEvent.
        peopleFragment = null
        groupsFragment = null
        navigateIntoFragment(binding.personalButton, binding.raftsButton, raftSelectionFragment)
    }

    private fun navigateIntoFragment(
        activeView: TextView,
        inactiveView: TextView,
        frag: Fragment
    ) {
        inactiveView.backgroundTintList = null
        inactiveView.setTextColor(ContextCompat.getColor(activity, R.color.grey))

        ThemeUtils.setBackgroundTintListColor(activeView, ColorHelper.backgroundColor)
        activeView.setTextColor(ContextCompat.getColor(activity, R.color.white))

        // commitNow swaps the child fragment at once, before the bottom bar is hidden and the
        // search field takes focus.
        fragment.childFragmentManager.beginTransaction()
            .replace(
                R.id.create_message_frame,
                frag
            )
            .commitNow()

        // Any new child fragment starts with no selection, so the bottom bar is hidden until
        // setBottomContainerVisibility(true, ...) is called.
        setBottomContainerVisibility(false, null)
        binding.search.requestFocus()
    }

    fun setFindPeopleHint() {
        binding.search.setHint(R.string.find_people)
        ViewUtils.hideKeyboard(activity as Activity)
    }

    fun setFindRaftHint() {
        binding.search.setHint(R.string.search)
        ViewUtils.hideKeyboard(activity as Activity)
    }

    fun setDefaultHint() {
        binding.search.setHint(R.string.find_people_and_groups)
    }

    override fun hideKeyboard() {
        ViewUtils.hideKeyboard(activity as Activity)
    }

    fun setBottomContainerVisibility(isEnabled: Boolean, name: String?) {
        if (isEnabled) {
            binding.bottomContainer.visibility = View.VISIBLE
            // Example: with isRegularPost and isNewEvent both false and name "Crew", the label is
            // message_room formatted with "Crew"; a null or empty name gives message_group.
            binding.messageButton.text = if (isRegularPost || isNewEvent) {
                activity.getString(R.string.post_to_raft)
            } else if (!TextUtils.isEmpty(name)) {
                activity.getString(R.string.message_room, name)
            } else {
                activity.getString(R.string.message_group)
            }
        } else {
            binding.bottomContainer.visibility = View.GONE
        }
    }

    private fun postQueryEvent(text: String) {
        // A people search leaves the bottom bar as it was, while group and raft searches hide it.
        if (peopleFragment != null) {
            bus.post(SearchPeople(text))
        } else if (groupsFragment != null) {
            binding.bottomContainer.visibility = View.GONE
            bus.post(SearchGroups(text))
        } else {
            binding.bottomContainer.visibility = View.GONE
            bus.post(SearchRaftsEvent(text))
        }
    }

    fun hideTabBar() {
        binding.createMessageTabContainer.visibility = View.GONE
    }

    fun showTabBar() {
        // Returns early unless the type is ALL, and on the edit-event path messageType is null, so
        // the tab bar stays hidden there.
        if (messageType != CreateMessageFragment.NewMessageType.ALL) return
        binding.createMessageTabContainer.visibility = View.VISIBLE
    }

    fun selectPeopleTab() {
        peopleFragment = CreateMessagePeopleFragment.newInstance()
        groupsFragment = null
        navigateIntoFragment(binding.personalButton, binding.raftsButton, peopleFragment!!)
    }
}
