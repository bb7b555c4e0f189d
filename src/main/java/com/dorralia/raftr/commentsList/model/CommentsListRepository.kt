/*
 * Gives the comments screen one place to call for comments, replies, reactions, media uploads,
 * user searches and follows. Each call is wrapped in raftrCall, so callers get a RaftrResponse.
 * Comment and reaction calls go through the client's API. User, image and video calls pass
 * straight to their own repositories, and rafts come from the raft repository's cache or the raft
 * service.
 */
package com.dorralia.raftr.commentsList.model

import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.repository.videos.VideosRepository
import okhttp3.MultipartBody

/** The calls of the comments list: comments, replies, reactions, media, mentions and follows. */
class CommentsListRepository(
    private val client: CommentsListClient,
    private val raftRepository: RaftRepository,
    private val userRepository: UserRepository,
    private val imagesRepository: ImagesRepository,
    private val videosRepository: VideosRepository
) {
    /** The raft as another screen last changed it, else as the backend has it. */
    suspend fun fetchRaft(raftPk: Int): RaftrResponse<Raft> =
        raftRepository.updated[raftPk]?.let { RaftrResponse.Success(it) }
            ?: raftrCall { rxResponse { RaftrApiService.getInstance().getRaft(raftPk) } }

    /**
     * page and limit are passed through unchanged as query parameters.
     */
    suspend fun fetchComments(postPk: Int, page: Int, limit: Int) =
        raftrCall { client.getApi().getComments(postPk, page, limit) }

    /**
     * Fetches the replies to a single comment, selected by its pk through reply_id.
     */
    suspend fun fetchReplies(commentPk: Int, page: Int, limit: Int) =
        raftrCall { client.getApi().getReplies(commentPk, page, limit) }

    /**
     * Example: postComment(12, "hi", null, 5, null) builds a map with post_id 12, text "hi" and
     * image_id 5, plus reply_id and video_id entries set to null.
     */
    suspend fun postComment(postPk: Int, text: String, replyId: Int?, imageId: Int?, videoId: Int?) = raftrCall {
        client.getApi().postComment(
            mapOf("post_id" to postPk, "text" to text, "reply_id" to replyId, "image_id" to imageId, "video_id" to videoId)
        )
    }

    /**
     * All three keys are always put in the map, including those passed as null.
     */
    suspend fun editComment(commentPk: String, text: String, imageId: Int?, videoId: Int?) = raftrCall {
        client.getApi().editComment(commentPk, mapOf("text" to text, "image_id" to imageId, "video_id" to videoId))
    }

    /**
     * Comment pks are strings here and in editComment, but integers for reactions.
     */
    suspend fun deleteComment(commentPk: String) = raftrCall { client.getApi().deleteComment(commentPk) }

    suspend fun addReaction(commentPk: Int, reaction: String) =
        raftrCall { client.getApi().addReaction(commentPk, mapOf("reaction" to reaction)) }

    suspend fun removeReaction(commentPk: Int, reaction: String) =
        raftrCall { client.getApi().removeReaction(commentPk, reaction) }

    /**
     * Searches for users, passing the raft pk on to the user repository.
     */
    suspend fun searchUsers(raftPk: Int, query: String, page: Int) =
        raftrCall { userRepository.searchUsers(raftPk = raftPk, query = query, page = page) }

    /**
     * Searches members of a community, passing the community pk on to the user repository.
     */
    suspend fun searchCommunityMembers(communityPk: Int, query: String, page: Int) =
        raftrCall { userRepository.searchCommunityMembers(communityPk, query, page) }

    /**
     * Both follow calls take the user pk as a string.
     */
    suspend fun followUser(userPk: String) = raftrCall { userRepository.followUser(userPk) }

    suspend fun unFollowUser(userPk: String) = raftrCall { userRepository.unFollowUser(userPk) }

    suspend fun uploadImage(image: MultipartBody.Part) = raftrCall { imagesRepository.uploadImage(image) }

    /**
     * A GIF is uploaded by its link rather than as file bytes.
     */
    suspend fun uploadGiphy(url: String) = raftrCall { imagesRepository.uploadGiphy(url) }

    suspend fun uploadVideo(video: MultipartBody.Part) = raftrCall { videosRepository.uploadVideo(video) }
}
