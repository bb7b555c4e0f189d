/*
 * Drives the screen for inviting or suggesting people, with a toolbar, a search field, a paged
 * list of candidates, a horizontal strip of selected users and a Next button. Scrolling to the
 * bottom, searching, pressing Next and accepting the terms each post an event on the bus. Results
 * come back through processUsers and the add and remove methods. Two adapters are kept:
 * invitePeopleAdapter holds the candidates and the selection sent on Next.
 * inviteSelectedPeopleAdapter backs the strip and is created only by the first addSelectedUser, so
 * the remove methods need that call to have happened first. handleNext keeps the Next button's
 * enabled state and colour in step with the selection.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.InvitePeopleAdapter
import com.dorralia.raftr.adapters.InviteSelectedPeopleAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentInvitePeopleBinding
import com.dorralia.raftr.events.InviteNextClicked
import com.dorralia.raftr.events.LoadMoreInviteUsers
import com.dorralia.raftr.events.SearchInviteUsers
import com.dorralia.raftr.events.createraft.CreateRaftEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

class InvitePeopleView(fragment: BaseFragment, rootView: View, private val binding: FragmentInvitePeopleBinding) : BaseFragmentView(fragment, rootView) {
    private val invitePeopleAdapter: InvitePeopleAdapter
    private var inviteSelectedPeopleAdapter: InviteSelectedPeopleAdapter? = null

    init {

        activity.setSupportActionBar(binding.invitePeopleToolbar)
        // The non-null assertion relies on setSupportActionBar having installed the toolbar on the
        // line above.
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)

        binding.backButton.setOnClickListener {
            activity.onBackPressed()
        }


        binding.invitePeopleSelectedRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        binding.invitePeopleRecycler.layoutManager = LinearLayoutManager(activity)

        // Load the next page once the scroll view reaches the bottom of its content
        binding.invitePeopleScroll.setOnScrollChangeListener { v: NestedScrollView?, _, scrollY, _, _ ->
            if (scrollY == v!!.getChildAt(0).measuredHeight - v.measuredHeight) {
                // Fires only when the offset matches the bottom exactly: with a 2000 px child and
                // an 800 px viewport, scrollY must equal 1200.
                BusProvider.getInstance().post(LoadMoreInviteUsers())
            }
        }

        binding.search.setSearchCallback { query ->
            searchPeople(query)
        }

        // Starts empty and is filled page by page through processUsers.
        invitePeopleAdapter = InvitePeopleAdapter(activity, java.util.ArrayList())
        binding.invitePeopleRecycler.adapter = invitePeopleAdapter

        binding.invitePeopleNext.setOnClickListener {
            onNextClicked()
        }
    }

    fun initRaftInvite(participant: Profile?, raftName: String?) {
        participant?.let {
            // A preselected participant goes into the candidate adapter only; the selected strip
            // is not touched here.
            invitePeopleAdapter.addSelectedUser(it)
        }
        binding.invitePeopleSubtitle.text = raftName
    }

    fun setTitle(isInvite: Boolean, isCreation: Boolean = false) {
        binding.apply {
            if (isInvite) {
                invitePeopleTitle.text = activity.getString(R.string.invite_people_caption)
                invitePeopleNext.setText(R.string.invite)
                search.setHint(R.string.search_for_people_to_invite)
            } else {
                invitePeopleTitle.text = activity.getString(R.string.suggest_people_caption)
                invitePeopleNext.setText(R.string.suggest)
                search.setHint(R.string.search)
            }

            // Creation overrides only the button label with next; the title and hint still follow
            // isInvite.
            if (isCreation) {
                invitePeopleNext.setText(R.string.next)
            }
        }
    }

    fun initRoomInvite(roomName: String?) {
        // TextUtils.isEmpty treats both null and "" as empty, so either shows the private group
        // label.
        binding.invitePeopleSubtitle.text = if (TextUtils.isEmpty(roomName)) {
            activity.getString(R.string.private_group)
        } else {
            roomName
        }
    }

    fun processUsers(users: List<Profile>?) {
        // Users are appended before the empty check, and this method never hides the empty
        // placeholder once shown.
        invitePeopleAdapter.addUsers(users)
        if (!users.isNullOrEmpty()) {
            return
        }
        // The placeholder appears only for an empty page with no search text, so a search with no
        // results leaves it hidden.
        if (TextUtils.isEmpty(binding.search.text)) {
            binding.invitePeopleEmptyContainer.visibility = View.VISIBLE
        }
    }

    fun addSelectedUser(invitationType: String, user: Profile) {
        binding.invitePeopleSelectedRecycler.visibility = View.VISIBLE
        // The strip adapter is created on the first selection with a one-item list; later
        // selections are added to it.
        if (inviteSelectedPeopleAdapter != null) {
            inviteSelectedPeopleAdapter?.addUser(user)
        } else {
            val users: MutableList<Profile> = ArrayList()
            users.add(user)

            inviteSelectedPeopleAdapter = InviteSelectedPeopleAdapter(activity, users)
            binding.invitePeopleSelectedRecycler.adapter = inviteSelectedPeopleAdapter
        }

        binding.invitePeopleSelectedRecycler.smoothScrollToPosition(0)

        // The button state follows the strip's item count after the add.
        handleNext(invitationType, inviteSelectedPeopleAdapter!!.itemCount > 0)
    }

    fun removeSelectedUser(invitationType: String, user: Profile?) {
        // Unlike removeUser, this updates only the candidate adapter and reads the strip's count
        // as it stands.
        invitePeopleAdapter.removeSelectedUser(user)

        if (inviteSelectedPeopleAdapter!!.itemCount == 0) {
            binding.invitePeopleSelectedRecycler.visibility = View.GONE
        }

        handleNext(invitationType, inviteSelectedPeopleAdapter!!.itemCount > 0)
    }

    fun removeUser(invitationType: String, user: Profile?) {
        invitePeopleAdapter.removeSelectedUser(user)
        // The user is removed from both adapters, so the list and strip stay in step.
        inviteSelectedPeopleAdapter!!.removeUser(user)

        if (inviteSelectedPeopleAdapter!!.itemCount == 0) {
            binding.invitePeopleSelectedRecycler.visibility = View.GONE
        }

        handleNext(invitationType, inviteSelectedPeopleAdapter!!.itemCount > 0)
    }

    fun resetSelection() {
        // Hides the strip but leaves the strip adapter's contents as they were.
        binding.invitePeopleSelectedRecycler.visibility = View.GONE
    }

    fun resetAdapters() {
        invitePeopleAdapter.reset()
    }

    private fun onNextClicked() {
        // The selection sent is taken from the candidate adapter, not from the strip.
        BusProvider.getInstance().post(InviteNextClicked(invitePeopleAdapter.selectedUsers))
    }

    fun handleNext(invitationType: String, enabled: Boolean) {
        // For "raft_creation" Next stays enabled with zero selections; for any other type, enabled
        // must be true.
        val enableNext = enabled || invitationType == "raft_creation"
        binding.invitePeopleNext.isEnabled = enableNext
        if (enableNext) {
            // Enabled uses the primary colour; disabled uses the dimmed white_20 colour.
            ThemeUtils.setTextColor(binding.invitePeopleNext, ColorHelper.getPrimaryColor())
        } else {
            binding.invitePeopleNext.setTextColor(ContextCompat.getColor(activity, R.color.white_20))
        }
    }

    fun showTermsConfirmation() {
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://app.example/terms-of-use/")
                activity.startActivity(intent)
            }
        }
        val link = SpannableString(activity.getString(R.string.terms_confirmation_message))
        // The clickable span starts at the first "Terms" in the message and covers 16 characters
        // from there.
        link.setSpan(clickableSpan, link.toString().indexOf("Terms"), link.toString().indexOf("Terms") + 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // OK posts CreateRaftEvent before dismissing; Cancel only dismisses.
        ViewUtils.makeAlertDialog(activity, R.string.agree_to_terms, link, R.string.ok, { dialog: DialogInterface, _: Int ->
            bus.post(CreateRaftEvent())
            dialog.dismiss()
        }, R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }.show()
    }

    private fun searchPeople(query: String) {
        // Every search callback posts its query at once.
        bus.post(SearchInviteUsers(query))
    }
}
