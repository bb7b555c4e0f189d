package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The list part of a list post: its cover media, counts and items. Java, because callers rely on
 * platform nullability.
 */
public class ContentList implements Serializable {

    private Integer pk;
    private String title;
    private String text;
    @SerializedName("icon_emoji")
    private String iconEmoji;
    private ImageResponse image;
    private VideoResponse video;
    @SerializedName("list_type")
    private Integer listType;
    @SerializedName("item_count")
    private int itemCount;
    @SerializedName("task_count")
    private int taskCount;
    @SerializedName("location_count")
    private int locationCount;
    private List<ListItem> items;

    public Integer getPk() { return pk; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getIconEmoji() { return iconEmoji; }
    public ImageResponse getImage() { return image; }
    public void setImage(ImageResponse image) { this.image = image; }
    public VideoResponse getVideo() { return video; }
    public void setVideo(VideoResponse video) { this.video = video; }
    public Integer getListType() { return listType; }
    public int getItemCount() { return itemCount; }
    public int getTaskCount() { return taskCount; }
    public List<ListItem> getItems() { return items; }

    /** True when some items of the list are places, so it can be shown on a map. */
    public boolean hasLocation() { return locationCount > 0; }
}
