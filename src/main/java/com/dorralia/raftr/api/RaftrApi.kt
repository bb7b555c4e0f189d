/*
 * Declares the app's HTTP requests for Retrofit: each method becomes one request whose path, query
 * and body come from its annotations and arguments. The returned Observables are cold, so a
 * request is made for every subscription. A non-2xx status arrives through onError, except where
 * the type is Response<...>, which emits the response with its status; network failures still go
 * to onError. Null query arguments are left out, list arguments repeat their key, and fixed flags
 * written in a path are kept with the @Query values appended. Ids are taken as String, Int or Long
 * depending on the method and written into the path as text.
 */
package com.dorralia.raftr.api

import com.dorralia.raftr.activities.GroupMessage
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Demographic
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.LoginResponse
import com.dorralia.raftr.api.entities.MembersResult
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.PendingProductEmailResponse
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftInvite
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.api.entities.SectionContent
import com.dorralia.raftr.api.entities.SectionPage
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.SignUpData
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.ChatRoomInviteBody
import com.dorralia.raftr.api.entities.body.CreatePostBody
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.api.entities.body.FcmTokenBody
import com.dorralia.raftr.api.entities.body.HandleMemberBody
import com.dorralia.raftr.api.entities.body.JoinCommunityBody
import com.dorralia.raftr.api.entities.body.JoinPrivateChannelResponse
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.api.entities.body.SaveSearchHistoryBody
import com.dorralia.raftr.api.entities.body.editraft.EditRaftTopicBody
import com.dorralia.raftr.api.entities.chat.ChatProfile
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.notifications.NotificationCategory
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The backend endpoints behind [RaftrApiService] (RxJava). Lists are paged with `page`/`limit` and
 * answer a [PagedResult]; `search` filters by text.
 */
interface RaftrApi {

    // Users and the own profile

    @get:GET("/api/user/me/")
    val myProfileObservable: Observable<Profile>

    /**
     * Sends a typed body to the own profile. patchOwnProfile uses the same PATCH path with a
     * free-form map of fields.
     */
    @PATCH("/api/user/me/")
    fun updateUser(@Body data: EditProfileData): Observable<Profile>

    @PATCH("/api/user/me/")
    fun patchOwnProfile(@Body fields: Map<String, @JvmSuppressWildcards Any?>): Observable<Profile>

    /**
     * Wrapped in Response, so a rejected sign-up still emits. The caller reads the status and raw
     * error body instead of getting onError.
     */
    @POST("/api/user/")
    fun signUpUser(@Body signUpData: SignUpData): Observable<Response<ResponseBody>>

    /** Body: {email, password}. */
    @POST("/api/user/login/")
    fun logIn(@Body body: Map<String, String>): Observable<LoginResponse>

    /** Body: {number, code}. */
    @POST("/api/user/login_phone/")
    fun logInWithPhone(@Body body: Map<String, String?>): Observable<LoginResponse>

