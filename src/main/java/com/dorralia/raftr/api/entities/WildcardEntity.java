package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One item of mixed content: a post, a raft, a profile or a shortcut, told apart by contentType
 * ("post", "raft", "profile", "shortcut"). Java, because callers rely on platform nullability.
 */
public class WildcardEntity implements Serializable {

    @SerializedName("content_type")
    private String contentType;
    private Post post;
    private Raft raft;
    private Shortcut shortcut;
    private Profile profile;

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public Post getPost() { return post; }
    public void setPost(Post post) { this.post = post; }
    public Raft getRaft() { return raft; }
    public Shortcut getShortcut() { return shortcut; }
    public Profile getProfile() { return profile; }
}
