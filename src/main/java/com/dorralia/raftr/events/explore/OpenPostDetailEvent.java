package com.dorralia.raftr.events.explore;

import com.dorralia.raftr.api.entities.Post;

/**
 * Opens a post by its id. Java, since Kotlin callers read both {@code postId} and
 * {@code getPostId()}.
 */
public class OpenPostDetailEvent {

    private final String postId;
    private Post post;

    public OpenPostDetailEvent(String postId) {
        this.postId = postId;
    }

    public OpenPostDetailEvent(String postId, Post post) {
        this.postId = postId;
        this.post = post;
    }

    public String getPostId() {
        return postId;
    }

    public Post getPost() {
        return post;
    }
}
