/*
 * Each public call launches a coroutine in viewModelScope, asks the repository, and reports the
 * outcome as a CommentsListState sent into one buffered channel that the screen reads through
 * getStatesAsFlow. Failures mostly go to handleError, and most calls wrap their request in Loading
 * and OnIdle. Shared state ties the calls together: setPost resets the paging, mention tags and
 * edit target, and loadComments advances page and hasNext. postComment reads the tags,
 * editingCommentPk and commentIdReply set beforehand and clears them once the server accepts. The
 * upload calls hand back the new media's pk with the unsent message, which fits postComment's
 * imageId or videoId.
 */
package com.dorralia.raftr.commentsList.ui

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.commentsList.model.CommentsListRepository
import com.dorralia.raftr.common.RaftrResponse
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/**
 * The comments of one post: paging, replies, posting and editing, reactions, mentions and the
 * media that goes with a comment.
 */
class CommentsListViewModel(private val repository: CommentsListRepository) : BaseViewModel() {

    /**
     * Sending never suspends because emit uses trySend, so once the buffer is full further states
     * are dropped; receiveAsFlow hands each state to just one collector.
     */
    private val states = Channel<CommentsListState>(Channel.BUFFERED)

    fun getStatesAsFlow(): Flow<CommentsListState> = states.receiveAsFlow()

    /** The post whose comments are shown. */
    var post: Post = Post()
        /**
         * The setter's default JVM name, setPost(Post), would clash with the setPost method below,
         * so Java sees postValue() and postValue(Post).
         */
        @JvmName("postValue") get
        @JvmName("postValue") set

    /** The post's raft as fetched, once it is. */
    var currentRaft: Raft? = null
        /**
         * Written only by setPost, which clears it and then stores the fetched raft.
         */
        private set

    /**
     * The fetched raft wins over the copy inside post; the value is null when neither exists.
     */
    val raft: Raft?
        get() = currentRaft ?: post.raft

    /** Display name to "[[name]]<<pk>>" markup of every user mentioned in the comment. */
    val tags: MutableMap<String, String> = HashMap()

    /** The comment being edited, or null when a new one is written. */
    var editingCommentPk: String? = null

    /** The top-level comment that the next comment replies to; empty for none. */
    private var commentIdReply = ""

    /** Reply requests still on their way. */
    var repliesFetching = 0
        /**
         * Raised before and lowered after each fetchCommentReplies request, whether it failed or
         * not; resetPagination sets it back to 0.
         */
        private set

    /**
     * The next comments page to request; it is advanced only after a successful load.
     */
    private var page = 1
    /**
     * Becomes false once a response carries no links.next, which stops fetchMoreComments.
     */
    private var hasNext = true
    /**
     * The latest search keywords, used to drop the results of older searches.
     */
    private var usersQuery = ""

    private fun emit(state: CommentsListState) {
        states.trySend(state)
    }

    fun commentsLimit(): Int = COMMENTS_LIMIT

    fun setCommentIdReply(commentId: String) {
        // Kept as text: postComment parses it with toIntOrNull, so "" or a non-number posts a
        // top-level comment.
        commentIdReply = commentId
    }

