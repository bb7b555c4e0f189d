package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tab of the explore page, with an optional highlight section. Java, because callers rely on
 * platform nullability.
 */
public class SectionPage implements Serializable {

    private int pk;
    private String name;
    @SerializedName("is_default")
    private boolean isDefault;
    @SerializedName("highlight_section")
    private ExploreSection highlightSection;

    public int getPk() { return pk; }
    public String getName() { return name; }
    public boolean isDefault() { return isDefault; }
    public ExploreSection getHighlightSection() { return highlightSection; }
}
