/*
 * Holds the event half of a post and works out, from the current clock, whether check-in and
 * check-out are open. When the server sends no window times, private helpers derive the bounds
 * from the event's start and end dates. isPreCheckInWindow, isCheckInWindowOpen,
 * isCheckInWindowClosed, isCheckOutWindowOpen and isCheckOutWindowClosed all build on those
 * helpers. The per-method flags (admin, QR scan, location, manual, automatic) and the assistants
 * list are only read here. Nothing in this code changes the fields once they are set.
 */
package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The event part of an event post, with its check-in and check-out rules. Java, because callers
 * use getter calls and rely on platform nullability.
 */
public class Event implements Serializable {

    /** How a member was checked in or out. */
    public enum CheckInMethod { Admin, Automatic, Location, Manual, QR_Scan }

    /** Whether a scan or list acts for check-in or check-out. */
    public enum CheckInMode { CheckIn, CheckOut }

    private Integer pk;
    private String title;
    private String text;
    @SerializedName("start_date")
    private Date startDate;
    @SerializedName("end_date")
    private Date endDate;
    @SerializedName("is_all_day")
    private boolean allDay;
    private String recurrences;
    private Boolean recurring;
    @SerializedName("recurrence_parent_pk")
    private Integer recurrenceParentPk;
    @SerializedName("recurrence_parent_post_pk")
    private Integer recurrenceParentPostPk;
    private Location location;
    @SerializedName("hosted_by")
    private String hostedBy;
    @SerializedName("video_conference_url")
    private String videoConferenceUrl;
    @SerializedName("ticketing_url")
    private String ticketingUrl;
    @SerializedName("checkin_allowed")
    private boolean checkinAllowed;
    @SerializedName("checkout_allowed")
    private boolean checkoutAllowed;
    @SerializedName("admin_checkin_allowed")
    private boolean adminCheckinAllowed;
    @SerializedName("qrscan_checkin_allowed")
    private boolean qrScanCheckinAllowed;
    @SerializedName("location_checkin_allowed")
    private boolean locationCheckinAllowed;
    @SerializedName("manual_checkin_allowed")
    private boolean manualCheckinAllowed;
    @SerializedName("admin_checkout_allowed")
    private boolean adminCheckoutAllowed;
    @SerializedName("manual_checkout_allowed")
    private boolean manualCheckoutAllowed;
    @SerializedName("qrscan_checkout_allowed")
    private boolean qrScanCheckoutAllowed;
    @SerializedName("automatic_checkout_allowed")
    private boolean automaticCheckoutAllowed;
    @SerializedName("checkin_open_time")
    private Date checkInOpenDate;
    @SerializedName("checkin_close_time")
    private Date checkInCloseDate;
    @SerializedName("checkout_open_time")
    private Date checkOutOpenDate;
    @SerializedName("checkout_close_time")
    private Date checkOutCloseDate;
    /**
     * Boxed, so an absent value stays null instead of defaulting to false like the primitive flags
     * around it.
     */
    @SerializedName("registration_allowed")
    private Boolean registrationAllowed;
    @SerializedName("is_registered")
    private boolean registered;
    @SerializedName("feedback_allowed")
    private boolean feedbackAllowed;
    @SerializedName("feedback_submitted")
    private boolean feedbackSubmitted;
    @SerializedName("feedback_type")
    private Integer feedbackType;
    /** Pks of the members who help run the event's check-in. */
    private List<Integer> assistants;

