/*
 * Builds the navigation directions that leave a raft's front page. Each companion factory writes
 * its arguments into a new Bundle under fixed keys and wraps it with the action id in a private
 * NavDirections data class. Defaults let callers omit every argument, in which case nulls and
 * false are stored rather than the keys being left out. The message action defaults to the ALL
 * message type with no image.
 */
package com.dorralia.raftr.fragments

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavDirections
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft

/** Actions from raftFrontPageFragment in main_navigation, in the form Safe Args generates. */
class RaftFrontPageFragmentDirections private constructor() {
    /**
     * Equality compares the Bundle by reference, since Bundle does not compare by contents.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        /**
         * With no raft, "raft" is still put, holding null, and is_explore defaults to false.
         */
        fun actionRaftFrontPageFragmentToChatRoomsFragment(raft: Raft? = null, isExplore: Boolean = false): NavDirections =
            Action(R.id.action_raftFrontPageFragment_to_chatRoomsFragment, Bundle().apply {
                putSerializable("raft", raft)
                putBoolean("is_explore", isExplore)
            })

        fun actionRaftFrontPageFragmentToRaftInfoPageFragment(raft: Raft? = null): NavDirections =
            Action(R.id.action_raftFrontPageFragment_to_raftInfoPageFragment, Bundle().apply {
                putSerializable("raft", raft)
            })

        /**
         * post may be null and is stored as such. add_comment defaults to false.
         */
        fun actionRaftFrontPageFragmentToCommentsFragment(post: Post? = null, addComment: Boolean = false): NavDirections =
            Action(R.id.action_raftFrontPageFragment_to_commentsFragment, Bundle().apply {
                putSerializable("post", post)
                putBoolean("add_comment", addComment)
            })

        /**
         * messageImageUri is put even when null, so the destination always finds the key.
         */
        fun actionRaftFrontPageFragmentToCreateMessageFragment(
            messageType: CreateMessageFragment.NewMessageType = CreateMessageFragment.NewMessageType.ALL,
            messageImageUri: Uri? = null,
        ): NavDirections = Action(R.id.action_raftFrontPageFragment_to_createMessageFragment, Bundle().apply {
            putSerializable("messageType", messageType)
            putParcelable("messageImageUri", messageImageUri)
        })
    }
}