    /** Shows [post]: its raft is fetched first, then its comments. */
    fun setPost(post: Post) {
        this.post = post
        // Per-post state is cleared before any request, so tags, an edit target or a page count
        // from the previous post cannot leak into this one.
        currentRaft = null
        editingCommentPk = null
        tags.clear()
        resetPagination()
        val raftPk = post.raft?.pk
        // Without a raft pk there is nothing to fetch first, so the first comments page loads at
        // once.
        if (raftPk == null) {
            fetchComments()
            return
        }
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // On success the raft is stored and reported; on failure the error is handled and the
            // first comments page is loaded instead.
            when (val response = repository.fetchRaft(raftPk)) {
                is RaftrResponse.Success -> {
                    currentRaft = response.data
                    emit(CommentsListState.OnFetchRaft(response.data))
                }
                else -> {
                    handleError(response)
                    // fetchComments launches its own coroutine and is not awaited, so this
                    // coroutine reaches OnIdle without waiting for the comments.
                    fetchComments()
                }
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Puts paging back to its start without requesting anything; fetchComments sets the same page
     * and hasNext itself.
     */
    fun resetPagination() {
        page = 1
        hasNext = true
        repliesFetching = 0
    }

    /** The first page of comments. */
    fun fetchComments() {
        page = 1
        hasNext = true
        loadComments(first = true)
    }

    fun fetchMoreComments() {
        if (hasNext) loadComments(first = false)
    }

    private fun loadComments(first: Boolean) {
        // Nothing loads while post has no pk, as with the default Post().
        val postPk = post.pk ?: return
        // The page is captured before launching, so the advance below counts from the page
        // actually requested: requesting 1 with a next link gives page 2 and hasNext true.
        val requested = page
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = repository.fetchComments(postPk, requested, COMMENTS_LIMIT)) {
                is RaftrResponse.Success -> {
                    hasNext = response.data.links.next != null
                    // A failed load leaves page unchanged, so the next fetchMoreComments asks for
                    // the same page again.
                    page = requested + 1
                    val comments = response.data.result
                    emit(
                        if (first) CommentsListState.OnFetchComments(comments, hasNext)
                        else CommentsListState.OnFetchMoreComments(comments, hasNext)
                    )
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** A page of replies to comment [commentPk]; [repliesFetching] counts the open requests. */
    fun fetchCommentReplies(commentPk: Int, page: Int, limit: Int = REPLIES_LIMIT) {
        // Counted before launching, so the count already includes this request while it waits.
        repliesFetching++
        viewModelScope.launch {
            val response = repository.fetchReplies(commentPk, page, limit)
            // Lowered on every outcome, before anything is emitted.
            repliesFetching--
            if (response is RaftrResponse.Success) {
                emit(CommentsListState.OnFetchCommentReplies(response.data.result, commentPk, response.data.links.next != null))
            } else {
                handleError(response)
                // A failure is still reported for the comment, as an empty page with hasNext true.
                emit(CommentsListState.OnFetchCommentReplies(emptyList(), commentPk, true))
            }
        }
    }

    /** Posts a new comment (a reply when one is set) or saves the edited one. */
    fun postComment(message: String, imageId: Int? = null, videoId: Int? = null) {
        val postPk = post.pk ?: return
        // Mention names are swapped for their markup before sending.
        val text = replaceTags(message)
        // The edit target and reply id are read now, so changes made while the request runs do not
        // affect it.
        val editing = editingCommentPk
        val replyId = commentIdReply.toIntOrNull()
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Editing wins: with an edit target set, the reply id and post pk are not sent.
            val response = if (editing != null) {
                repository.editComment(editing, text, imageId, videoId)
            } else {
                repository.postComment(postPk, text, replyId, imageId, videoId)
            }
            when (response) {
                is RaftrResponse.Success -> {
                    // Only a success clears the edit target, reply and tags; after a failure they
                    // stay for another try.
                    editingCommentPk = null
                    commentIdReply = ""
                    tags.clear()
                    emit(CommentsListState.OnUpdatePostReply(response.data))
                    // raft ?: Raft() keeps the state's raft non-null when the post has none.
                    emit(CommentsListState.OnPostCommentSuccess(response.data, post, raft ?: Raft()))
                    emit(CommentsListState.OnHideKeyboard)
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    private fun replaceTags(text: String): String {
        // With no tags, the text goes out unchanged.
        if (tags.isEmpty()) return text
        // Longest names come first, so a longer name wins over a shorter one inside it. With keys
        // Max and Max Ray, where Max Ray maps to [[Max Ray]]<<7>>, "hi Max Ray" becomes "hi [[Max
        // Ray]]<<7>>", not Max's markup followed by " Ray". Names are escaped, so any symbols in
        // them match literally.
        val pattern = tags.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        return Regex(pattern).replace(text) { tags[it.value] ?: it.value }
    }

    /** Deletes the comment, then reloads the comments without it. */
    fun deleteComment(commentPk: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // A 204 reply (EmptySuccess) counts as deleted, just like a reply with a body.
            when (val response = repository.deleteComment(commentPk)) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> {
                    emit(CommentsListState.OnDeleteCommentSuccess(commentPk))
                    // Reloads from page one, which resets the paging.
                    fetchComments()
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun sendReaction(comment: PostReply, reaction: String) {
        // A comment without a pk is ignored; no loading state is shown for reactions.
        val pk = comment.pk ?: return
        viewModelScope.launch {
            // The server returns the updated comment, which is reported through OnUpdatePostReply,
            // the same state an edited comment uses.
            when (val response = repository.addReaction(pk, reaction)) {
                is RaftrResponse.Success -> emit(CommentsListState.OnUpdatePostReply(response.data))
                else -> handleError(response)
            }
        }
    }

    fun removeReaction(comment: PostReply, group: String) {
        // Same flow as sendReaction, passing group instead of a reaction.
        val pk = comment.pk ?: return
        viewModelScope.launch {
            when (val response = repository.removeReaction(pk, group)) {
                is RaftrResponse.Success -> emit(CommentsListState.OnUpdatePostReply(response.data))
                else -> handleError(response)
            }
        }
    }

    /** Users to mention: the raft's members, or the community's when there is no raft. */
    fun searchUsers(keywords: String, raft: Raft?, communityPk: Int) {
        // Recorded before the request, so a later call can mark this one stale.
        usersQuery = keywords
        val raftPk = raft?.pk
        viewModelScope.launch {
            // Always page 1; the raft passed in decides the source, not this view model's raft.
            val response = if (raftPk != null) repository.searchUsers(raftPk, keywords, 1)
            else repository.searchCommunityMembers(communityPk, keywords, 1)
            // Results for keywords that are no longer current are dropped, and failed searches are
            // ignored without handleError.
            if (response is RaftrResponse.Success && keywords == usersQuery) {
                emit(CommentsListState.OnSearchUsersSuccess(response.data.result))
            }
        }
    }

    fun followUser(profile: Profile) {
        viewModelScope.launch {
            // Only failures are reported; a success emits no state.
            val response = repository.followUser(profile.pk.toString())
            if (response !is RaftrResponse.Success) handleError(response)
        }
    }

    fun unfollowUser(profile: Profile) {
        viewModelScope.launch {
            val response = repository.unFollowUser(profile.pk.toString())
            if (response !is RaftrResponse.Success) handleError(response)
        }
    }

    fun uploadImage(image: MultipartBody.Part, message: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = repository.uploadImage(image)) {
                is RaftrResponse.Success -> emit(CommentsListState.OnImageUploadedSuccess(response.data.pk, message))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun uploadGiphy(url: String, message: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = repository.uploadGiphy(url)) {
                is RaftrResponse.Success -> emit(CommentsListState.OnGiphyUploadedSuccess(response.data.pk, message))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun uploadVideo(video: MultipartBody.Part, message: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Unlike the image and giphy uploads, a failed video upload emits VideoUploadFailed
            // instead of going to handleError.
            when (val response = repository.uploadVideo(video)) {
                is RaftrResponse.Success -> emit(CommentsListState.OnVideoUploadedSuccess(response.data.pk, message))
                else -> emit(CommentsListState.VideoUploadFailed)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    private companion object {
        /**
         * Page size for every comments request; commentsLimit also returns it.
         */
        const val COMMENTS_LIMIT = 10
        /**
         * Default page size for fetchCommentReplies.
         */
        const val REPLIES_LIMIT = 10
    }
}
