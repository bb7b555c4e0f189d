package com.dorralia.raftr.repository.listItem

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.events.raftinfo.LocationBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ListItemApi {
    @GET("/api/listitem/")
    suspend fun getListItem(
        @Query("contentlist_id") contentListId: String,
        @Query("listitem_type") listItemType: String?,
        @Query("tasks") tasks: Int? = null,
        @Query("completed") completed: Int? = null,
        @Query("order_by") ordeyBy: String? = "default",
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PagedResult<ListItem>>

    @GET("/api/listitem/{id}/")
    suspend fun getListItem(@Path("id") itemPk: Int): Response<ListItem>

    @POST("api/listitem/")
    suspend fun createListItem(@Body body: CreateListItemBody): Response<ListItem>

    @PATCH("api/listitem/{item_pk}/")
    suspend fun editListItem(
        @Path("item_pk") pk:Int,
        @Body body: CreateListItemBody
    ): Response<ListItem>

    @DELETE("/api/listitem/{id}/")
    suspend fun deleteListItem(@Path("id") itemPk: Int): Response<ResponseBody>

    @POST("/api/location/")
    suspend fun getLocationFromPlaceId(@Body location: LocationBody): Response<Location>

    @GET("/api/post/location_search_suggestions/")
    suspend fun getSuggestedLocations(@Query("page") page: Int) : Response<PagedResult<CommunityLocation>>
}
