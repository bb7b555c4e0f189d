/*
 * Holds one user parsed from JSON, with identity, contact, community, career, follow, chat and
 * check-in fields, most of them mapped from snake_case keys by SerializedName. Identity rests on
 * pk alone: equals and hashCode use only pk, and hasThisAlias compares alias pks. The class also
 * serves as a Mentionable in mention text fields. It crosses Parcel boundaries by writing itself
 * as a Serializable.
 */
package com.dorralia.raftr.api.entities;

import com.dorralia.raftr.api.entities.profile.Community;
import com.dorralia.raftr.api.entities.profile.Phone;
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles;
import com.dorralia.raftr.utils.StatusChoices;
import com.google.gson.annotations.SerializedName;
import com.linkedin.android.spyglass.mentions.Mentionable;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A user. Java, because callers use both getter calls and property syntax on it and rely on
 * platform nullability.
 */
public class Profile implements Serializable, Mentionable {

    /**
     * Boxed and possibly null; a profile without a pk is equal only to itself and hashes to 0.
     */
    private Integer pk;
    private String name;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String email;
    private String phone;
    @SerializedName("profile_image")
    private ImageResponse profileImage;
    @SerializedName("analytics_id")
    private String analyticsId;
    @SerializedName("active_community")
    private Community activeCommunity;
    @SerializedName("home_community")
    private Community homeCommunity;
    private List<Community> communities;
    @SerializedName("code_access_communities")
    private List<Community> codeAccessCommunities;
    @SerializedName("social_media")
    private SocialMediaHandles socialMedia;
    @SerializedName("my_rafts")
    private List<Raft> myRafts;
    @SerializedName("date_format")
    private String dateFormat;
    @SerializedName("unviewed_tooltips")
    private List<Integer> unviewedTooltips;
    @SerializedName("unviewed_tooltip_objs")
    private List<Tooltip> unviewedTooltipObjs;
    private String bio;
    private String pronoun;
    @SerializedName("residence_location")
    private Location residenceLocation;
    @SerializedName("native_location")
    private Location nativeLocation;
    private JobEntity company;
    private JobEntity industry;
    @SerializedName("job_title")
    private String jobTitle;
    @SerializedName("job_department")
    private String jobDepartment;
    /**
     * Plain int, so a missing year reads as 0.
     */
    @SerializedName("graduation_year")
    private int graduationYear;
    private List<Phone> phones;
    @SerializedName("student_id")
    private String studentId;
    @SerializedName("following_count")
    private int followingCount;
    @SerializedName("followers_count")
    private int followersCount;
    @SerializedName("rafts_following_count")
    private Integer raftsFollowingCount;
    /**
     * getFollowing and isFollowing both return this same field.
     */
    private boolean following;
    private boolean blocked;
    /**
     * isConversationMuted and areNotificationsMuted both read this one flag.
     */
    @SerializedName("conversation_muted")
    private boolean conversationMuted;
    @SerializedName("unread_count")
    private int unreadCount;
    /**
     * The check-in time is kept as raw text, while the checkout is held as a parsed Date.
     */
    @SerializedName("check_in_method")
    private Event.CheckInMethod checkInMethod;
    @SerializedName("check_in_time")
    private String checkInTime;
    @SerializedName("check_out_method")
    private Event.CheckInMethod checkOutMethod;
    @SerializedName("check_out_date")
    private Date checkOutDate;
    @SerializedName("read_only")
    private boolean readOnly;
    @SerializedName("is_pro")
    private boolean pro;
    @SerializedName("explore_editor")
    private boolean exploreEditor;
    private boolean online;
    @SerializedName("admin_for_current_raft")
    private boolean adminForCurrentRaft;
    @SerializedName("has_admin_portal_access")
    private boolean hasAdminPortalAccess;
    @SerializedName("hide_sensitive_content")
    private boolean hideSensitiveContent;
    @SerializedName("chat_rank")
    private StatusChoices chatRank;
    @SerializedName("raft_rank")
    private Raft.UserRank raftRank;
    @SerializedName("alias_users")
    private List<Profile> aliasUsers;
    /**
     * Set only from JSON; setPersona changes persona and leaves this id as it was.
     */
    @SerializedName("persona_id")
    private Integer personaId;
    private Persona persona;

    public Profile() {
    }

    /**
     * Builds a minimal profile. The image url goes through ImageResponse's overloaded constructor,
     * so pk, width and height are 0 and isDefault is false. A null url becomes an empty string
     * because the url parameter there is non-null.
     */
    public Profile(String name, String imageUrl, Integer pk) {
        this.name = name;
        this.profileImage = new ImageResponse(imageUrl != null ? imageUrl : "");
        this.pk = pk;
    }

    public Integer getPk() { return pk; }
    public String getName() { return name; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }

    /** First and last name when known, else the display name. */
    public String getFullName() {
        // Missing parts count as empty before the trim. A first name alone gives just that name,
        // and a last name alone gives just that one. When both are missing the result is an empty
        // string, which falls back to name, and name may itself be null.
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return full.isEmpty() ? name : full;
    }

    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public ImageResponse getProfileImage() { return profileImage; }
    public String getAnalyticsId() { return analyticsId; }
    public Community getActiveCommunity() { return activeCommunity; }
    public void setActiveCommunity(Community activeCommunity) { this.activeCommunity = activeCommunity; }
    public Community getHomeCommunity() { return homeCommunity; }
    public List<Community> getCommunities() { return communities; }
    public List<Community> getCodeAccessCommunities() { return codeAccessCommunities; }
    public SocialMediaHandles getSocialMedia() { return socialMedia; }
    public List<Raft> getMyRafts() { return myRafts; }
    public void setMyRafts(List<Raft> myRafts) { this.myRafts = myRafts; }
    public String getDateFormat() { return dateFormat; }
    public List<Integer> getUnviewedTooltips() { return unviewedTooltips; }
    public void setUnviewedTooltips(List<Integer> unviewedTooltips) { this.unviewedTooltips = unviewedTooltips; }
    public List<Tooltip> getUnviewedTooltipObjs() { return unviewedTooltipObjs; }
    public String getBio() { return bio; }
    public String getPronoun() { return pronoun; }
    public Location getResidenceLocation() { return residenceLocation; }
    public Location getNativeLocation() { return nativeLocation; }
    public JobEntity getCompany() { return company; }
    public JobEntity getIndustry() { return industry; }
    public String getJobTitle() { return jobTitle; }
    public String getJobDepartment() { return jobDepartment; }
    public int getGraduationYear() { return graduationYear; }
    public List<Phone> getPhones() { return phones; }
    public String getStudentId() { return studentId; }
    public int getFollowingCount() { return followingCount; }
    public int getFollowersCount() { return followersCount; }
    public Integer getRaftsFollowingCount() { return raftsFollowingCount; }
    public boolean getFollowing() { return following; }
    public boolean isFollowing() { return following; }
    public void setFollowing(boolean following) { this.following = following; }
    public boolean isBlocked() { return blocked; }
    public boolean isConversationMuted() { return conversationMuted; }
    public boolean areNotificationsMuted() { return conversationMuted; }
    public int getUnreadCount() { return unreadCount; }
    public Event.CheckInMethod getCheckInMethod() { return checkInMethod; }
    public String getCheckInTime() { return checkInTime; }
    public Event.CheckInMethod getCheckOutMethod() { return checkOutMethod; }
    public Date getCheckOutDate() { return checkOutDate; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isPro() { return pro; }
    public boolean isExploreEditor() { return exploreEditor; }
    public boolean isOnline() { return online; }
    public boolean isAdminForCurrentRaft() { return adminForCurrentRaft; }
    public boolean isHasAdminPortalAccess() { return hasAdminPortalAccess; }
    public boolean isHideSensitiveContent() { return hideSensitiveContent; }
    public StatusChoices getChatRank() { return chatRank; }
    public Raft.UserRank getRaftRank() { return raftRank; }
    public List<Profile> getAliasUsers() { return aliasUsers; }
    public Integer getPersonaId() { return personaId; }
    public Persona getPersona() { return persona; }
    public void setPersona(Persona persona) { this.persona = persona; }

    /** True when one of this user's aliases has the given pk. */
    public boolean hasThisAlias(Integer aliasPk) {
        // A null alias list or a null pk gives false without looping.
        if (aliasUsers == null || aliasPk == null) return false;
        for (Profile alias : aliasUsers) {
            // Compared with equals rather than ==, because both sides are boxed Integers and ==
            // would compare references outside the small cached range.
            if (aliasPk.equals(alias.getPk())) return true;
        }
        return false;
    }

    /** Two profiles are the same user when their pks match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Profile)) return false;
        // Only pk is compared, so two snapshots of the same user with different names or counts
        // are equal. A null pk is never equal to another instance.
        return pk != null && pk.equals(((Profile) o).pk);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal pks give equal hashes, and every profile without a pk
        // hashes to 0.
        return pk == null ? 0 : pk.hashCode();
    }

    // A mention of a user in a text field shows the full name, or the first name when partial.

    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        // NONE shows nothing, and PARTIAL shows the first name when it is present. Every other
        // case, including PARTIAL without a first name, falls back to the display name or an empty
        // string.
        if (mode == MentionDisplayMode.NONE) return "";
        if (mode == MentionDisplayMode.PARTIAL && firstName != null) return firstName;
        return name != null ? name : "";
    }

    /**
     * FULL_DELETE asks the mention library to remove the whole mention at once rather than one
     * character at a time.
     */
    @Override
    public MentionDeleteStyle getDeleteStyle() { return MentionDeleteStyle.FULL_DELETE; }

    /**
     * A null pk maps to 0, so every profile without a pk shares suggestion id 0.
     */
    @Override
    public int getSuggestibleId() { return pk != null ? pk : 0; }

    @Override
    public String getSuggestiblePrimaryText() { return name != null ? name : ""; }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * Writes the whole object as one Serializable, so every field's value, nested types included,
     * must itself be serializable or writing fails at run time.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeSerializable(this); }

    /**
     * Reads back the Serializable written by writeToParcel and casts it to Profile, so reading and
     * writing must stay in step.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) { return (Profile) in.readSerializable(); }

        @Override
        public Profile[] newArray(int size) { return new Profile[size]; }
    };
}