    @POST("/api/user/reset_password/")
    fun postResetPassword(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    @POST("/api/user/fcm_token/")
    fun postFcmToken(@Body body: FcmTokenBody): Observable<ResponseBody>

    /**
     * The id is a String here and goes into the path URL-encoded, so a value containing a slash
     * stays one segment.
     */
    @GET("/api/user/{pk}/")
    fun getProfile(@Path("pk") userId: String): Observable<Profile>

    /**
     * Follow, block and mute each pair a POST with a DELETE on the same path, matching the method
     * pairs below.
     */
    @POST("/api/user/{pk}/follow/")
    fun followUser(@Path("pk") userPk: String): Observable<ResponseBody>

    @DELETE("/api/user/{pk}/follow/")
    fun unfollowUser(@Path("pk") userPk: String): Observable<ResponseBody>

    @POST("/api/user/{pk}/block/")
    fun blockUser(@Path("pk") userPk: String): Observable<ResponseBody>

    @DELETE("/api/user/{pk}/block/")
    fun unblockUser(@Path("pk") userPk: String): Observable<ResponseBody>

    /**
     * Only the mute POST carries a body; the matching DELETE sends none.
     */
    @POST("/api/user/{pk}/mute/")
    fun muteAllNotificationsOnDMs(@Path("pk") userPk: String, @Body data: MuteAllNotificationsData): Observable<ResponseBody>

    @DELETE("/api/user/{pk}/mute/")
    fun unMuteAllNotificationsOnDMs(@Path("pk") userPk: String): Observable<ResponseBody>

    /**
     * page and limit are plain Int, so unlike nullable filters they are always in the query. The
     * user id is an Int here but a String in the follow paths.
     */
    @GET("/api/user/{pk}/followers/")
    fun getFollowersAndFollowing(@Path("pk") userPk: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    /**
     * Every filter is nullable and dropped when null, and Retrofit appends the rest in parameter
     * order. For example, query "ann", page 1, limit 20, companyPk 5 and all else null gives
     * /api/user/?search=ann&page=1&limit=20&company_id=5. Doubles such as residence_lat are
     * written with toString.
     */
    @GET("/api/user/")
    fun searchPeople(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("class_year") classYear: Int?, @Query("company_id") companyPk: Int?,
        @Query("community_id") communityPk: Int?, @Query("industry_id") industryPk: Int?,
        @Query("raft_status") raftStatus: Int?, @Query("private_message_group") privateMessageGroup: Int?,
        @Query("online") online: Int?, @Query("residence_lat") residenceLatitude: Double?,
        @Query("residence_lng") residenceLongitude: Double?, @Query("native_lat") nativeLatitude: Double?,
        @Query("native_lng") nativeLongitude: Double?, @Query("job_department") jobDepartment: String?,
        @Query("job_title") jobTitle: String?
    ): Observable<PagedResult<Profile>>

    /**
     * Uses the same list endpoint as searchPeople with a different filter set. invite_to_raft_id
     * here and raft_id in searchUsers are separate keys, so the two methods cannot be swapped.
     */
    @GET("/api/user/")
    fun searchUsersToInvite(
        @Query("invite_to_raft_id") raftPk: Int?, @Query("community_id") communityPk: Int?,
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    @GET("/api/user/")
    fun searchUsers(
        @Query("raft_id") raftPk: Int?, @Query("chatroom_id") roomId: String?,
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    /**
     * The room id is a nullable String. When it is null, the chatroom_id key is dropped and only
     * search and paging remain.
     */
    @GET("/api/user/")
    fun searchUsersPMG(
        @Query("chatroom_id") roomId: String?, @Query("search") query: String?,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    /**
     * No page or limit is sent, so this reads the page the server returns by default; the result's
     * links.next tells whether more exist.
     */
    @GET("/api/usernudge/")
    fun getNudges(): Observable<PagedResult<UserNudge>>

    /**
     * Like getNudges, no paging arguments are sent.
     */
    @GET("/api/alertmessages/")
    fun getAlertMessages(): Observable<PagedResult<AlertMessage>>

    /**
     * Declared as a property, so Kotlin reads it as notificationsCount and Java as
     * getNotificationsCount(). Each read returns a new Observable that makes its own request.
     */
    @get:GET("/api/notification/count/")
    val notificationsCount: Observable<Int>

    /** [category]: a NotificationCategory.category value; null lists all. */
    @GET("/api/notification/")
    fun getNotifications(
        @Query("page") page: Int, @Query("limit") limit: Int, @Query("community_id") communityPk: Int?,
        @Query("preference_category_id") category: String?
    ): Observable<PagedResult<Notification>>

    /**
     * Answers a bare JSON array, not a PagedResult.
     */
    @GET("/api/notification/categories/")
    fun getNotificationCategories(): Observable<List<NotificationCategory>>

    /**
     * A null communityPk drops community_id from the query, so the call goes out with no community
     * filter.
     */
    @POST("/api/notification/mark_all_as_read/")
    fun markAllNotificationsAsRead(@Query("community_id") communityPk: Int?): Observable<ResponseBody>

    /** Body: {message, anonymous} or {subject, message, raft_id}. */
    @POST("/api/contact/")
    fun postContact(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    @GET("/api/tooltip/{pk}/")
    fun getTooltip(@Path("pk") pk: Int): Observable<Tooltip>

    /**
     * Answers a page of ChatProfile for user_id rather than a boolean; the caller decides from
     * that page.
     */
    @GET("/api/chatprofile/")
    fun hasDMWithUser(@Query("user_id") userPk: String): Observable<PagedResult<ChatProfile>>

    /**
     * Shares /api/attachment/ with getRoomFiles, filtered here by user_id.
     */
    @GET("/api/attachment/")
    fun getDMFiles(@Query("user_id") userPk: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Attachment>>

    // Phones

    @get:GET("/api/phone/types/")
    val phoneTypes: Observable<PagedResult<String>>

    @POST("/api/phone/")
    fun createPhoneNumber(@Body phone: Phone): Observable<Phone>

    @PATCH("/api/phone/{pk}/")
    fun editPhoneNumber(@Path("pk") pk: Int, @Body phone: Phone?): Observable<Phone>

    /**
     * Response<Void> discards the body, so success is read from the status. Non-2xx statuses still
     * emit rather than error.
     */
    @DELETE("/api/phone/{pk}/")
    fun deletePhoneNumber(@Path("pk") pk: Int): Observable<Response<Void>>

    /** Body: {number}. */
    @POST("/api/phone/send_code/")
    fun sendPhoneCode(@Body body: Map<String, String?>): Observable<ResponseBody>

    /** Body: {number, code}. */
    @POST("/api/phone/verify_code/")
    fun verifyPhoneCode(@Body body: Map<String, String?>): Observable<ResponseBody>

    // Communities and locations

    @GET("/api/community/?sso=1")
    fun getCommunitiesWithSSO(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("exclude_slug") excludeSlug: String?
    ): Observable<PagedResult<Community>>

    @GET("/api/community/?account_creation=1")
    fun getCommunitiesWithAccountCreation(
        @Query("demographic") demographic: String?, @Query("email_domain") emailDomain: String?,
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("exclude_slug") excludeSlug: String?
    ): Observable<PagedResult<Community>>

    @GET("/api/community/?joined=1")
    fun getJoinedCommunities(@Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Community>>

    @GET("/api/community/{pk}/")
    fun getCommunityDetail(@Path("pk") communityPk: Int?): Observable<Community>

    /**
     * Answers a single CommunityLocation, not a page.
     */
    @GET("/api/community/{pk}/loi_near_me/")
    fun getLoiNearMe(@Path("pk") communityPk: Int): Observable<CommunityLocation>

    /**
     * Both location lists page with page and limit. The suggestions come from the post endpoint,
     * not from communitylocation.
     */
    @GET("/api/communitylocation/")
    fun getSectionLocations(@Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<CommunityLocation>>

    @GET("/api/post/location_search_suggestions/")
    fun getSuggestedLocations(@Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<CommunityLocation>>

    // Rafts

    @POST("/api/raft/")
    fun createRaft(@Body body: CreateRaftBody?): Observable<Response<Raft>>

    /**
     * Takes the raft pk as Int, while editRaftTopic, joinRaft and the member actions take it as
     * String. Both produce the same path text: 42 and "42" give /api/raft/42/.
     */
    @GET("/api/raft/{pk}/")
    fun getRaft(@Path("pk") raftPk: Int): Observable<Raft>

    @PATCH("/api/raft/{pk}/")
    fun editRaftTopic(@Path("pk") raftPk: String, @Body body: EditRaftTopicBody): Observable<Raft>

    /**
     * Uses the same PATCH path as editRaftTopic but sends a caller-built map instead of
     * EditRaftTopicBody.
     */
    @PATCH("/api/raft/{pk}/")
    fun patchRaft(@Path("pk") raftPk: Int, @Body fields: Map<String, @JvmSuppressWildcards Any?>): Observable<Raft>

    /** [type]: posts, events or cross_posts. */
    @POST("/api/raft/{pk}/delete_content/")
    fun deleteAllRaftContent(@Path("pk") raftPk: Int, @Query("type") type: String): Observable<ResponseBody>

    /**
     * Only page is sent, so the server's default page size applies.
     */
    @GET("/api/raft/?my_rafts=1")
    fun getMyRafts(@Query("page") page: Int): Observable<PagedResult<Raft>>

    @GET("/api/raft/")
    fun getUserRafts(@Query("user_id") userPk: String, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Raft>>

    /**
     * topics is a List, so each entry repeats the key: ["a","b"] gives topics=a&topics=b, and an
     * empty list adds nothing. The two Boolean flags are written as true or false and dropped when
     * null.
     */
    @GET("/api/raft/")
    fun searchRafts(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("raft_status") raftStatus: Int?, @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?, @Query("miles") miles: Int?,
        @Query("topics") topics: List<String>?, @Query("community_id") communityPk: Int?,
        @Query("exclude_member_rafts") excludeMemberRafts: Boolean?,
        @Query("exclude_secret_rafts") excludeSecretRafts: Boolean?
    ): Observable<PagedResult<Raft>>

    /**
     * Answers the joined Raft, while leaveRaft returns a raw body.
     */
    @POST("/api/raft/{pk}/join/")
    fun joinRaft(@Path("pk") raftPk: String): Observable<Raft>

    @POST("/api/raft/{pk}/leave/")
    fun leaveRaft(@Path("pk") raftPk: String): Observable<ResponseBody>

    /**
     * Answers the created RaftRequest, whose pk is what cancelJoinRaftRequest puts in its path.
     */
    @POST("/api/raft/{pk}/request/")
    fun postJoinRequest(@Path("pk") raftPk: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<RaftRequest>

    @DELETE("/api/raftrequest/{pk}/")
    fun cancelJoinRaftRequest(@Path("pk") requestId: String?): Observable<ResponseBody>

    /**
     * raft_id is a required String in the query here, while getRaftRooms takes raft_id as an Int.
     */
    @GET("/api/raftrequest/")
    fun getRaftJoinRequests(@Query("raft_id") raftPk: String, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<RaftRequest>>

    /**
     * No page or limit is sent, so this reads the server's default first page of invitations.
     */
    @GET("/api/raftinvite/")
    fun getRaftInvitations(@Query("raft_id") raftPk: String): Observable<PagedResult<RaftInvite>>

    @POST("/api/raft/{pk}/invite/")
    fun postRaftInvite(@Path("pk") raftPk: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    /**
     * Takes the same MuteAllNotificationsData body as the mute on /api/user/{pk}/mute/.
     */
    @POST("/api/raft/{pk}/mute/")
    fun muteAllNotificationsOnRaft(@Path("pk") raftPk: Int, @Body data: MuteAllNotificationsData): Observable<ResponseBody>

    @DELETE("/api/raft/{pk}/mute/")
    fun unMuteAllNotificationsOnRaft(@Path("pk") raftPk: Int): Observable<ResponseBody>

    @POST("/api/raft/pending_product_email/")
    fun postPendingProductEmail(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<PendingProductEmailResponse>

    /**
     * Carries the fixed admins=1 flag and no paging params, so it reads one default page of
     * admins; searchRaftAdmins adds search and paging.
     */
    @GET("/api/raft/{pk}/members/?admins=1")
    fun getRaftAdmins(@Path("pk") raftPk: Int): Observable<PagedResult<Profile>>

    @GET("/api/raft/{pk}/members/?admins=1")
    fun searchRaftAdmins(
        @Path("pk") raftPk: Int, @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    /**
     * sort_by is a non-null String and always sent; search is dropped when null.
     */
    @GET("/api/raft/{pk}/members/")
    fun getRaftMembersSorted(
        @Path("pk") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("sort_by") sortBy: String, @Query("search") query: String?
    ): Observable<PagedResult<Profile>>

    @GET("/api/raft/{pk}/members/?online=1")
    fun getRaftOnlineMembers(
        @Path("pk") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("sort_by") sortBy: String, @Query("search") query: String?
    ): Observable<PagedResult<Profile>>

    /**
     * The argument order differs from getRaftMembersSorted: sortBy comes before page and limit
     * here, so positional calls must follow this list.
     */
    @GET("/api/raft/{pk}/members/?restricted=1")
    fun getRestrictedRaftMembers(
        @Path("pk") raftPk: Int, @Query("sort_by") sortBy: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    /**
     * exclude_user_id is a String here but an Int in getRaftSpotlightMembers; both go into the
     * query as text.
     */
    @GET("/api/raft/{pk}/members/?bannable=1")
    fun getBannableRaftMembers(
        @Path("pk") raftPk: Int, @Query("exclude_user_id") userPk: String, @Query("page") page: Int,
        @Query("limit") limit: Int, @Query("search") query: String?
    ): Observable<PagedResult<Profile>>

    /**
     * No paging and no search, so it reads one default page.
     */
    @GET("/api/raft/{pk}/members/?spotlight=1")
    fun getRaftSpotlightMembers(@Path("pk") raftPk: Int, @Query("exclude_user_id") userPk: Int): Observable<PagedResult<Profile>>

    /**
     * The body names the member and the status query gives the target status; both are required.
     */
    @POST("/api/raft/{pk}/promote/")
    fun promoteRaftUser(@Path("pk") raftPk: String, @Body body: HandleMemberBody, @Query("status") targetStatus: Int): Observable<ResponseBody>

    @POST("/api/raft/{pk}/demote/")
    fun demoteRaftUser(@Path("pk") raftPk: String, @Body body: HandleMemberBody, @Query("status") targetStatus: Int): Observable<ResponseBody>

    /**
     * Removal sends only the HandleMemberBody, with no status query.
     */
    @POST("/api/raft/{pk}/remove/")
    fun removeRaftUser(@Path("pk") raftPk: String, @Body body: HandleMemberBody): Observable<ResponseBody>

    /**
     * The user goes in the query, not in a body. A null userId drops user_id, and the POST is sent
     * with no user.
     */
    @POST("/api/raft/{pk}/ban/")
    fun banFromRaft(@Path("pk") raftPk: String, @Query("user_id") userId: Int?): Observable<ResponseBody>

    @POST("/api/raft/{pk}/restrict/")
    fun restrictFromRaft(@Path("pk") raftPk: String, @Query("user_id") userId: Int?): Observable<ResponseBody>

    /**
     * Pairs with restrictFromRaft: same path and user_id query, DELETE instead of POST.
     */
    @DELETE("/api/raft/{pk}/restrict/")
    fun unRestrictFromRaft(@Path("pk") raftPk: String, @Query("user_id") userId: Int?): Observable<ResponseBody>

    // Channels (chat rooms)

    @GET("/api/chatroom/{pk}/")
    fun getChatRoom(@Path("pk") roomId: String): Observable<Room>

    /**
     * raft_id is a required Int here; search is dropped when null.
     */
    @GET("/api/chatroom/")
    fun getRaftRooms(
        @Query("raft_id") raftPk: Int, @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Room>>

    /**
     * topics repeats its key per entry, as in searchRafts.
     */
    @GET("/api/chatroom/")
    fun searchRooms(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("topics") topics: List<String>?, @Query("community_id") communityPk: Int?
    ): Observable<PagedResult<Room>>

    /**
     * Carries the fixed joined=1 flag plus optional search and community filter.
     */
    @GET("/api/chatroom/?joined=1")
    fun searchMyRooms(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("community_id") communityPk: Int?
    ): Observable<PagedResult<Room>>

    @GET("/api/chatroom/?private_message_group=1")
    fun searchPMG(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("community_id") communityPk: Int?
    ): Observable<PagedResult<Room>>

    /**
     * Answers a raw body, while joinPrivateChannel answers a JoinPrivateChannelResponse from the
     * request path.
     */
    @POST("/api/chatroom/{pk}/join/")
    fun joinChannel(@Path("pk") roomPk: String): Observable<ResponseBody>

    @POST("/api/chatroom/{pk}/request/")
    fun joinPrivateChannel(@Path("pk") roomPk: String): Observable<JoinPrivateChannelResponse>

    /**
     * Response<Void> keeps the status only and discards the body.
     */
    @DELETE("/api/chatroomrequest/{pk}/")
    fun cancelRequest(@Path("pk") requestId: String?): Observable<Response<Void>>

    /** [type]: join or suggest. */
    @GET("/api/chatroomrequest/")
    fun getChannelRequests(
        @Query("chatroom_id") roomPk: String?, @Query("type") type: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<ChatRoomRequest>>

    /**
     * The request pk is an Int here, unlike cancelRequest, which takes a nullable String.
     */
    @POST("/api/chatroomrequest/{pk}/approve/")
    fun approveChannelRequest(@Path("pk") requestPk: Int): Observable<ResponseBody>

    /**
     * Invite and suggest send the same ChatRoomInviteBody and differ only in the path.
     */
    @POST("/api/chatroom/{pk}/invite/")
    fun chatRoomInvite(@Path("pk") roomId: String?, @Body body: ChatRoomInviteBody): Observable<ResponseBody>

    @POST("/api/chatroom/{pk}/suggest/")
    fun chatRoomSuggest(@Path("pk") roomId: String?, @Body body: ChatRoomInviteBody): Observable<ResponseBody>

    @GET("/api/chatroom/{pk}/pending_invites/")
    fun getChannelPendingInvites(
        @Path("pk") roomPk: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    /**
     * Posts with no body; remindRaftInvites does the same for a raft, with an Int pk.
     */
    @POST("/api/chatroom/{pk}/remind_invites/")
    fun remindChannelInvites(@Path("pk") roomPk: String?): Observable<ResponseBody>

    /**
     * No paging params, so it reads one default page of admins.
     */
    @GET("/api/chatroom/{pk}/members/?admins=1")
    fun getChatRoomAdmins(@Path("pk") roomPk: String): Observable<PagedResult<Profile>>

    @GET("/api/chatroom/{pk}/members/")
    fun getSortedMembersFromChannel(
        @Path("pk") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("sort_by") sortBy: String, @Query("search") query: String?
    ): Observable<PagedResult<Profile>>

    /**
     * Same as getSortedMembersFromChannel plus the fixed members_only=1 flag.
     */
    @GET("/api/chatroom/{pk}/members/?members_only=1")
    fun getSortedMembersOnlyFromChannel(
        @Path("pk") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("sort_by") sortBy: String, @Query("search") query: String?
    ): Observable<PagedResult<Profile>>

    /**
     * The room pk is a Long in the restrict, ban and restricted-list methods but a String in the
     * promote and member-list methods.
     */
    @GET("/api/chatroom/{pk}/members/?restricted=1")
    fun getRestrictedChannelMembers(
        @Path("pk") roomPk: Long, @Query("sort_by") sortBy: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    /**
     * Answers MembersResult rather than PagedResult. user_ids and exclude_user_ids repeat their
     * key per id, so [3, 7] gives user_ids=3&user_ids=7. sortBy is nullable here and dropped when
     * null.
     */
    @GET("/api/chatroom/{pk}/search_members/")
    fun searchChannelMembers(
        @Path("pk") roomPk: String, @Query("search") query: String?,
        @Query("user_ids") profileIds: List<Int>?, @Query("exclude_user_ids") excludeProfileIds: List<Int>?,
        @Query("sort_by") sortBy: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<MembersResult>

    /**
     * Promotion in a channel has no status query, unlike promoteRaftUser.
     */
    @POST("/api/chatroom/{pk}/promote/")
    fun promoteUser(@Path("pk") roomId: String, @Body body: HandleMemberBody): Observable<ResponseBody>

    @POST("/api/chatroom/{pk}/demote/")
    fun demoteUser(@Path("pk") roomId: String, @Body body: HandleMemberBody): Observable<ResponseBody>

    @POST("/api/chatroom/{pk}/remove/")
    fun removeUser(@Path("pk") roomId: String, @Body body: HandleMemberBody): Observable<ResponseBody>

    /**
     * A null userId drops user_id from the query.
     */
    @POST("/api/chatroom/{pk}/ban/")
    fun banFromChannel(@Path("pk") roomPk: Long, @Query("user_id") userId: Int?): Observable<ResponseBody>

    @POST("/api/chatroom/{pk}/restrict/")
    fun restrictFromChannel(@Path("pk") roomPk: Long, @Query("user_id") userId: Int?): Observable<ResponseBody>

    @DELETE("/api/chatroom/{pk}/restrict/")
    fun unRestrictFromChannel(@Path("pk") roomPk: Long, @Query("user_id") userId: Int?): Observable<ResponseBody>

    // Messages

    @POST("/api/message/")
    fun sendMessageObservable(@Body message: GroupMessage): Observable<ResponseBody>

    /**
     * since and until are plain strings passed through as given, so their format is set by the
     * caller.
     */
    @GET("/api/message/")
    fun searchMessages(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("bookmarked") bookmarked: Int?, @Query("private_message_group") privateMessageGroup: Int?,
        @Query("shared_by") sharedByPk: Int?, @Query("since") sinceDate: String?, @Query("until") untilDate: String?
    ): Observable<PagedResult<MessageDetail>>

    /**
     * upcoming and past are nullable Int flags, each dropped when null; the fixed events=1 stays
     * in the path.
     */
    @GET("/api/message/?events=1")
    fun getRoomEvents(
        @Query("chatroom_id") roomPk: Long, @Query("upcoming") upcoming: Int?, @Query("past") past: Int?,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<ChatMessageLike>>

    @GET("/api/message/?polls=1")
    fun getRoomPolls(@Query("chatroom_id") roomPk: Long, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<ChatMessageLike>>

    /** The bookmarks of a channel ([roomPk]) or of the conversation with a user ([userPk]). */
    @GET("/api/message/?bookmarked=1")
    fun getRoomBookmarks(
        @Query("chatroom_id") roomPk: String?, @Query("user_id") userPk: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<MessageDetail>>

    /** The messages with images or a video of a channel ([roomPk]) or of the conversation with a user ([userPk]). */
    @GET("/api/message/?media=1")
    fun getRoomMedia(
        @Query("chatroom_id") roomPk: String?, @Query("user_id") userPk: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<MessageDetail>>

    /**
     * Bookmark add and remove take the message pk as a String, while deleteMessage takes an Int.
     */
    @POST("/api/message/{pk}/bookmark/")
    fun bookmarkMessage(@Path("pk") messagePk: String): Observable<ResponseBody>

    /**
     * Delete uses the message path itself, while bookmarks use its bookmark sub-path.
     */
    @DELETE("/api/message/{pk}/")
    fun deleteMessage(@Path("pk") messagePk: Int): Observable<ResponseBody>

    @DELETE("/api/message/{pk}/bookmark/")
    fun removeMessageBookmark(@Path("pk") messagePk: String): Observable<ResponseBody>

    /**
     * Sends a body map chosen by the caller; the matching DELETE below sends none.
     */
    @POST("/api/message/{pk}/react/")
    fun postMessageReaction(@Path("pk") messageId: String?, @Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    @DELETE("/api/message/{pk}/react/")
    fun dislikeChatMessageObservable(@Path("pk") messageId: String): Observable<ResponseBody>

    /**
     * seen_by and not_seen_by take the same arguments and return pages of profiles.
     */
    @GET("/api/message/{pk}/seen_by/")
    fun getMessageSeenBy(
        @Path("pk") messagePk: Int, @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    @GET("/api/message/{pk}/not_seen_by/")
    fun getMessageNotSeenBy(
        @Path("pk") messagePk: Int, @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Profile>>

    // Posts, polls and topics

    @POST("/api/post/")
    fun createPost(@Body body: CreatePostBody): Observable<Response<Post>>

    @GET("/api/post/{pk}/")
    fun getPost(@Path("pk") postPk: String): Observable<Post>

    /** Body: {chatroom_id}. */
    @POST("/api/post/{pk}/share/")
    fun sharePostToRoom(@Path("pk") postPk: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    /**
     * myRafts and postType default to null, so Kotlin callers may omit them and they are left out
     * of the query; Java callers pass all eleven arguments. news and bookmarked are non-null
     * Booleans, always sent as true or false, and trending is always sent.
     */
    @GET("/api/post/")
    fun getFeedPosts(
        @Query("news") news: Boolean, @Query("page") page: Int, @Query("raft_id") raft: Int?,
        @Query("topics") topics: List<String>?, @Query("trending") trending: Int,
        @Query("bookmarked") bookmarked: Boolean, @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?, @Query("radius") radius: Int?,
        @Query("my_rafts") myRafts: Int? = null, @Query("post_type") postType: String? = null
    ): Observable<PagedResult<Post>>

    /**
     * Ordering is fixed by order_by=-created in the path; only raft_id and page are added.
     */
    @GET("/api/post/?order_by=-created")
    fun getRaftRecentPosts(@Query("raft_id") raftPk: Int, @Query("page") page: Int): Observable<PagedResult<Post>>

    /** The events feed for the events map; null filters are left out of the query. */
    @GET("/api/post/?events=1")
    fun getEventsFeed(
        @Query("since") since: String?, @Query("until") until: String?, @Query("public") isPublic: Int,
        @Query("trending") trending: Int?, @Query("my_rafts") myRafts: Int?, @Query("interested") interested: Int?,
        @Query("topics") topics: String?, @Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Post>>

    /** The occurrences of the recurring event [recurrenceParentPk], earliest first. */
    @GET("/api/post/?order_by=start_date")
    fun getRecurringEvents(
        @Query("recurrence_parent_pk") recurrenceParentPk: Int, @Query("page") page: Int, @Query("limit") limit: Int
    ): Observable<PagedResult<Post>>

    /**
     * All seventeen parameters except page and limit are nullable and dropped when null. Unlike
     * getEventsFeed and getExplorePosts, topics here is a List that repeats its key.
     */
    @GET("/api/post/")
    fun searchPosts(
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int,
        @Query("events") events: Int?, @Query("polls") polls: Int?, @Query("interested") interested: Int?,
        @Query("bookmarked") bookmarked: Int?, @Query("chatroom") chatroom: Int?,
        @Query("private_message_group") privateMessageGroup: Int?, @Query("raft_status") raftStatus: Int?,
        @Query("topics") topics: List<String>?, @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?, @Query("since") sinceDate: String?,
        @Query("until") untilDate: String?, @Query("shared_by") sharedByPk: Int?,
        @Query("community_id") communityPk: Int?
    ): Observable<PagedResult<Post>>

    /**
     * Likes on posts and on replies use separate paths with the same paging.
     */
    @GET("/api/post/{pk}/liked_by/")
    fun getLikedProfilesFromPost(@Path("pk") postPk: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    @GET("/api/postreply/{pk}/liked_by/")
    fun getLikedProfiledFromReply(@Path("pk") replyPk: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    @GET("/api/post/{pk}/interested/")
    fun getUsersInterested(
        @Path("pk") postPk: String, @Query("page") page: Int, @Query("limit") limit: Int, @Query("search") query: String?
    ): Observable<PagedResult<Profile>>

    /**
     * The poll pk is an Int, while poll option pks are Long.
     */
    @GET("/api/poll/{pk}/")
    fun getPoll(@Path("pk") pollPk: Int): Observable<Poll>

    /**
     * Vote and unvote share the option path as POST and DELETE. Option pks are Long in every
     * polloption call.
     */
    @POST("/api/polloption/{pk}/vote/")
    fun votePollOption(@Path("pk") optionPk: Long): Observable<ResponseBody>

    @DELETE("/api/polloption/{pk}/vote/")
    fun removeMyVote(@Path("pk") optionPk: Long): Observable<ResponseBody>

    /**
     * Answers the updated option as PollOptionRest; the body map is built by the caller.
     */
    @PATCH("/api/polloption/{pk}/")
    fun patchPollOption(@Path("pk") optionPk: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<PollOptionRest>

    @DELETE("/api/polloption/{pk}/")
    fun deletePollCustomResponse(@Path("pk") optionPk: Long): Observable<Response<Void>>

    @GET("/api/topic/")
    fun getFilterTopics(@Query("page") page: Int): Observable<PagedResult<Topic>>

    /**
     * Carries the fixed raft_topics=1 plus page and limit; getFilterTopics sends page alone.
     */
    @GET("/api/topic/?raft_topics=1")
    fun getRaftTopics(@Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Topic>>

    @Multipart
    @POST("/api/image/")
    fun uploadImage(@Part image: MultipartBody.Part): Observable<ImageResponse>

    @POST("/api/shorturl/")
    fun postShortUrlBody(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ShortUrlResult>

    // Explore

    @GET("/api/sectionpage/")
    fun getSectionPages(@Query("page") page: Int): Observable<PagedResult<SectionPage>>

    @GET("/api/sectionpage/{pk}/")
    fun getSectionPageDetail(@Path("pk") sectionPagePk: Int): Observable<SectionPage>

    /**
     * location_id, section_page_id and page are all required Ints.
     */
    @GET("/api/exploresection/")
    fun getPageSections(
        @Query("location_id") locationPk: Int, @Query("section_page_id") sectionPagePk: Int, @Query("page") page: Int
    ): Observable<PagedResult<ExploreSection>>

    /**
     * Answers SectionContent directly, not a PagedResult.
     */
    @GET("/api/exploresection/{pk}/content/")
    fun getSectionContent(@Path("pk") sectionPk: Int, @Query("page") page: Int): Observable<SectionContent>

    @GET
    fun getExplorePeople(@Url url: String?, @Query("page") page: Int?, @Query("limit") limit: Int?): Observable<PagedResult<Profile>>

    @GET
    fun getExploreRafts(@Url url: String?, @Query("page") page: Int?, @Query("limit") limit: Int?): Observable<PagedResult<Raft>>

    /**
     * topics is a single String here, not a List, so it is sent as one value.
     */
    @GET
    fun getExplorePosts(
        @Url url: String?, @Query("page") page: Int?, @Query("limit") limit: Int?,
        @Query("topics") topics: String?, @Query("trending") trending: Int?,
        @Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?
    ): Observable<PagedResult<Post>>

    @GET("/api/announcement/")
    fun getExploreAnnouncements(@Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Announcement>>

    // Search

    @GET("/api/search/?search_card_format=1&user_rafts=1&exclude_hidden_users=1")
    fun search(
        @Query("q") query: String?, @Query("page") page: Int, @Query("limit") limit: Int, @Query("community_id") communityPk: Int?
    ): Observable<PagedResult<SearchResult>>

    /**
     * Sends a typed SaveSearchHistoryBody; the answer body is returned raw.
     */
    @POST("/api/searchhistory/")
    fun saveSearchHistory(@Body body: SaveSearchHistoryBody): Observable<ResponseBody>

    /**
     * Company and industry lookups share the same search, page and limit shape.
     */
    @GET("/api/company/")
    fun searchCompanies(@Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Company>>

    @GET("/api/industry/")
    fun searchIndustries(@Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Industry>>

    // Other endpoints

    @GET("/api/message/?order_by=-created")
    fun getChatMessages(@Query("chatroom_id") roomPk: Int?, @Query("user_id") userPk: Int?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<MessageDetail>>

    /**
     * Answers the created Room.
     */
    @POST("/api/chatroom/private_message_group/")
    fun createPrivateMessageGroup(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<Room>

    /**
     * In the banned lists the raft pk is an Int and the channel pk a Long; both are paged.
     */
    @GET("/api/raft/{pk}/members/?banned=1")
    fun getBannedRaftMembers(@Path("pk") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    @GET("/api/chatroom/{pk}/members/?banned=1")
    fun getBannedChannelMembers(@Path("pk") roomPk: Long, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    /**
     * The DELETE twin of banFromRaft, with the same path and user_id query.
     */
    @DELETE("/api/raft/{pk}/ban/")
    fun unBanFromRaft(@Path("pk") raftPk: String, @Query("user_id") userId: Int?): Observable<ResponseBody>

    @DELETE("/api/chatroom/{pk}/ban/")
    fun unBanFromChannel(@Path("pk") roomPk: Long, @Query("user_id") userId: Int?): Observable<ResponseBody>

    /**
     * Pending raft invites come back as RaftRequest items, while the channel version answers
     * profiles.
     */
    @GET("/api/raft/{pk}/pending_invites/")
    fun getRaftPendingInvites(@Path("pk") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<RaftRequest>>

    @POST("/api/raft/{pk}/remind_invites/")
    fun remindRaftInvites(@Path("pk") raftPk: Int): Observable<ResponseBody>

    @POST("/api/community/{pk}/join/")
    fun joinCommunityObservable(@Path("pk") communityPk: Int, @Body body: JoinCommunityBody): Observable<ResponseBody>

    @POST("/api/community/verify_code/")
    fun verifyCommunityCode(@Body body: Map<String, String?>): Observable<Community>

    /** Body: {email}; asks the community to let an email outside its domains sign up. */
    @POST("/api/community/{pk}/domain_request/")
    fun requestAddDomain(@Path("pk") communityPk: Int, @Body body: Map<String, String?>): Observable<ResponseBody>

    /** Whom one can sign up as: the demographics of the communities open to sign-up. */
    @GET("/api/demographic/")
    fun getDemographics(): Observable<PagedResult<Demographic>>

    /**
     * chatroom_id is a required Long here; getDMFiles uses user_id on the same path.
     */
    @GET("/api/attachment/")
    fun getRoomFiles(@Query("chatroom_id") roomPk: Long, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Attachment>>

    /**
     * The body is a map of the fields to change, with Any? values and wildcards suppressed as in
     * patchOwnProfile.
     */
    @PATCH("/api/chatroom/{pk}/")
    fun patchChatRoomObservable(@Path("pk") roomPk: String, @Body fields: Map<String, @JvmSuppressWildcards Any?>): Observable<Room>

    @POST("/api/chatroom/{pk}/leave/")
    fun leaveChannel(@Path("pk") roomPk: String): Observable<ResponseBody>

    /**
     * Answers invited profiles for a post; there is no search argument, unlike getUsersInterested.
     */
    @GET("/api/post/{pk}/invited/")
    fun getUsersInvited(@Path("pk") postPk: String, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    /**
     * completed is a non-null Int, so it is always in the query, unlike search.
     */
    @GET("/api/listitem/{pk}/members/")
    fun getTaskMembers(@Path("pk") itemPk: String, @Query("completed") completed: Int, @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    /**
     * The report body is a caller-built map.
     */
    @POST("/api/report/")
    fun postReport(@Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    /**
     * Answers a bare list of profiles, not a page.
     */
    @POST("/api/event/{pk}/check_in/")
    fun checkInEventMembers(@Path("pk") eventPk: Int, @Body body: EventCheckInBody): Observable<List<Profile>>

    /**
     * Voters for one option, paged; the option pk is a Long like the other polloption calls.
     */
    @GET("/api/polloption/{pk}/voters/")
    fun getPollOptionVoters(@Path("pk") optionPk: Long, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    /**
     * The fixed blocked=1 keeps this apart from searchPeople on the same path.
     */
    @GET("/api/user/?blocked=1")
    fun getBlockedUsers(@Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Profile>>

    @POST("/api/post/{pk}/remove/")
    fun removePost(@Path("pk") postPk: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    /** An activity feed at a section's [url]; [type]: 1 interactions, 2 posts, 3 events, null all. */
    @GET
    fun getSectionActivity(@Url url: String?, @Query("activity_type") type: Int?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<PagedResult<Activity>>
}
