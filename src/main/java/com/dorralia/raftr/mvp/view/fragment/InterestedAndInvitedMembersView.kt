/*
 * Builds its widgets in code and stacks them in the root layout: title, description, invite
 * button, then a list that takes the remaining height. initView fills the texts and sets whether
 * the invite button shows. showMembers rebuilds two lists, rows of profiles and labels, whose
 * positions match one for one, so the click listener can look up a tap by position. The invite tap
 * goes to whatever onInviteClicked holds at the moment of the tap, and does nothing while it is
 * null.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.events.ProfileClicked

/**
 * An event's title and description, then who is interested and who was invited, each under its
 * heading; tapping a person opens the profile. The invite button shows when there is a room.
 */
class InterestedAndInvitedMembersView(fragment: BaseFragment, rootView: View) : BaseFragmentView(fragment, rootView) {

    private val title = TextView(activity).apply { textSize = 20f }
    private val description = TextView(activity)
    private val inviteButton = Button(activity).apply {
        setText(R.string.invite_people)
        visibility = View.GONE
    }
    private val list = ListView(activity)
    /**
     * Runs parallel to the adapter's labels, and null marks a heading, so a tap on a heading posts
     * nothing. It stays empty until showMembers runs.
     */
    private var rows: List<Profile?> = emptyList()
    var onInviteClicked: (() -> Unit)? = null

    /**
     * The root must be a LinearLayout or the cast below throws.
     */
    init {
        (rootView as LinearLayout).apply {
            addView(title)
            addView(description)
            addView(inviteButton)
            // Height 0 with weight 1 lets the list fill whatever height the three views above
            // leave.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        inviteButton.setOnClickListener { onInviteClicked?.invoke() }
        list.setOnItemClickListener { _, _, position, _ ->
            rows[position]?.let { bus.post(ProfileClicked(it.pk.toString(), it.name, it.profileImage?.url)) }
        }
    }

    fun initView(title: String?, description: String?, canInvite: Boolean) {
        this.title.text = title
        this.description.text = description
        // Null and empty descriptions both hide the view, so no blank line is left under the
        // title.
        this.description.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
        inviteButton.visibility = if (canInvite) View.VISIBLE else View.GONE
    }

    /** Headings are rows without a person. */
    fun showMembers(interested: List<Profile>, invited: List<Profile>) {
        // Example: interested [A, B] and invited [C] give rows [null, A, B, null, C] and labels
        // [heading(2), A, B, heading(1), C], so a tap at position 3 hits the second heading. Empty
        // lists still give both headings, each with a count of 0.
        rows = listOf<Profile?>(null) + interested + listOf(null) + invited
        val labels = listOf(activity.getString(R.string.interested_heading, interested.size)) +
            interested.map { it.fullName ?: it.name } +
            listOf(activity.getString(R.string.invited_count, invited.size)) +
            invited.map { it.fullName ?: it.name }
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, labels)
    }
}
