/*
 * Keeps the session, cached content, one-time flags and feed filters as key/value pairs in one
 * private preferences file. Public accessors go through a few private helpers. Strings and
 * JSON-encoded objects pass through putString, which deletes the key when given null. Reading a
 * missing key gives null or a fixed default. Objects and lists are encoded by one shared Gson with
 * a fixed date pattern, so stored JSON must be read back through the same instance. Events-feed
 * filters are stored under a scope prefix joined to a field name, and the clearing methods walk
 * EVENT_SCOPES to drop each scope's keys.
 */
package com.dorralia.raftr.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorralia.raftr.api.entities.Location;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.api.entities.Raft;
import com.dorralia.raftr.api.entities.body.CreateRaftBody;
import com.dorralia.raftr.campusapp.AppConnection;
import com.dorralia.raftr.importantnudge.model.AlertMessage;
import com.dorralia.raftr.nudge.UserNudge;
import com.dorralia.raftr.postsfeed.PostsFilterByBottomSheetFragment;
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's stored state in shared preferences: the session (token, own profile, FCM token,
 * credentials), the feed filters and the one-time flags. Every instance reads and writes the same
 * preferences, so instances built on different contexts agree. Getters of absent objects return
 * null.
 */
public class RaftrData {

    /**
     * Name of the preferences file; data written under another name would not be read by any
     * accessor here.
     */
    private static final String PREFERENCES_NAME = "raftr_data";

    /**
     * Keys must stay distinct: two accessors sharing a key would overwrite each other, and reading
     * a value of another type through a typed getter throws ClassCastException.
     */
    private static final String TOKEN = "token";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String OWN_PROFILE = "own_profile";
    private static final String MAIL = "mail";
    private static final String PASSWORD = "password";
    private static final String VERIFIED = "verified";
    private static final String DEFAULT_RAFT = "default_raft";
    private static final String APP_CONNECTIONS = "app_connections";
    private static final String ALERT_MESSAGES = "alert_messages";
    private static final String USER_NUDGES = "user_nudges";
    private static final String SECTION_PAGE = "section_page";
    private static final String HAS_NON_MEMBER_RAFTS = "has_non_member_rafts";
    private static final String BANNED_RAFTS = "banned_rafts";
    private static final String CREATE_RAFT_STATE = "create_raft_state";
    /**
     * One-time flag keys read as false until first written; neither clearing method removes them.
     */
    private static final String ACADEMIC_PROFILE_TOOLTIP_VIEWED = "academic_profile_tooltip_viewed";
    private static final String COMMUNITY_PROFILE_TOOLTIP_VIEWED = "community_profile_tooltip_viewed";
    private static final String HOME_TOUR_TOOLTIP_DISMISSED = "home_tour_tooltip_dismissed";
    private static final String COMPLETE_PROFILE_BADGE_EARNED = "complete_profile_badge_earned";

    // Home posts feed filters.
    private static final String HOME_TOPICS = "home_posts_topics";
    /**
     * Home feed filter keys; removeFilterData lists each of them by name, so a new home key must
     * be added there too to be cleared.
     */
    private static final String HOME_TOPIC_NAME = "home_posts_topic_name";
    private static final String HOME_HOT_SORT = "home_posts_hot_sort";
    private static final String HOME_POPULAR_HOT_SORT = "home_posts_popular_hot_sort";
    private static final String HOME_LOCATION = "home_posts_location";
    private static final String HOME_LOCATION_TEXT = "home_posts_location_text";
    private static final String HOME_CONTENT_FILTER = "home_posts_content_filter";
    private static final String HOME_FILTER_BY = "home_posts_filter_by";

