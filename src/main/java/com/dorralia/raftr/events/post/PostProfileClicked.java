package com.dorralia.raftr.events.post;

/**
 * A tap on a post author. Java, since Kotlin callers use getPk(), getName() and getImageUrl().
 */
public class PostProfileClicked {

    private final String pk;
    private final String name;
    private final String imageUrl;

    public PostProfileClicked(String pk, String name, String imageUrl) {
        this.pk = pk;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