    public Integer getPk() { return pk; }
    public String getTitle() { return title; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public boolean isAllDay() { return allDay; }
    public String getRecurrences() { return recurrences; }
    public Boolean getRecurring() { return recurring; }
    public Integer getRecurrenceParentPk() { return recurrenceParentPk; }
    public Integer getRecurrenceParentPostPk() { return recurrenceParentPostPk; }
    public Location getLocation() { return location; }
    public String getHostedBy() { return hostedBy; }
    public String getVideoConferenceUrl() { return videoConferenceUrl; }
    public String getTicketingUrl() { return ticketingUrl; }
    public boolean isCheckinAllowed() { return checkinAllowed; }
    public boolean isCheckoutAllowed() { return checkoutAllowed; }
    public boolean isAdminCheckinAllowed() { return adminCheckinAllowed; }
    public boolean isQrScanCheckinAllowed() { return qrScanCheckinAllowed; }
    public boolean isLocationCheckinAllowed() { return locationCheckinAllowed; }
    public boolean isManualCheckinAllowed() { return manualCheckinAllowed; }
    public boolean isAdminCheckoutAllowed() { return adminCheckoutAllowed; }
    public boolean isManualCheckoutAllowed() { return manualCheckoutAllowed; }
    public boolean isQrScanCheckoutAllowed() { return qrScanCheckoutAllowed; }
    public boolean isAutomaticCheckoutAllowed() { return automaticCheckoutAllowed; }
    /**
     * These getters return only what the server sent, possibly null; the window checks below use
     * the start/end fallbacks instead.
     */
    public Date getCheckInOpenDate() { return checkInOpenDate; }
    public Date getCheckInCloseDate() { return checkInCloseDate; }
    /** The check-in window under the names the edit comparison reads. */
    public Date getCheckinOpenTime() { return checkInOpenDate; }
    public Date getCheckinCloseTime() { return checkInCloseDate; }
    public String getText() { return text; }
    public Date getCheckOutOpenDate() { return checkOutOpenDate; }
    public Date getCheckOutCloseDate() { return checkOutCloseDate; }
    public Boolean getRegistrationAllowed() { return registrationAllowed; }
    public boolean isRegistered() { return registered; }
    public boolean isFeedbackAllowed() { return feedbackAllowed; }
    public boolean isFeedbackSubmitted() { return feedbackSubmitted; }
    public Integer getFeedbackType() { return feedbackType; }

    /**
     * Returns false when either the list or the pk is null. contains compares by Integer.equals,
     * so a pk of 42 matches a stored 42 even when the two are different boxed objects.
     */
    public boolean isEventAssistant(Integer profilePk) {
        return assistants != null && profilePk != null && assistants.contains(profilePk);
    }

    /**
     * An event with no end date never counts as ended.
     */
    public boolean hasEnded() {
        return endDate != null && endDate.before(new Date());
    }

    // Without explicit window times, check-in runs from the start to the end of the event, and
    // check-out from the close of check-in to the end.
    private Date checkInOpen() { return checkInOpenDate != null ? checkInOpenDate : startDate; }
    private Date checkInClose() { return checkInCloseDate != null ? checkInCloseDate : endDate; }
    /**
     * Check-out opens at the close of check-in, which may itself have fallen back to the end date.
     * For example, with start 10:00, end 12:00, check-in close 11:00 and no other times, check-in
     * runs 10:00–11:00 and check-out 11:00–12:00.
     */
    private Date checkOutOpen() { return checkOutOpenDate != null ? checkOutOpenDate : checkInClose(); }
    private Date checkOutClose() { return checkOutCloseDate != null ? checkOutCloseDate : endDate; }

    /**
     * With neither an open time nor a start date, there is never a pre-check-in phase.
     */
    public boolean isPreCheckInWindow() {
        Date open = checkInOpen();
        return open != null && new Date().before(open);
    }

    /**
     * Both bounds are inclusive: at exactly the open time before() is false, and at exactly the
     * close time after() is false, so the window counts as open at both instants. Each check reads
     * the clock on its own.
     */
    public boolean isCheckInWindowOpen() {
        return !isPreCheckInWindow() && !isCheckInWindowClosed();
    }

    /**
     * A missing close time and end date mean check-in never closes.
     */
    public boolean isCheckInWindowClosed() {
        Date close = checkInClose();
        return close != null && new Date().after(close);
    }

    public boolean isCheckOutWindowOpen() {
        Date open = checkOutOpen();
        // A missing open bound makes check-out open right away. !before(open) makes the opening
        // instant itself count as open.
        return (open == null || !new Date().before(open)) && !isCheckOutWindowClosed();
    }

    /**
     * A missing close time and end date leave check-out open indefinitely.
     */
    public boolean isCheckOutWindowClosed() {
        Date close = checkOutClose();
        return close != null && new Date().after(close);
    }
}
