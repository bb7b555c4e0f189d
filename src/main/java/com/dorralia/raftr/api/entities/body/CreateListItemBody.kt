/*
 * Builds the JSON body Gson sends when a content-list entry is created or edited. The primary
 * constructor carries the shared fields with their wire keys, most defaulting to null and isTask
 * to false. Each secondary constructor maps its own argument names onto the primary by name. It
 * then sets exactly one of profileId, prefix or addressLine1, which live in the class body because
 * the primary constructor does not take them.
 */
package com.dorralia.raftr.api.entities.body

import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.google.gson.annotations.SerializedName

/**
 * Request body that creates or edits an entry of a content list. The composers name the
 * arguments differently (items and tasks, people, places, a linked profile), so each has a
 * constructor of its own; all fill the same fields.
 */
class CreateListItemBody(
    @SerializedName("contentlist_id")
    val id: Int?,
    val title: String?,
    val description: String?,
    val url: String? = null,
    @SerializedName("image_id")
    val imageFileId: Int? = null,
    @SerializedName("video_id")
    val videoFileId: Int? = null,
    @SerializedName("name")
    val titleForEmail: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("person_title")
    val personTitle: String? = null,
    val department: String? = null,
    @SerializedName("item_type")
    val itemType: ListItem.ItemType? = null,
    @SerializedName("social_media")
    val socialMedia: SocialMediaHandles? = null,
    @SerializedName("google_place_id")
    val googlePlaceId: String? = null,
    @SerializedName("address_title")
    val addressTitle: String? = null,
    @SerializedName("is_task")
    val isTask: Boolean = false,
    @SerializedName("task_deadline")
    val taskDeadline: String? = null,
    @SerializedName("task_reminder_date")
    val taskReminderDate: String? = null
) {
    /**
     * Set only by the linked-profile constructor; every other path leaves it null.
     */
    @SerializedName("profile_id")
    var profileId: Int? = null
    /**
     * Has no annotation, so it goes out under the key "prefix"; only the hand-typed person
     * constructor sets it.
     */
    var prefix: String? = null
    @SerializedName("address_line_1")
    var addressLine1: String? = null

    /** A person linked to an existing profile. */
    constructor(tripId: Int?, profileId: Int?, description: String?) :
            this(id = tripId, title = null, description = description, itemType = ListItem.ItemType.USER) {
        // For example (7, 42, "note") yields contentlist_id 7, description "note", item type USER,
        // profile_id 42 and a null title.
        this.profileId = profileId
    }

    /** A person typed in by hand. */
    constructor(
        tripId: Int?, title: String?, description: String?, imageId: Int?, videoId: Int?,
        userName: String?, prefix: String?, email: String?, phone: String?, userTitle: String?,
        department: String?, itemType: ListItem.ItemType?, socialMedia: SocialMediaHandles?,
        addressId: String?, addressTitle: String?
    ) : this(
        id = tripId, title = title, description = description, imageFileId = imageId,
        videoFileId = videoId, titleForEmail = userName, email = email, phone = phone,
        personTitle = userTitle, department = department, itemType = itemType,
        socialMedia = socialMedia, googlePlaceId = addressId, addressTitle = addressTitle
    ) {
        // userName is stored in titleForEmail and so sent as "name", and addressId becomes
        // google_place_id; url stays null on this path.
        this.prefix = prefix
    }

    /** A place. */
    constructor(
        postId: Int?, title: String?, description: String?, url: String?, imagePk: Int?,
        videoPk: Int?, addressTitle: String?, email: String?, phone: String?, personTitle: String?,
        department: String?, type: ListItem.ItemType?, socialMedia: SocialMediaHandles?,
        googlePlaceId: String?, addressLine1: String?
    ) : this(
        id = postId, title = title, description = description, url = url, imageFileId = imagePk,
        videoFileId = videoPk, email = email, phone = phone, personTitle = personTitle,
        department = department, itemType = type, socialMedia = socialMedia,
        googlePlaceId = googlePlaceId, addressTitle = addressTitle
    ) {
        // This and the hand-typed person constructor both take 15 arguments and differ only in the
        // types of the fourth and sixth. A positional call passing null in both of those slots is
        // therefore ambiguous and does not compile.
        this.addressLine1 = addressLine1
    }
}