    // Events feed filters, one set per scope.
    private static final String RAFT_EVENTS = "raft_events_feed_";
    /**
     * Scope prefixes end in an underscore so that prefix plus field suffix forms a readable key.
     */
    private static final String CHAT_EVENTS = "chat_events_feed_";
    private static final String APP_EVENTS = "app_events_feed_";
    /**
     * Every events scope; removeTopicsData and removeFilterData loop over this array, so a scope
     * missing here keeps its filters after clearing.
     */
    private static final String[] EVENT_SCOPES = {RAFT_EVENTS, CHAT_EVENTS, APP_EVENTS};
    /**
     * Field suffixes joined to a scope prefix; for example RAFT_EVENTS + TOPICS gives the key
     * raft_events_feed_topics.
     */
    private static final String TOPICS = "topics";
    private static final String HOT_SORT = "hot_sort";
    private static final String INTEREST = "interest";
    private static final String LOCATION = "location";
    private static final String LOCATION_TEXT = "location_text";
    private static final String DATE_SINCE = "date_since";
    private static final String DATE_UNTIL = "date_until";
    private static final String DATE_LABEL = "date_label";
    private static final String PRIVATE_GROUPS = "private_groups";

    /**
     * The quoted 'Z' is a literal character, not a zone, so dates inside stored objects are
     * written and parsed in the device's default time zone.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    /**
     * TypeToken captures the generic argument only through an anonymous subclass; this
     * List<String> type is built once and shared by every topic list getter.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() {}.getType();

    private final SharedPreferences preferences;

    public RaftrData(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Session

    public String getToken() { return preferences.getString(TOKEN, null); }

    /**
     * A null token removes the key through putString instead of storing a value, and every string
     * setter below behaves the same way.
     */
    public void setToken(String token) { putString(TOKEN, token); }

    public String getFcmToken() { return preferences.getString(FCM_TOKEN, null); }

    public void setFcmToken(String fcmToken) { putString(FCM_TOKEN, fcmToken); }

    /** The logged-in user's profile, or null when no one is logged in. */
    public Profile getOwnProfile() { return getObject(OWN_PROFILE, Profile.class); }

    /**
     * Stored as Gson JSON; passing null removes the entry, after which getOwnProfile returns null.
     */
    public void setOwnProfile(Profile profile) { putObject(OWN_PROFILE, profile); }

    /**
     * Removes only the profile; token, mail, password and verified flag stay stored.
     */
    public void removeProfile() { remove(OWN_PROFILE); }

    public String getMail() { return preferences.getString(MAIL, null); }

    public void setMail(String mail) { putString(MAIL, mail); }

    public String getPassword() { return preferences.getString(PASSWORD, null); }

    public void setPassword(String password) { putString(PASSWORD, password); }

    /**
     * Reads false when never set.
     */
    public boolean getVerified() { return preferences.getBoolean(VERIFIED, false); }

    public void setVerified(boolean verified) { putBoolean(VERIFIED, verified); }

    // Content kept between screens

    public Raft getDefaultRaft() { return getObject(DEFAULT_RAFT, Raft.class); }

    public void setDefaultRaft(Raft raft) { putObject(DEFAULT_RAFT, raft); }

    /**
     * Returns null rather than an empty list when nothing is stored; the anonymous TypeToken keeps
     * the element type, so Gson builds AppConnection objects instead of generic maps.
     */
    public List<AppConnection> getAppConnections() {
        return getList(APP_CONNECTIONS, new TypeToken<List<AppConnection>>() {}.getType());
    }

    /**
     * A null list removes the key; an empty list is stored as "[]" and reads back as an empty
     * list, not null.
     */
    public void setAppConnections(List<AppConnection> appConnections) { putObject(APP_CONNECTIONS, appConnections); }

    /**
     * Removes the whole stored list, not a single connection.
     */
    public void removeAppConnection() { remove(APP_CONNECTIONS); }

    public List<AlertMessage> getAlertMessages() {
        return getList(ALERT_MESSAGES, new TypeToken<List<AlertMessage>>() {}.getType());
    }

    public void setAlertMessages(List<AlertMessage> alertMessages) { putObject(ALERT_MESSAGES, alertMessages); }

