/*
 * Holds one comment or reply parsed from JSON, with its created key mapped to timestamp. A comment
 * can carry a page of its child replies in the reply list; repliesCount and hasMoreReplies tell
 * whether more replies exist than are loaded. Setters let the reactions, their group count and the
 * default-reaction flag be replaced on the loaded object.
 */
package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A comment on a post, or a reply to a comment (then replyId is the parent's pk). Java, because
 * callers rely on platform nullability.
 */
public class PostReply implements Serializable {

    private Integer pk;
    @SerializedName("reply_id")
    private Integer replyId;
    private Profile author;
    private String text;
    @SerializedName("created")
    private Date timestamp;
    private ImageResponse image;
    private VideoResponse video;
    /**
     * Boxed, so null tells an absent count apart from zero.
     */
    @SerializedName("replies_count")
    private Integer repliesCount;
    /**
     * Primitive, so a missing key reads as false, which means there are no further replies to
     * load.
     */
    @SerializedName("has_more_replies")
    private boolean hasMoreReplies;
    private List<PostReply> reply;
    private List<Reaction> reactions;
    @SerializedName("reactions_group_count")
    private int reactionsGroupCount;
    @SerializedName("has_default_reaction")
    private boolean hasDefaultReaction;

    public Integer getPk() { return pk; }
    public Integer getReplyId() { return replyId; }
    public Profile getAuthor() { return author; }
    public String getText() { return text; }
    public Date getTimestamp() { return timestamp; }
    public ImageResponse getImage() { return image; }
    public VideoResponse getVideo() { return video; }
    public Integer getRepliesCount() { return repliesCount; }
    /**
     * Uses the get prefix rather than is, so Kotlin callers read it as a property named
     * hasMoreReplies.
     */
    public boolean getHasMoreReplies() { return hasMoreReplies; }
    public void setHasMoreReplies(boolean hasMoreReplies) { this.hasMoreReplies = hasMoreReplies; }
    public List<PostReply> getReply() { return reply; }
    public void setReply(List<PostReply> reply) { this.reply = reply; }
    public List<Reaction> getReactions() { return reactions; }
    public void setReactions(List<Reaction> reactions) { this.reactions = reactions; }
    public int getReactionsGroupCount() { return reactionsGroupCount; }
    public void setReactionsGroupCount(int reactionsGroupCount) { this.reactionsGroupCount = reactionsGroupCount; }
    public boolean getHasDefaultReaction() { return hasDefaultReaction; }
    public void setHasDefaultReaction(boolean hasDefaultReaction) { this.hasDefaultReaction = hasDefaultReaction; }
}
