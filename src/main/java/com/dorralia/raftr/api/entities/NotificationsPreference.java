package com.dorralia.raftr.api.entities;

import android.content.Context;

import com.dorralia.raftr.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * One notification setting. Options are lists of [id, label] pairs as parsed JSON (ids arrive as
 * Double). Java, because callers use isBooleanPreference both as a call and as a property.
 */
public class NotificationsPreference implements Serializable {

    private int pk;
    private String name;
    private String description;
    private Integer value;
    private String type;
    private Integer group;
    private Integer order;
    private ImageResponse icon;
    private List<List<Object>> options;
    @SerializedName("bundle_options")
    private List<List<Object>> bundleOptions;
    @SerializedName("muted_until")
    private String mutedUntil;
    @SerializedName("last_update_timestamp")
    private String lastUpdateTimestamp;

    public int getPk() { return pk; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public Integer getValue() { return value; }
    public Integer getGroup() { return group; }
    public Integer getOrder() { return order; }
    public ImageResponse getIcon() { return icon; }
    public List<List<Object>> getOptions() { return options; }
    public List<List<Object>> getBundleOptions() { return bundleOptions; }
    public String getMutedUntil() { return mutedUntil; }
    public String getLastUpdateTimestamp() { return lastUpdateTimestamp; }

    /** A boolean preference is an on/off switch (value 1 or 0) rather than a choice of options. */
    public boolean isBooleanPreference() {
        return "boolean".equalsIgnoreCase(type);
    }

    /** Label of the option whose id is the current value, or an empty string. */
    public String getDigestLabel(Context context) {
        if (options != null && value != null) {
            for (List<Object> option : options) {
                if (option.size() > 1 && option.get(0) instanceof Number
                        && ((Number) option.get(0)).intValue() == value) {
                    return String.valueOf(option.get(1));
                }
            }
        }
        return "";
    }

    /** "Muted forever" for a mute of a year or more past the last update, else its end date. */
    public String getMutedDescription(Context context) {
        Date until = parse(mutedUntil);
        Date updated = parse(lastUpdateTimestamp);
        if (until == null) return "";
        long days = TimeUnit.MILLISECONDS.toDays(until.getTime() - (updated != null ? updated.getTime() : new Date().getTime()));
        if (days >= 365) return context.getString(R.string.muted_forever);
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(until);
        return context.getString(R.string.muted_until_date, date);
    }

    private static Date parse(String value) {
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
