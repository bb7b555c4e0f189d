/*
 * Wires up the interest button and interest counter of an event's action bar, and decides which of
 * its views are visible. setUpEventInterest picks one click handler for the interest image based
 * on raft membership and authorship. It then hooks the details click and calls
 * setUpEventInterests. setUpEventInterests can also be called on its own to refresh visibility and
 * the count.
 */
package com.dorralia.raftr.utils

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.EventActionBarBinding
import com.dorralia.raftr.events.InterestedClicked
import com.dorralia.raftr.events.InterestedDetailClicked
import com.dorralia.raftr.events.NotRaftMemberEvent

fun setUpEventInterest(
    ownProfile: Profile,
    post: Post,
    actionBar: EventActionBarBinding
) {
    val bus = BusProvider.getInstance()
    val context = actionBar.root.context

    // Membership is checked before authorship, so an author who is not a member of the post's raft
    // gets the not-member event instead of the creator dialog.
    if (post.raft != null && !EntityUtils.containsRaft(ownProfile.myRafts, post.raft)) {
        actionBar.eventInterestImage.setOnClickListener { bus.post(NotRaftMemberEvent(post.raft)) }
    } else if (ownProfile.pk.toString() == post.author.pk.toString()) {
        // An author's tap only opens a dismissible dialog and posts no event on the bus.
        actionBar.eventInterestImage.setOnClickListener {
            ViewUtils.makeAlertDialog(
                context,
                context.getString(R.string.always_interested),
                context.getString(R.string.interested_creator_description),
                R.string.ok,
                { dialog, _ -> dialog.dismiss() },
                0,
                null,
                true
            ).show()
        }
    } else {
        actionBar.eventInterestImage.setOnClickListener {
            bus.post(
                InterestedClicked(
                    null,
                    post,
                    actionBar
                )
            )
        }
    }
    actionBar.interestsClick.setOnClickListener { bus.post(InterestedDetailClicked(post)) }
    setUpEventInterests(post, ownProfile, actionBar)
}

fun setUpEventInterests(post: Post, ownProfile: Profile, actionBar: EventActionBarBinding) {
    // The two pk values are compared by their string form.
    val areEqualAuthors = ownProfile.pk.toString() == post.author.pk.toString()
    // Example: with a total of 3, a viewer who is neither the author nor interested gets a hidden
    // emoji and sees "3". An author with a null interest sees the emoji and no count.
    val hasInterester = post.interest != null && post.interest.total > 0

    if (areEqualAuthors || hasInterester) {
        actionBar.eventInterestEmoji.visibility =
            if (areEqualAuthors || post.interest.isMyInterest) View.VISIBLE else View.GONE

        if (hasInterester) {
            actionBar.interest.visibility = View.VISIBLE
            actionBar.eventInterestedText.visibility = View.VISIBLE
            actionBar.eventInterestedText.text = post.interest.total.toString()
        } else {
            hideInterestCount(actionBar)
        }
    } else {
        hideInterestCount(actionBar)
        actionBar.eventInterestEmoji.visibility = View.GONE
    }
}

fun hideInterestCount(actionBar: EventActionBarBinding) {
    actionBar.interest.visibility = View.GONE
    actionBar.eventInterestedText.visibility = View.GONE
}