    public List<UserNudge> getUserNudges() {
        List<UserNudge> nudges = getList(USER_NUDGES, new TypeToken<List<UserNudge>>() {}.getType());
        // Unlike the other list getters, this one never returns null. An absent key, or stored
        // JSON "null", gives Collections.emptyList(), which is immutable, so callers must copy it
        // before adding.
        return nudges != null ? nudges : Collections.<UserNudge>emptyList();
    }

    public void setUserNudges(List<UserNudge> userNudges) { putObject(USER_NUDGES, userNudges); }

    /** The explore section page chosen last, or -1 when none was chosen. */
    public int getSectionPage() { return preferences.getInt(SECTION_PAGE, -1); }

    /**
     * Stores the int directly; there is no null case, and -1 from the getter means only that
     * nothing was written.
     */
    public void setSectionPage(int sectionPagePk) { preferences.edit().putInt(SECTION_PAGE, sectionPagePk).apply(); }

    public boolean hasNonMemberRafts() { return preferences.getBoolean(HAS_NON_MEMBER_RAFTS, false); }

    /**
     * Reads the same key as hasNonMemberRafts, so both always agree; false when unset.
     */
    public boolean getHasNonMemberRafts() { return hasNonMemberRafts(); }

    public void setHasNonMemberRafts(boolean hasNonMemberRafts) { putBoolean(HAS_NON_MEMBER_RAFTS, hasNonMemberRafts); }

    /** True when the raft's pk is among the rafts stored as banning this user. */
    public boolean isBannedFromRaft(Integer raftPk) {
        // A null pk is treated as not banned rather than looked up.
        if (raftPk == null) return false;
        // The empty HashSet is only the default for a missing key; the set that getStringSet
        // returns must not be modified, so it is only read here.
        Set<String> banned = preferences.getStringSet(BANNED_RAFTS, new HashSet<String>());
        // Pks are kept as strings in the set, so the Integer is converted first; for example pk 42
        // matches the entry "42".
        return banned.contains(String.valueOf(raftPk));
    }

    /** The raft being created, kept while the composer is left; null clears it. */
    public void setSaveCreateRaftState(CreateRaftBody state) { putObject(CREATE_RAFT_STATE, state); }

    // One-time flags

    public boolean getAcademicProfileTooltipViewed() { return preferences.getBoolean(ACADEMIC_PROFILE_TOOLTIP_VIEWED, false); }

    /**
     * Stores the given value, so the flag can also be set back to false.
     */
    public void setAcademicProfileTooltipViewed(boolean viewed) { putBoolean(ACADEMIC_PROFILE_TOOLTIP_VIEWED, viewed); }

    public boolean getCommunityProfileTooltipViewed() { return preferences.getBoolean(COMMUNITY_PROFILE_TOOLTIP_VIEWED, false); }

    public void setCommunityProfileTooltipViewed(boolean viewed) { putBoolean(COMMUNITY_PROFILE_TOOLTIP_VIEWED, viewed); }

    public boolean isHomeTourTooltipDismissed() { return preferences.getBoolean(HOME_TOUR_TOOLTIP_DISMISSED, false); }

    /**
     * Takes no argument and can only set the flag to true; no method here sets it back.
     */
    public void setHomeTourTooltipDismissed() { putBoolean(HOME_TOUR_TOOLTIP_DISMISSED, true); }

    public boolean getCompleteProfileBadgeEarned() { return preferences.getBoolean(COMPLETE_PROFILE_BADGE_EARNED, false); }

    public void setCompleteProfileBadgeEarned(boolean earned) { putBoolean(COMPLETE_PROFILE_BADGE_EARNED, earned); }

    // Home posts feed filters

    public List<String> getSelectedTopicsIds() { return getList(HOME_TOPICS, STRING_LIST); }

    /**
     * Removes the topic IDs and the topic name together, so a name never outlives its topics.
     */
    public void removeHomePostsTopics() { remove(HOME_TOPICS, HOME_TOPIC_NAME); }

