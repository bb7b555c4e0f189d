/*
 * Holds an event's fields for Gson to turn into JSON. @SerializedName maps the camelCase
 * properties to snake_case keys. Only title and text go through the constructor. Every other
 * property is a mutable field that callers set after construction, apart from the fixed timezone.
 */
package com.dorralia.raftr.composer.entities

import com.google.gson.annotations.SerializedName
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.entities.EventLocation

/**
 * title and text are nullable and read-only, so they are fixed once the body is built.
 */
class EventBody(
    val title: String?,
    val text: String?
) {
    var location: GsonForceNull<EventLocation>? = null
    @SerializedName("start_date") var startDate: String? = null
    @SerializedName("end_date") var endDate: String? = null
    /**
     * Unlike the nullable check-in flags below, isAllDay always holds a concrete value and starts
     * as false.
     */
    @SerializedName("is_all_day") var isAllDay: Boolean = false

    @SerializedName("hosted_by") var hostedBy: String? = null

    /**
     * These flags are nullable Booleans that start as null, so a value is present only where a
     * caller assigns one.
     */
    @SerializedName("manual_checkin_allowed") var manualCheckInAllowed: Boolean? = null
    @SerializedName("location_checkin_allowed") var locationCheckInAllowed: Boolean? = null
    @SerializedName("qrscan_checkin_allowed") var qrScanCheckInAllowed: Boolean? = null
    @SerializedName("automatic_checkout_allowed") var automaticCheckoutAllowed: Boolean? = null
    @SerializedName("manual_checkout_allowed") var manualCheckoutAllowed: Boolean? = null
    @SerializedName("qrscan_checkout_allowed") var qrScanCheckoutAllowed: Boolean? = null

    @SerializedName("checkout_allowed") var checkoutAllowed: Boolean? = null

    @SerializedName("checkin_allowed") var checkInAllowed: Boolean? = null
    @SerializedName("admin_checkin_allowed") var adminCheckInAllowed: Boolean? = null
    @SerializedName("admin_checkout_allowed") var adminCheckoutAllowed: Boolean? = null
    @SerializedName("checkin_open_time") var checkInOpenTime: String? = null
    @SerializedName("checkin_close_time") var checkInCloseTime: String? = null
    @SerializedName("checkout_open_time") var checkoutOpenTime: String? = null
    @SerializedName("checkout_close_time") var checkoutCloseTime: String? = null

    /**
     * Recurrences and the two URLs are wrapped in GsonForceNull instead of being plain nullable
     * strings.
     */
    var recurrences: GsonForceNull<String>? = null
    /**
     * timezone is a val with an initializer, so every body carries "UTC" and callers cannot change
     * it.
     */
    val timezone: String = "UTC"

    @SerializedName("video_conference_url") var videoConferenceUrl: GsonForceNull<String>? = null
    @SerializedName("ticketing_url") var ticketingUrl: GsonForceNull<String>? = null

    @SerializedName("promote_to_parent") var promoteToParent: Boolean? = null
}
