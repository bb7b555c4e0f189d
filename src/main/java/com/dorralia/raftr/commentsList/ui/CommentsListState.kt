package com.dorralia.raftr.commentsList.ui

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft

/** What the comments list reacts to. */
sealed class CommentsListState {
    /** The post's raft, fetched before its comments. */
    data class OnFetchRaft(val raft: Raft) : CommentsListState()
    data class OnFetchComments(val postReplies: List<PostReply>, val hasNext: Boolean) : CommentsListState()
    /** Only the newly loaded page of comments. */
    data class OnFetchMoreComments(val postReplies: List<PostReply>, val hasNext: Boolean) : CommentsListState()
    data class OnFetchCommentReplies(
        val commentReplies: List<PostReply>,
        val commentId: Int,
        val hasMoreReplies: Boolean
    ) : CommentsListState()
    data class OnDeleteCommentSuccess(val commentPk: String) : CommentsListState()
    data class OnPostCommentSuccess(val postReply: PostReply, val post: Post, val raft: Raft) : CommentsListState()
    data class OnSearchUsersSuccess(val profiles: List<Profile>) : CommentsListState()
    /** An uploaded image (or GIF) and the text to post with it. */
    data class OnImageUploadedSuccess(val imageId: Int, val message: String) : CommentsListState()
    data class OnGiphyUploadedSuccess(val imageId: Int, val message: String) : CommentsListState()
    data class OnVideoUploadedSuccess(val videoId: Int, val message: String) : CommentsListState()
    object OnShowKeyboard : CommentsListState()
    object OnHideKeyboard : CommentsListState()
    /** A comment that was added or changed. */
    data class OnUpdatePostReply(val postReply: PostReply) : CommentsListState()
    object VideoUploadFailed : CommentsListState()
}