    public String getHomePostsFeedTopicName() { return preferences.getString(HOME_TOPIC_NAME, null); }

    public void setHomePostsFeedTopicName(String topicName) { putString(HOME_TOPIC_NAME, topicName); }

    public boolean getFilterYoursPostTrending() { return preferences.getBoolean(HOME_HOT_SORT, false); }

    public void setFilterYoursPostTrending(boolean trending) { putBoolean(HOME_HOT_SORT, trending); }

    /**
     * Alias of getFilterYoursPostTrending: both read HOME_HOT_SORT, so setting either pair of
     * accessors changes the value the other pair reads.
     */
    public boolean getHomePostsFeedHotSort() { return getFilterYoursPostTrending(); }

    public void setHomePostsFeedHotSort(boolean hot) { setFilterYoursPostTrending(hot); }

    /**
     * A separate key from HOME_HOT_SORT, so the popular sort is kept independently.
     */
    public boolean getFilterPopularPostTrending() { return preferences.getBoolean(HOME_POPULAR_HOT_SORT, false); }

    public void setFilterPopularPostTrending(boolean trending) { putBoolean(HOME_POPULAR_HOT_SORT, trending); }

    public Location getSelectedLocation() { return getObject(HOME_LOCATION, Location.class); }

    /**
     * Unlike the events-feed location setters, this one also clears the location text when the
     * location is null. A non-null location leaves the text as it was, so
     * setHomePostsFeedLocationText must be called to update it.
     */
    public void setSelectedLocation(Location location) {
        putObject(HOME_LOCATION, location);
        if (location == null) remove(HOME_LOCATION_TEXT);
    }

    /**
     * Alias that goes through the same null handling as setSelectedLocation.
     */
    public void setHomePostsFeedLocation(Location location) { setSelectedLocation(location); }

    public void setHomePostsFeedLocationText(String text) { putString(HOME_LOCATION_TEXT, text); }

    public int getHomePostsFeedContentFilter() {
        // When the key is unset or removed, the getter returns the id of PostType.ALL.
        return preferences.getInt(HOME_CONTENT_FILTER, PostsTypeFilterBottomSheetFragment.PostType.ALL.getId());
    }

    public void setHomePostsFeedContentFilter(int filterId) { preferences.edit().putInt(HOME_CONTENT_FILTER, filterId).apply(); }

    /**
     * After removal, getHomePostsFeedContentFilter falls back to the ALL id.
     */
    public void removeHomePostsFeedContentFilter() { remove(HOME_CONTENT_FILTER); }

    public int getHomePostsFilterBy() {
        // When the key is unset, the getter returns the id of PostsFilterType.MY_RAFTS.
        return preferences.getInt(HOME_FILTER_BY, PostsFilterByBottomSheetFragment.PostsFilterType.MY_RAFTS.getId());
    }

    public void setHomePostsFilterBy(int filterBy) { preferences.edit().putInt(HOME_FILTER_BY, filterBy).apply(); }

    // Events feed filters: raft level, channel level and app level

    public List<String> getRaftEventsFeedTopics() { return getList(RAFT_EVENTS + TOPICS, STRING_LIST); }

    /**
     * A null list removes the key; an empty list is stored as "[]" and reads back empty, not null.
     * The chat and app-level setters work the same way.
     */
    public void setRaftEventsFeedTopics(List<String> topics) { putObject(RAFT_EVENTS + TOPICS, topics); }

    public void removeRaftEventsTopics() { remove(RAFT_EVENTS + TOPICS); }

    public List<String> getChatEventsFeedTopics() { return getList(CHAT_EVENTS + TOPICS, STRING_LIST); }

    public void setChatEventsFeedTopics(List<String> topics) { putObject(CHAT_EVENTS + TOPICS, topics); }

    public void removeChatEventsTopics() { remove(CHAT_EVENTS + TOPICS); }

