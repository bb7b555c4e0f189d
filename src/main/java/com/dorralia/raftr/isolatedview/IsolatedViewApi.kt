/*
 * Declares the Retrofit endpoints for content list items and poll options. It covers paged item
 * listing, item detail, task completion, and poll option approval, deletion and voting. Endpoints
 * whose result is not parsed return a raw ResponseBody.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.ApprovePollOptionBody
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.PollOptionRest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IsolatedViewApi {
    /**
     * Retrofit leaves out null query values. page defaults to 1 and completed to null, while tasks
     * and limit have no default and must always be passed, even when null.
     */
    @GET("/api/listitem/")
    suspend fun getContentListItems(
        @Query("contentlist_id") listId: Int,
        @Query("listitem_type") itemType: String,
        @Query("tasks") tasks: Int?,
        @Query("completed") completed: Int? = null,
        @Query("page") page: Int? = 1,
        @Query("limit") limit: Int?,
    ) : Response<PagedResult<ListItem>>

    /**
     * The fixed approved=0 query is combined with the poll_id parameter.
     */
    @GET("/api/polloption/?approved=0")
    suspend fun getPollOptionsToApprove(
        @Query("poll_id") pollId: Int,
    ): Response<PagedResult<PollOptionRest>>

    @GET("/api/listitem/{id}/")
    suspend fun getListItemDetail(
        @Path("id") itemPk: String,
    ): Response<ListItem>

    /**
     * Approval is a PATCH that sends ApprovePollOptionBody and returns the updated option.
     */
    @PATCH("/api/polloption/{id}/")
    suspend fun approvePollOption(
        @Path("id") optionId: Int,
        @Body body: ApprovePollOptionBody,
    ): Response<PollOptionRest>

    @DELETE("/api/polloption/{id}/")
    suspend fun deletePollOption(
        @Path("id") optionId: Int,
    ): Response<ResponseBody>

    /**
     * POST and DELETE on the same path set the item complete and incomplete.
     */
    @POST("/api/listitem/{id}/complete/")
    suspend fun markTaskCompleted(@Path("id") itemPk: String): Response<ResponseBody>

    @DELETE("/api/listitem/{id}/complete/")
    suspend fun markTaskIncomplete(@Path("id") itemPk: String): Response<ResponseBody>

    /**
     * Voting and removing a vote also share one path and differ only by HTTP method.
     */
    @POST("/api/polloption/{optionId}/vote/")
    suspend fun votePollOption(@Path("optionId") optionId: Int): Response<ResponseBody>

    @DELETE("/api/polloption/{optionId}/vote/")
    suspend fun removePollVote(@Path("optionId") optionId: Int): Response<ResponseBody>
}
