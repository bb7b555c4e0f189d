package com.dorralia.raftr.composer

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.LoginResponse
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.composer.entities.PostBody
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface PostComposerApi {
    @POST("/api/post/")
    suspend fun createPost(@Body body: PostBody): Response<Post>

    @PATCH("/api/post/{pk}/")
    suspend fun updatePost(@Path("pk") pk: Int, @Body body: PostBody): Response<Post>

    /** A file attached to a post; the part is named "file". */
    @Multipart
    @POST("/api/attachment/")
    suspend fun uploadAttachment(@Part file: MultipartBody.Part): Response<Attachment>

    /** A token that acts as one of the signed-in user's aliases. */
    @POST("/api/user/{pk}/alias_token/")
    suspend fun getAliasToken(@Path("pk") aliasPk: Int): Response<LoginResponse>

    /** Body: {list_type}. The new, still empty list that items are added to. */
    @POST("/api/contentlist/")
    suspend fun createContentList(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ContentList>

    /** Body: {title, text, image_id, video_id}. */
    @PATCH("/api/contentlist/{pk}/")
    suspend fun updateContentList(
        @Path("pk") pk: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<ContentList>

    @GET("/api/listitem/")
    suspend fun getListItems(
        @Query("contentlist_id") contentListId: Int,
        @Query("tasks") tasks: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PagedResult<ListItem>>
}