    /**
     * App-level scope uses the same helpers under the app_events_feed_ prefix.
     */
    public List<String> getAppLevelEventsFeedSelectedTopics() { return getList(APP_EVENTS + TOPICS, STRING_LIST); }

    public void setAppLevelEventsFeedSelectedTopics(List<String> topics) { putObject(APP_EVENTS + TOPICS, topics); }

    public void removeAppLevelEventsFeedTopics() { remove(APP_EVENTS + TOPICS); }

    /** The topics of the events feed (app level). */
    public List<String> getSelectedTopicsIdsForEvents() { return getAppLevelEventsFeedSelectedTopics(); }

    /** The topics of the upcoming events of a raft. */
    public List<String> getSelectedTopicsIdsForUpcomingEvents() { return getRaftEventsFeedTopics(); }

    /**
     * Each scope has its own hot-sort key, defaulting to false; the raft, chat and app values
     * never affect each other.
     */
    public boolean getRaftEventsFeedHotSort() { return preferences.getBoolean(RAFT_EVENTS + HOT_SORT, false); }

    public void setRaftEventsFeedHotSort(boolean hot) { putBoolean(RAFT_EVENTS + HOT_SORT, hot); }

    public void removeRaftEventsFeedHotSort() { remove(RAFT_EVENTS + HOT_SORT); }

    public boolean getChatEventsFeedHotSort() { return preferences.getBoolean(CHAT_EVENTS + HOT_SORT, false); }

    public void setChatEventsFeedHotSort(boolean hot) { putBoolean(CHAT_EVENTS + HOT_SORT, hot); }

    public void removeChatEventsFeedHotSort() { remove(CHAT_EVENTS + HOT_SORT); }

    public boolean getAppLevelEventsFeedHotSort() { return preferences.getBoolean(APP_EVENTS + HOT_SORT, false); }

    public void setAppLevelEventsFeedHotSort(boolean hot) { putBoolean(APP_EVENTS + HOT_SORT, hot); }

    public void removeAppLevelEventsFeedHotSort() { remove(APP_EVENTS + HOT_SORT); }

    /**
     * Reads the raft scope's hot sort, the same value as getRaftEventsFeedHotSort.
     */
    public boolean getTrendingUpcomingEvents() { return getRaftEventsFeedHotSort(); }

    /** 1 when the events feed (app level) is sorted by trending, else 0. */
    public int getEventsMode() { return getAppLevelEventsFeedHotSort() ? 1 : 0; }

    public boolean getRaftEventsFeedInterestFilter() { return preferences.getBoolean(RAFT_EVENTS + INTEREST, false); }

    public void setRaftEventsFeedInterestFilter(boolean interested) { putBoolean(RAFT_EVENTS + INTEREST, interested); }

    public void removeRaftEventsFeedInterestFilter() { remove(RAFT_EVENTS + INTEREST); }

    public boolean getChatEventsFeedInterestFilter() { return preferences.getBoolean(CHAT_EVENTS + INTEREST, false); }

    public void setChatEventsFeedInterestFilter(boolean interested) { putBoolean(CHAT_EVENTS + INTEREST, interested); }

    public void removeChatEventsFeedInterestFilter() { remove(CHAT_EVENTS + INTEREST); }

    public boolean getAppLevelEventsFeedInterestFilter() { return preferences.getBoolean(APP_EVENTS + INTEREST, false); }

    public void setAppLevelEventsFeedInterestFilter(boolean interested) { putBoolean(APP_EVENTS + INTEREST, interested); }

    public void removeAppLevelEventsFeedInterestFilter() { remove(APP_EVENTS + INTEREST); }

    /**
     * Only the app scope has accessors for this key, yet removeFilterData removes scope +
     * PRIVATE_GROUPS for every scope; removing a key that is absent does nothing.
     */
    public boolean getAppLevelEventsFeedPrivateGroupsFilter() { return preferences.getBoolean(APP_EVENTS + PRIVATE_GROUPS, false); }

