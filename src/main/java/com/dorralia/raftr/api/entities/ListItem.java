/*
 * Describes one entry of a content list parsed from JSON. itemType decides whether the entry is
 * read as an item or task, a place, or a person, and the other fields each serve one of those
 * shapes. Task entries carry their deadline and reminder as UTC text; the two date getters turn
 * that text into Date values through the shared parseUtc helper. ItemType also maps each kind to
 * the label reported to analytics.
 */
package com.dorralia.raftr.api.entities;

import com.dorralia.raftr.api.entities.profile.SocialMediaHandles;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An entry of a content list: an item or task, a place, or a person. Java, because callers rely
 * on platform nullability of its fields.
 */
public class ListItem implements Serializable {

    /**
     * Values are matched to the item_type key by constant name, so the backend strings must be
     * ITEM, LOCATION or USER. Any other string leaves itemType null.
     */
    public enum ItemType {
        ITEM, LOCATION, USER;

        /** The name analytics reports for an item type; null gives "not available". */
        public static String getAnalyticsItemType(ItemType type) {
            // Checked before the switch, because switching on a null enum would throw a
            // NullPointerException.
            if (type == null) return "not available";
            switch (type) {
                case LOCATION: return "PLACE";
                case USER: return "PERSON";
                // ITEM reports as ITEM, and so does any constant added later without its own case.
                default: return "ITEM";
            }
        }
    }

    private Integer pk;
    private String title;
    private String name;
    private String description;
    private String url;
    @SerializedName("content_type")
    private String contentType;
    @SerializedName("item_type")
    private ItemType itemType;
    /**
     * Declared as Object, so its runtime type is whatever the JSON parser built for that value.
     * Callers must check the type before casting.
     */
    @SerializedName("content_object")
    private Object contentObject;
    @SerializedName("object_pk")
    private Integer objectPk;
    /**
     * Primitive, so a missing key reads as false; an entry counts as a task only when the backend
     * says so.
     */
    @SerializedName("is_task")
    private boolean task;
    @SerializedName("is_completed_by_me")
    private boolean completedByMe;
    private ImageResponse image;
    private VideoResponse video;
    private String prefix;
    private String email;
    private String phone;
    @SerializedName("person_title")
    private String personTitle;
    @SerializedName("job_title")
    private String jobTitle;
    private String department;
    private JobEntity company;
    private JobEntity industry;
    @SerializedName("social_media")
    private SocialMediaHandles socialMedia;
    private Location address;
    @SerializedName("address_title")
    private String addressTitle;
    @SerializedName("native_location")
    private Location nativeLocation;
    @SerializedName("task_deadline")
    private String taskDeadline;
    @SerializedName("task_reminder_date")
    private String taskReminderDate;
    /**
     * Plain int, so it reads as 0 when the key is absent.
     */
    @SerializedName("reminder_option")
    private int reminderOption;

    public Integer getPk() { return pk; }
    public String getTitle() { return title; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public String getUrl() { return url; }
    public String getContentType() { return contentType; }
    public ItemType getItemType() { return itemType; }
    public void setItemType(ItemType itemType) { this.itemType = itemType; }
    public Object getContentObject() { return contentObject; }
    public Integer getObjectPk() { return objectPk; }
    public void setObjectPk(Integer objectPk) { this.objectPk = objectPk; }
    public boolean isTask() { return task; }
    public boolean isCompletedByMe() { return completedByMe; }
    public ImageResponse getImage() { return image; }
    public void setImage(ImageResponse image) { this.image = image; }
    public VideoResponse getVideo() { return video; }
    public String getPrefix() { return prefix; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPersonTitle() { return personTitle; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public JobEntity getCompany() { return company; }
    public void setCompany(JobEntity company) { this.company = company; }
    public JobEntity getIndustry() { return industry; }
    public void setIndustry(JobEntity industry) { this.industry = industry; }
    public SocialMediaHandles getSocialMedia() { return socialMedia; }
    public void setSocialMedia(SocialMediaHandles socialMedia) { this.socialMedia = socialMedia; }
    public Location getAddress() { return address; }
    public void setAddress(Location address) { this.address = address; }
    public String getAddressTitle() { return addressTitle; }
    public Location getNativeLocation() { return nativeLocation; }
    public void setNativeLocation(Location nativeLocation) { this.nativeLocation = nativeLocation; }
    public String getTaskDeadline() { return taskDeadline; }
    public String getTaskReminderDate() { return taskReminderDate; }
    public int getReminderOption() { return reminderOption; }
    public void setReminderOption(int reminderOption) { this.reminderOption = reminderOption; }

    /** The task deadline as an instant; null when unset or unreadable. */
    public Date getDeadlineDateUTC() { return parseUtc(taskDeadline); }

    /** The task reminder as an instant; null when unset or unreadable. */
    public Date getReminderDateUTC() { return parseUtc(taskReminderDate); }

    /**
     * Tries the pattern with milliseconds first, then the one without, and returns the first that
     * succeeds. A value with milliseconds matches the first pattern; a value without them fails
     * the first and matches the second; text that fits neither gives null. Both patterns treat the
     * trailing Z as a literal and set the zone to UTC, so the result is the same instant whatever
     * the device zone. A new formatter is built for each attempt because SimpleDateFormat holds
     * mutable state and is not safe to share between threads.
     */
    private static Date parseUtc(String value) {
        // Null and empty input are treated alike and skip parsing.
        if (value == null || value.isEmpty()) return null;
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
