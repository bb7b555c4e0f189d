/*
 * Holds one explore-page section parsed from JSON, with SerializedName mapping the snake_case keys
 * to fields. The descriptor fields (pk, name, apiUrl, sectionType, hasLocation) have getters only.
 * The content fields (rafts, posts, people, mixed content, related content, chat room and the
 * next-page value) are set through setters or appended to by the add methods. clearContent resets
 * only those content fields, so the same section object can be loaded again from its first page.
 */
package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A section of the explore page. Dynamic sections load their content from apiUrl; a raft
 * spotlight section carries its raft. Java, because callers rely on platform nullability.
 */
public class ExploreSection implements Serializable {

    /** What a section is: whether its content comes from apiUrl and whether rafts can be added. */
    public static class SectionType implements Serializable {
        /**
         * Primitive, so when the is_dynamic key is absent the field keeps its default of false
         * rather than becoming null.
         */
        @SerializedName("is_dynamic")
        private boolean dynamic;
        @SerializedName("can_add_rafts")
        private boolean canAddRafts;

        public boolean isDynamic() { return dynamic; }
        public boolean canAddRafts() { return canAddRafts; }
    }

    private int pk;
    private String name;
    private String description;
    @SerializedName("api_url")
    private String apiUrl;
    @SerializedName("section_type")
    private SectionType sectionType;
    @SerializedName("has_location")
    private boolean hasLocation;
    @SerializedName("is_compact")
    private boolean compact;
    private Raft raft;
    @SerializedName("chat_room")
    private Room chatRoom;
    @SerializedName("chat_room_count")
    private Integer chatRoomCount;
    /**
     * Null until the content is parsed or added; the add methods create the list the first time
     * they are used.
     */
    private List<Raft> rafts;
    private List<Post> posts;
    private List<Profile> people;
    @SerializedName("mixed_content")
    private List<WildcardEntity> mixedContent;
    private RelatedContent related;
    /**
     * Paging value for the next page; clearContent resets it together with the loaded lists.
     */
    private String next;

    public int getPk() { return pk; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getApiUrl() { return apiUrl; }
    public SectionType getSectionType() { return sectionType; }
    /** Whether the section's content depends on the chosen community location. */
    public boolean hasLocation() { return hasLocation; }
    public boolean isCompact() { return compact; }
    public void setCompact(boolean compact) { this.compact = compact; }
    public Raft getRaft() { return raft; }
    public void setRaft(Raft raft) { this.raft = raft; }
    public Room getChatRoom() { return chatRoom; }
    public void setChatRoom(Room chatRoom) { this.chatRoom = chatRoom; }
    public Integer getChatRoomCount() { return chatRoomCount; }
    public void setChatRoomCount(Integer chatRoomCount) { this.chatRoomCount = chatRoomCount; }
    public List<Raft> getRafts() { return rafts; }
    public List<Post> getPosts() { return posts; }
    public List<Profile> getPeople() { return people; }
    public void setPeople(List<Profile> people) { this.people = people; }
    public List<WildcardEntity> getMixedContent() { return mixedContent; }
    public void setMixedContent(List<WildcardEntity> mixedContent) { this.mixedContent = mixedContent; }
    public RelatedContent getRelated() { return related; }
    public void setRelated(RelatedContent related) { this.related = related; }
    public String getNext() { return next; }
    public void setNext(String next) { this.next = next; }

    /**
     * Creates the list if needed and then appends, so a call with null still leaves an empty list
     * instead of null. Example: rafts is null, adding two rafts gives size 2, and then adding one
     * more gives size 3, in arrival order. Duplicates are not filtered.
     */
    public void addRafts(List<Raft> more) {
        if (rafts == null) rafts = new ArrayList<>();
        if (more != null) rafts.addAll(more);
    }

    /**
     * Creates the list if needed and appends, exactly as addRafts does, but for posts.
     */
    public void addPosts(List<Post> more) {
        if (posts == null) posts = new ArrayList<>();
        if (more != null) posts.addAll(more);
    }

    public void addPeople(List<Profile> more) {
        if (people == null) people = new ArrayList<>();
        if (more != null) people.addAll(more);
    }

    /** Drops loaded content and paging so the section can be loaded again. */
    public void clearContent() {
        // Identity fields, compact and the spotlight raft keep their values. Only loaded content
        // and paging go back to null, so the getters return null again rather than empty lists.
        rafts = null;
        posts = null;
        people = null;
        mixedContent = null;
        related = null;
        next = null;
        chatRoom = null;
        chatRoomCount = null;
    }
}
