package com.dorralia.raftr.utils

/**
 * Reads the app links that notifications and search results carry, for example
 * ".../post/abc", ".../room/12?message=40", ".../messages/direct/7", ".../raft/3/requests" or
 * ".../profile/9".
 */
object NotificationMatcher {

    /**
     * The kinds of link, each with the path pattern that selects it (most specific first); the
     * TYPE_ kinds name notification content types, and only a removed post's link matches one.
     */
    enum class Type(pattern: String?) {
        POST_REACTION("/post/([\\w-]+)/reactions/?$"),
        POST_REPLY("/post/([\\w-]+)/comments?/(\\d+)/?$"),
        POST("/post/([\\w-]+)/?$"),
        PROFILE("/profile/([\\w-]+)/?$"),
        REGEX_MESSAGES_DIRECT_REQUEST("/messages/requests/?$"),
        MESSAGES_DIRECT("/messages/direct/(\\d+)/?$"),
        MESSAGES_ROOM_REQUESTS("/room/(\\d+)/requests/?$"),
        MESSAGES_ROOM_SUGGESTIONS("/room/(\\d+)/suggestions/?$"),
        MESSAGES_ROOM_FLAGGED("/room/(\\d+)/flagged/?$"),
        MESSAGES_ROOM_JOIN("/room/(\\d+)/join/?$"),
        MESSAGES_ROOM_ONLY("/room/(\\d+)/info/?$"),
        MESSAGES_ROOM("/room/(\\d+)/?$"),
        RAFT_REQUESTS("/raft/(\\d+)/requests/?$"),
        RAFT_FLAGGED("/raft/(\\d+)/flagged/?$"),
        RAFT("/raft/(\\d+)/?$"),
        TYPE_SCHEDULED_POST(null),
        TYPE_RAFT_REQUEST(null),
        TYPE_RAFT_JOINED(null),
        TYPE_PROFILE(null),
        TYPE_MURMUR_POST("/post/(\\d+)/removed/?$"),
        TYPE_MENTION(null),
        TYPE_IMGUR(null),
        TYPE_IMAGES(null),
        TYPE_GIFS(null),
        TYPE_FRIENDS_OUTGOING(null),
        TYPE_FRIENDS_INCOMING(null),
        TYPE_EVENT(null),
        TYPE_CHAT_GROUP(null),
        TYPE_CHAT_DIRECT(null),
        TYPE_ASK_A_QUESTION(null),
        NULL(null);

        internal val regex: Regex? = pattern?.let { Regex(it) }
    }

    /** The kind of [url] and the values in it; [Type.NULL] with no values for any other link. */
    @JvmStatic
    fun getNotificationMap(url: String?): NotificationMap {
        if (url.isNullOrEmpty()) return NotificationMap(Type.NULL)
        val uri = android.net.Uri.parse(url)
        val path = uri.path ?: return NotificationMap(Type.NULL)
        for (type in Type.values()) {
            val match = type.regex?.find(path) ?: continue
            val messagePk = match.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() }
                ?: uri.getQueryParameter("message") ?: ""
            return NotificationMap(type, match.groupValues.getOrNull(1) ?: "", messagePk)
        }
        return NotificationMap(Type.NULL)
    }

    /**
     * The kind of [url] as the notifications list opens it (MainActivity reads the TYPE_ kinds): a
     * profile's link is [Type.TYPE_PROFILE]; any other keeps the kind of [getNotificationMap].
     */
    @JvmStatic
    fun getNotificationListMap(url: String?): NotificationMap = getNotificationMap(url).let {
        if (it.type == Type.PROFILE) it.copy(type = Type.TYPE_PROFILE) else it
    }
}
