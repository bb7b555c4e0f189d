/*
 * Holds one raft as Gson reads it from JSON. Annotated fields bind to snake_case keys, the rest
 * match by field name, and values reach callers through getters. Reference fields, including the
 * boxed pk, topicId, leaderPk and the four allowed-status values, stay null when their key is
 * missing. The int counters and boolean flags fall back to 0 and false instead. Only pk, name,
 * topic, requestId, requestsCount and following can be changed after parsing, and the rank checks
 * at the end read nothing but myRank.
 */
package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A raft (group). Java, because callers rely on platform nullability of its fields.
 */
public class Raft implements Serializable {

    /** Value of an *AllowedStatus field meaning everyone may; null means no one, others admins only. */
    public static final int ALLOWED = 1;

    /**
     * Gson matches these by constant name, so the JSON must carry the exact name, such as
     * "BY_REQUEST"; a value that matches none leaves membership null.
     */
    public enum MembershipType { OPEN, BY_REQUEST, INVITE_ONLY, BY_INVITATION }

    /**
     * NONE is a separate constant from a null myRank, and both make the rank checks below return
     * false.
     */
    public enum UserRank { LEADER, CO_LEADER, CURATOR, MEMBER, NONE }

    private Integer pk;
    private String name;
    private ImageResponse image;
    private ImageResponse cover;
    @SerializedName("video_cover")
    private VideoResponse videoCover;
    private Topic topic;
    /**
     * Kept apart from topic: setTopic replaces only topic, so after a local change topicId can
     * still name the previous one.
     */
    @SerializedName("topic_id")
    private Integer topicId;
    private Location location;
    @SerializedName("leader_pk")
    private Integer leaderPk;
    @SerializedName("request_id")
    private String requestId;
    /**
     * Primitive, so an absent count reads as 0 rather than null.
     */
    @SerializedName("requests_count")
    private int requestsCount;
    @SerializedName("followers_count")
    private int followersCount;
    @SerializedName("is_following")
    private boolean following;
    private MembershipType membership;
    @SerializedName("my_rank")
    private UserRank myRank;
    @SerializedName("visible_search_and_explore")
    private boolean visibleSearchAndExplore;
    @SerializedName("members_visible_non_members")
    private boolean membersVisibleNonMembers;
    @SerializedName("messages_visible_non_members")
    private boolean messagesVisibleNonMembers;
    @SerializedName("posts_visible_non_members")
    private boolean postsVisibleNonMembers;
    private boolean restricted;
    private boolean banned;
    private boolean frozen;
    @SerializedName("users_can_leave")
    private boolean usersCanLeave;
    private boolean verified;
    private String teaser;
    @SerializedName("welcome_message")
    private String welcomeMessage;
    private String description;
    private String rules;
    @SerializedName("default_chat_room")
    private Room defaultChatRoom;
    /**
     * These four follow the ALLOWED scheme and are boxed so that a missing key reads as null (no
     * one) rather than 0. Testing one with == ALLOWED unboxes it and throws NullPointerException
     * on null, while Integer.valueOf(ALLOWED).equals(value) returns false.
     */
    @SerializedName("chat_channels_allowed_status")
    private Integer chatChannelsAllowedStatus;
    @SerializedName("posts_allowed_status")
    private Integer postsAllowedStatus;
    @SerializedName("events_allowed_status")
    private Integer eventsAllowedStatus;
    @SerializedName("cross_posts_allowed_status")
    private Integer crossPostsAllowedStatus;
    @SerializedName("muted_until")
    private String mutedUntil;
    /**
     * Null, not an empty list, when the key is missing, since the field has no initializer.
     */
    @SerializedName("solutions_names")
    private List<String> solutionsNames;
    @SerializedName("restricted_count")
    private int restrictedCount;
    @SerializedName("banned_count")
    private int bannedCount;
    @SerializedName("product_link")
    private String productLink;
    @SerializedName("integration_content")
    private String integrationContent;

    /**
     * Gson creates the object through this constructor and then sets fields by reflection, so any
     * key absent from the JSON leaves its field at the Java default.
     */
    public Raft() {
    }

    public Integer getPk() { return pk; }
    public void setPk(Integer pk) { this.pk = pk; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ImageResponse getImage() { return image; }
    public ImageResponse getCover() { return cover; }
    public VideoResponse getVideoCover() { return videoCover; }
    public Topic getTopic() { return topic; }
    public void setTopic(Topic topic) { this.topic = topic; }
    public Integer getTopicId() { return topicId; }
    public Location getLocation() { return location; }
    public Integer getLeaderPk() { return leaderPk; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public int getRequestsCount() { return requestsCount; }
    public void setRequestsCount(int requestsCount) { this.requestsCount = requestsCount; }
    public int getFollowersCount() { return followersCount; }
    public boolean isFollowing() { return following; }
    public void setFollowing(boolean following) { this.following = following; }
    public MembershipType getMembership() { return membership; }
    public UserRank getMyRank() { return myRank; }
    public boolean isVisibleSearchAndExplore() { return visibleSearchAndExplore; }
    public boolean isMembersVisibleNonMembers() { return membersVisibleNonMembers; }
    public boolean isMessagesVisibleNonMembers() { return messagesVisibleNonMembers; }
    public boolean isPostsVisibleNonMembers() { return postsVisibleNonMembers; }
    public boolean isRestricted() { return restricted; }
    public boolean isBanned() { return banned; }
    public boolean isFrozen() { return frozen; }
    public boolean isUsersCanLeave() { return usersCanLeave; }
    public boolean isVerified() { return verified; }
    public String getTeaser() { return teaser; }
    public String getWelcomeMessage() { return welcomeMessage; }
    public String getDescription() { return description; }
    public String getRules() { return rules; }
    public Room getDefaultChatRoom() { return defaultChatRoom; }
    public Integer getChatChannelsAllowedStatus() { return chatChannelsAllowedStatus; }
    public Integer getPostsAllowedStatus() { return postsAllowedStatus; }
    public Integer getEventsAllowedStatus() { return eventsAllowedStatus; }
    public Integer getCrossPostsAllowedStatus() { return crossPostsAllowedStatus; }
    public String getMutedUntil() { return mutedUntil; }
    public List<String> getSolutionsNames() { return solutionsNames; }
    public int getRestrictedCount() { return restrictedCount; }
    public int getBannedCount() { return bannedCount; }
    public String getProductLink() { return productLink; }
    public String getIntegrationContent() { return integrationContent; }

    /** The raft's chat rooms are reached through its default room. */
    public boolean hasChatrooms() {
        return defaultChatRoom != null;
    }

    public boolean userIsLeaderOrCoLeader() {
        // Plain == on enum constants, so a null myRank gives false instead of throwing.
        return myRank == UserRank.LEADER || myRank == UserRank.CO_LEADER;
    }

    /** Leaders, co-leaders and curators administer a raft. */
    public boolean userIsAdmin() {
        // For example a CURATOR rank fails the leader check but passes here, while MEMBER, NONE
        // and null fail both.
        return userIsLeaderOrCoLeader() || myRank == UserRank.CURATOR;
    }
}