    public void setAppLevelEventsFeedPrivateGroupsFilter(boolean yourGroups) { putBoolean(APP_EVENTS + PRIVATE_GROUPS, yourGroups); }

    public void removeAppLevelEventsFeedPrivateGroupFilter() { remove(APP_EVENTS + PRIVATE_GROUPS); }

    public Location getRaftEventsFeedLocation() { return getObject(RAFT_EVENTS + LOCATION, Location.class); }

    /**
     * Unlike the home setter, a null location here removes only the location and leaves its text;
     * removeRaftEventsFeedLocation drops both.
     */
    public void setRaftEventsFeedLocation(Location location) { putObject(RAFT_EVENTS + LOCATION, location); }

    public void setRaftEventsFeedLocationText(String text) { putString(RAFT_EVENTS + LOCATION_TEXT, text); }

    /**
     * Removes the location and its text in one edit.
     */
    public void removeRaftEventsFeedLocation() { remove(RAFT_EVENTS + LOCATION, RAFT_EVENTS + LOCATION_TEXT); }

    public Location getChatEventsFeedLocation() { return getObject(CHAT_EVENTS + LOCATION, Location.class); }

    public void setChatEventsFeedLocation(Location location) { putObject(CHAT_EVENTS + LOCATION, location); }

    public void setChatEventsFeedLocationText(String text) { putString(CHAT_EVENTS + LOCATION_TEXT, text); }

    public void removeChatEventsFeedLocation() { remove(CHAT_EVENTS + LOCATION, CHAT_EVENTS + LOCATION_TEXT); }

    public Location getAppLevelEventsFeedLocation() { return getObject(APP_EVENTS + LOCATION, Location.class); }

    public void setAppLevelEventsFeedLocation(Location location) { putObject(APP_EVENTS + LOCATION, location); }

    public void setAppLevelEventsFeedLocationText(String text) { putString(APP_EVENTS + LOCATION_TEXT, text); }

    public void removeAppLevelEventsFeedLocation() { remove(APP_EVENTS + LOCATION, APP_EVENTS + LOCATION_TEXT); }

    /**
     * Alias for the raft scope location.
     */
    public Location getSelectedLocationUpcomingEvents() { return getRaftEventsFeedLocation(); }

    /**
     * Alias for the app scope location.
     */
    public Location getSelectedLocationEvents() { return getAppLevelEventsFeedLocation(); }

    /**
     * Returns null when no lower bound is stored, through getCalendar.
     */
    public Calendar getRaftEventsFeedDateSince() { return getCalendar(RAFT_EVENTS + DATE_SINCE); }

    public Calendar getRaftEventsFeedDateUntil() { return getCalendar(RAFT_EVENTS + DATE_UNTIL); }

    /**
     * Either bound may be null, which removes that bound while the others are still written.
     */
    public void setUpRaftEventsFeedDateFilter(Date since, Date until, String label) { setUpDateFilter(RAFT_EVENTS, since, until, label); }

    /**
     * Removes since, until and label for the raft scope together.
     */
    public void removeRaftEventsFeedDateFilter() { removeDateFilter(RAFT_EVENTS); }

    public Calendar getChatEventsFeedDateSince() { return getCalendar(CHAT_EVENTS + DATE_SINCE); }

    public Calendar getChatEventsFeedDateUntil() { return getCalendar(CHAT_EVENTS + DATE_UNTIL); }

    public void setUpChatEventsFeedDateFilter(Date since, Date until, String label) { setUpDateFilter(CHAT_EVENTS, since, until, label); }

    public void removeChatEventsFeedDateFilter() { removeDateFilter(CHAT_EVENTS); }

    public Calendar getAppLevelEventsFeedDateSince() { return getCalendar(APP_EVENTS + DATE_SINCE); }

    public Calendar getAppLevelEventsFeedDateUntil() { return getCalendar(APP_EVENTS + DATE_UNTIL); }

