/*
 * Turns the arguments built by newBundle into the bundle the global post action is given, then
 * navigates there from onViewCreated. The companion's three keys are the argument contract. The
 * Post overload also stores the serialized post, but only the three keyed values are forwarded.
 */
package com.dorralia.raftr.main.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post

/**
 * The post-details destination: it hands over at once to the post's isolated view with the same
 * post, leaving nothing of itself on the back stack.
 */
class PostDetailsFragment : Fragment() {

    /**
     * An empty FrameLayout is enough, since this view exists only until the navigation below
     * replaces the destination.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no bundle was set, so callers must pass one, normally from
        // newBundle.
        val args = requireArguments()
        // These literals equal the constants' values but are written out separately, so changing a
        // constant does not change these keys.
        val target = Bundle().apply {
            putString("post_id", args.getString(POST_ID))
            // getBoolean gives false for an absent key, so a bundle without add_comment opens with
            // that flag off.
            putBoolean("add_comment", args.getBoolean(COMMENT_CLICKED))
            putBoolean("is_announcement", args.getBoolean(IS_ANNOUNCEMENT))
        }
        findNavController().navigate(R.id.action_global_post, target, navOptions {
            popUpTo(R.id.postDetailsFragment) { inclusive = true }
        })
    }

    companion object {
        private const val POST_ID = "post_id"
        private const val IS_ANNOUNCEMENT = "is_announcement"
        private const val COMMENT_CLICKED = "add_comment"

        /**
         * The pk is stored as text so both overloads share one format: pk 42 becomes "42".
         */
        fun newBundle(post: Post, isAnnouncement: Boolean, isCommentClicked: Boolean): Bundle =
            newBundle(post.pk.toString(), isAnnouncement, isCommentClicked).apply { putSerializable("post", post) }

        /** [postSlug] is the post's pk as the links carry it. */
        fun newBundle(postSlug: String, isAnnouncement: Boolean, isCommentClicked: Boolean): Bundle = Bundle().apply {
            putString(POST_ID, postSlug)
            putBoolean(IS_ANNOUNCEMENT, isAnnouncement)
            putBoolean(COMMENT_CLICKED, isCommentClicked)
        }
    }
}
