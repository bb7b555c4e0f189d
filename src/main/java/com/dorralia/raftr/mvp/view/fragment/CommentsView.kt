/*
 * Shows a post's comments screen. setCommentsView fills a header with the author's picture and
 * name, the raft or chat room name and the timestamp, then attaches a CommentsListFragment into
 * the binding's container. The created fragment is kept so onDestroy can detach the same instance;
 * onDestroy before setCommentsView does nothing.
 */
package com.dorralia.raftr.mvp.view.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.commentsList.ui.CommentsListFragment
import com.dorralia.raftr.databinding.FragmentCommentsBinding
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

class CommentsView(fragment: BaseFragment, private val binding: FragmentCommentsBinding) : BaseFragmentView(fragment, binding) {

    private var commentsListFragment: CommentsListFragment? = null

    fun setCommentsView(post: Post, addComment: Boolean) {
        setHeaderView(post = post)

        // commitNow runs the add synchronously, so the list is attached when this returns; a
        // second call adds another fragment and overwrites the stored reference.
        commentsListFragment = CommentsListFragment.newInstance(post, false, addComment)
        supportFragmentManager
            .beginTransaction()
            .add(binding.fragmentContainer.id, commentsListFragment!!)
            .commitNow()
    }

    private fun setHeaderView(post: Post) {
        val author = post.author
        loadUsingSharp(
            author.profileImage.url, binding.profileImage, R.dimen.sharp_square_thumbnail_size, activity
        )
        binding.name.text = author.name

        post.raft?.let {
            binding.raft.text = it.name
        }

        // When a post has both a raft and a chat room, this runs last, so the chat room name is
        // what the label shows.
        post.chatroom?.let {
            binding.raft.text = ChatUtils.getChatRoomName(it)
        }

        UIBuilder.setUpTimestamp(post.timestamp, binding.timestamp)

        binding.backButton.setOnClickListener {
            activity.onBackPressed()
        }
    }

    fun onDestroy() {
        commentsListFragment?.let {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            supportFragmentManager
                .beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
    }
}