    public void setUpAppLevelEventsFeedDateFilter(Date since, Date until, String label) { setUpDateFilter(APP_EVENTS, since, until, label); }

    public void removeAppLevelEventsFeedDateFilter() { removeDateFilter(APP_EVENTS); }

    // Clearing

    /** Removes the stored topics of every feed. */
    public void removeTopicsData() {
        removeHomePostsTopics();
        // Drops raft_events_feed_topics, chat_events_feed_topics and app_events_feed_topics, one
        // edit per scope.
        for (String scope : EVENT_SCOPES) remove(scope + TOPICS);
    }

    /** Removes every stored feed filter, as on logout. */
    public void removeFilterData() {
        // All home filter keys go in one edit; session data and one-time flags are not touched.
        remove(HOME_TOPICS, HOME_TOPIC_NAME, HOME_HOT_SORT, HOME_POPULAR_HOT_SORT, HOME_LOCATION,
                HOME_LOCATION_TEXT, HOME_CONTENT_FILTER, HOME_FILTER_BY);
        for (String scope : EVENT_SCOPES) {
            // Each scope's non-date keys are removed in one edit, then removeDateFilter applies a
            // second edit for that scope.
            remove(scope + TOPICS, scope + HOT_SORT, scope + INTEREST, scope + LOCATION, scope + LOCATION_TEXT,
                    scope + PRIVATE_GROUPS);
            removeDateFilter(scope);
        }
    }

    // Storage helpers

    private void setUpDateFilter(String scope, Date since, Date until, String label) {
        // One editor, so since, until and label are applied together and readers never see a new
        // lower bound paired with an old upper bound.
        SharedPreferences.Editor editor = preferences.edit();
        // Dates are stored as epoch milliseconds; a null bound removes any earlier value instead
        // of keeping it.
        if (since != null) editor.putLong(scope + DATE_SINCE, since.getTime()); else editor.remove(scope + DATE_SINCE);
        if (until != null) editor.putLong(scope + DATE_UNTIL, until.getTime()); else editor.remove(scope + DATE_UNTIL);
        // Editor.putString with a null label removes the label key.
        editor.putString(scope + DATE_LABEL, label).apply();
    }

    private void removeDateFilter(String scope) { remove(scope + DATE_SINCE, scope + DATE_UNTIL, scope + DATE_LABEL); }

    private Calendar getCalendar(String key) {
        // The contains check is needed because getLong's 0 default would otherwise read as a date
        // at the epoch instead of "no bound".
        if (!preferences.contains(key)) return null;
        // Calendar.getInstance uses the default zone and locale; only the instant is set, so the
        // zone affects only the fields read later.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preferences.getLong(key, 0L));
        return calendar;
    }

    private void putString(String key, String value) {
        // Null removes the key, so for every string and object accessor an absent key and a null
        // value are the same state.
        if (value == null) remove(key); else preferences.edit().putString(key, value).apply();
    }

    /**
     * Booleans have no null case; a missing key reads as each getter's default.
     */
    private void putBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }

    /**
     * Null skips Gson, so the JSON text "null" is never written by this helper.
     */
    private void putObject(String key, Object value) { putString(key, value == null ? null : GSON.toJson(value)); }

    private <T> T getObject(String key, Class<T> clazz) {
        String json = preferences.getString(key, null);
        // Gson throws when the stored JSON does not fit the class, and the exception is not caught
        // here.
        return json == null ? null : GSON.fromJson(json, clazz);
    }

    private <T> List<T> getList(String key, Type type) {
        String json = preferences.getString(key, null);
        // The caller's Type must describe a List of T; the generic cast is unchecked, so a
        // mismatched Type yields elements of another class.
        return json == null ? null : GSON.<List<T>>fromJson(json, type);
    }

    private void remove(String... keys) {
        // All keys go through one editor, so removing several keys costs one apply; called with no
        // keys it applies an empty edit.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }
}
