package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Private setters only limit Kotlin callers; Gson writes these fields directly when it parses a
 * payload.
 */
class Notification : Serializable {
    var message: String = ""
    @SerializedName("thread_id")
    var threadId: String = ""
    @SerializedName("collapse_id")
    var collapseId: String = ""
    var created: String? = null
        private set
    var clicked: Boolean = false
    var viewed: Boolean = false
        private set
    @SerializedName("content_type")
    var contentType: String = ""
    var pk: Int = 0

    var group: Int? = null
        private set
    var url: String? = null
    var image: ImageResponse? = null
        private set
    @SerializedName("small_image")
    var smallImage: ImageResponse? = null
        private set
    @SerializedName("click_url")
    var clickUrl: String? = null
        private set
    @SerializedName("preference_category_id")
    var categoryId: String? = null
        private set
    @SerializedName("notification_type_name")
    var notificationTypeName: String? = null
        private set
    var notification: Int = 0

    /**
     * Extracts title or name and message from an HTML-formatted string.
     *
     *
     * The title or name is expected to be enclosed in `<strong>` tags, and the message
     * follows after. If the first pattern doesn't match, a secondary attempt is made.
     * If the notification is wholly or partly unparseable these value maybe be null
     *
     * @return ExtractedHtmlStrings The extracted title and message
     */
    fun extractStringsFromHtml(): ExtractedHtmlStrings {
        // Regex pattern for: <strong>Content</strong> . Rest_of_text
        // Groups:
        //   1. Title (content inside <strong>)
        //   2. Message (text after the dot, if present)
        // DOT_MATCHES_ALL is used for .*? to correctly match across newlines in the HTML string.
        val pattern = Regex("""<strong>\s*(.*?)\s*</strong>(?:\s*\.\s*)?(.*)""", RegexOption.DOT_MATCHES_ALL)
        // find rather than a full match, so any text before the first strong tag is ignored and
        // only the first tag pair is used.
        val matcher: MatchResult? = pattern.find(message)

        if (matcher != null && matcher.groupValues.size > 2) { // Ensure we have the title and potential message group
            // Example: "<strong> Ann </strong> . liked your post" gives title "Ann" and message
            // "liked your post"; the optional group consumes one dot with its surrounding spaces.
            val title: String = matcher.groupValues[1].trim() // Group 1: Title
            var messagePart: String = matcher.groupValues[2].trim() // Group 2: Message part after the dot or subsequent text

            // If message part is empty after trim, it might truly be empty or just whitespace.
            // If it was a newline, trim handles it.

            return ExtractedHtmlStrings(
                title.takeIf { it.isNotEmpty() },
                messagePart.takeIf { it.isNotEmpty() })
        }

        // Fallback pattern without DOT_MATCHES_ALL
        val pattern2 = Regex("""<strong>\s*(.*?)\s*</strong>""")
        val matcher2: MatchResult? = pattern2.find(message)

        if (matcher2 != null && matcher2.groupValues.size > 1) {
            val title2 : String = matcher2.groupValues[1].trim()
            var messageAfterTitleContent: String = ""
            // Take everything after the </strong> tag, dropping a leading dot.
            val endOfTitleTagIndex: Int = matcher2.range.last + 1
            // When the tag ends the string there is nothing after it, so the message stays empty
            // and is returned as null.
            if (message.length > endOfTitleTagIndex) {
                messageAfterTitleContent = message.substring(endOfTitleTagIndex)
                    .trim()
                if (messageAfterTitleContent.startsWith(".")) {
                    messageAfterTitleContent = messageAfterTitleContent.substring(1).trimStart()
                }
            }
            return ExtractedHtmlStrings(
                title2.takeIf { it.isNotEmpty() },
                messageAfterTitleContent.takeIf { it.isNotEmpty() })
        }

        // With no strong tag the whole trimmed text is the message; blank input yields both parts
        // null.
        return ExtractedHtmlStrings(null, message.trim().takeIf { it.isNotEmpty() })
    }
}
