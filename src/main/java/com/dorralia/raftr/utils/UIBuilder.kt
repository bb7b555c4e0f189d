/*
 * Fills the shared parts of post, event, poll and list cards. Text first has its short links
 * expanded; getMarkedSpanned then rewrites mention markup as "@Name" and marks web addresses, and
 * taps on either are posted as events on an Otto Bus instead of being handled here. Media helpers
 * load through Glide or loadUsingSharp and post image or video events when tapped. The repost
 * builders share small private View extensions that accept null or wrongly typed views. Each
 * builder sets the container's visibility first and returns early when the repost or its content
 * is missing.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Url
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.home.MarkdownLinkClickedEvent
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.ProfileClicked
import com.squareup.otto.Bus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Fills the common parts of post, event, poll and list cards. Texts may hold mentions written as
 * "[[Name]]<<pk>>" and short links that the entity's urls expand.
 */
object UIBuilder {

    /** Mention markup: "[[Name]]<<pk>>". */
    val MENTION_MARKUP = Regex("\\[\\[([^\\]]+)]]<<([\\w-]+)>>")

    // ---- texts ----

    /** [text] with each short link of [urls] replaced by the link it expands to. */
    @JvmStatic
    fun replaceShortUrls(text: String?, urls: List<Url?>?): String {
        // A null text yields "", even when urls are given.
        var result = text ?: ""
        urls?.filterNotNull()?.forEach { url ->
            val short = url.url
            val full = url.expandedUrl
            // Entries without both a short and an expanded url are skipped.
            if (!short.isNullOrEmpty() && !full.isNullOrEmpty()) result = result.replace(short, full)
        }
        return result
    }

    @JvmStatic
    fun getPostBodyAfterUrl(post: Post?): String = replaceShortUrls(post?.text, post?.urls)

    /**
     * Unlike the Post overload, this one and the ones below return the raw text, or "", without
     * expanding any links.
     */
    @JvmStatic
    fun getPostBodyAfterUrl(reply: PostReply?): String = reply?.text ?: ""

    @JvmStatic
    fun getPostBodyAfterUrl(contentList: ContentList?): String = contentList?.text ?: ""

    @JvmStatic
    fun getPollTitleAfterUrl(poll: Poll?): String = poll?.title ?: ""

    @JvmStatic
    fun getPollDescriptionAfterUrl(poll: Poll?): String = poll?.text ?: ""

    @JvmStatic
    fun getBioTextAfterUrl(profile: Profile?): String = profile?.bio ?: ""

    /**
     * [text] with its mentions shown as "@Name" and its mentions and links made clickable; taps
     * are posted on [bus] as ProfileClicked and MarkdownLinkClickedEvent.
     */
    @JvmStatic
    fun getMarkedSpanned(context: Context?, bus: Bus, text: String?): Spanned {
        // The builder holds the rewritten text, and last is the index in source just after the
        // previous mention.
        val builder = SpannableStringBuilder()
        var last = 0
        val source = text ?: ""
        // For example, "hi [[Ann]]<<7>>!" becomes "hi @Ann!", where "@Ann" is clickable and posts
        // ProfileClicked("7", "Ann", "").
        for (match in MENTION_MARKUP.findAll(source)) {
            builder.append(source, last, match.range.first)
            val (name, pk) = match.destructured
            val start = builder.length
            builder.append("@").append(name)
            builder.setSpan(click { bus.post(ProfileClicked(pk, name, "")) }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // range.last is inclusive, so copying resumes one character later.
            last = match.range.last + 1
        }
        // Copies whatever follows the last mention, or the whole text when it has no mentions.
        builder.append(source, last, source.length)
        // Links are searched in the rewritten text, so span offsets refer to what is shown, not to
        // the raw markup.
        val matcher = Patterns.WEB_URL.matcher(builder)
        while (matcher.find()) {
            val link = matcher.group()
            // The scheme is checked when the span is built, and the result is what the tap posts.
            builder.setSpan(click { bus.post(MarkdownLinkClickedEvent(DataUtils.checkForScheme(link))) },
                matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The result is a SpannableStringBuilder, which the colouring overload relies on when it
        // casts.
        return builder
    }

    /** As [getMarkedSpanned], posting the taps on the app's bus. */
    @JvmStatic
    fun getMarkedSpanned(context: Context?, text: String?): Spanned =
        getMarkedSpanned(context, BusProvider.getInstance(), text)

    /** As [getMarkedSpanned], with the mentions and links drawn in the color resource [linkColorRes]. */
    @JvmStatic
    fun getMarkedSpanned(context: Context?, bus: Bus, text: String?, linkColorRes: Int): Spanned {
        // The cast holds because the overload above always returns its builder.
        val builder = getMarkedSpanned(context, bus, text) as SpannableStringBuilder
        // Without a context the spans stay clickable but get no colour.
        if (context != null) {
            val color = ContextCompat.getColor(context, linkColorRes)
            // Each clickable span, mention or link alike, gets a colour span over exactly its
            // range.
            for (span in builder.getSpans(0, builder.length, ClickableSpan::class.java)) {
                builder.setSpan(ForegroundColorSpan(color), builder.getSpanStart(span), builder.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }

    private fun click(action: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = action()
        // Keeps the link colour of the default drawing but removes its underline.
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    /** Shows at most [maxLines] lines of [text] with "Read more" shown when it is cut. */
    @JvmStatic
    fun setUpReadMorePost(textView: TextView, readMore: View?, text: CharSequence?, maxLines: Int) {
        textView.text = text ?: ""
        // Without this movement method, ClickableSpans in the text would not receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.maxLines = maxLines
        textView.ellipsize = TextUtils.TruncateAt.END
        // The layout is null until the view is measured, so the cut is checked after the next
        // layout pass.
        textView.post {
            // The text counts as cut when it has more lines than allowed or its last line is
            // ellipsized; with no layout yet, "Read more" is hidden.
            val cut = textView.layout?.let { it.lineCount > maxLines || (it.lineCount > 0 && it.getEllipsisCount(it.lineCount - 1) > 0) } ?: false
            readMore?.visibility = if (cut) View.VISIBLE else View.GONE
        }
        // A tap lifts the line limit and hides the button itself.
        readMore?.setOnClickListener {
            textView.maxLines = Int.MAX_VALUE
            it.visibility = View.GONE
        }
    }

    /** Cuts [text] to [maxLines] lines ending in an ellipsis; call once [textView] is laid out. */
    @JvmStatic
    fun setUpEllipsis(textView: TextView, text: CharSequence?, maxLines: Int) {
        // Before layout nothing is done, so calling this early leaves the text whole.
        val layout = textView.layout ?: return
        if (layout.lineCount <= maxLines) return
        // This is the character offset at the end of the last allowed line. For maxLines 2 and a
        // second line ending at 80, 79 characters are kept and then "…".
        val end = layout.getLineEnd(maxLines - 1)
        // The offsets come from the view's current layout, so text should be what the view is laid
        // out with. maxOf guards against a line end of 0.
        val cut = (text ?: "").subSequence(0, maxOf(0, end - 1))
        textView.text = SpannableStringBuilder(cut).append("…")
    }

    /** The post's age, such as "5 minutes ago". */
    @JvmStatic
    fun setUpTimestamp(timestamp: String?, textView: TextView?) {
        val date = DataUtils.getTimestampDate(timestamp) ?: return
        // Relative time is at minute resolution, so nothing finer than minutes is shown.
        textView?.text = DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    }

    /**
     * The event's day and time, such as "Tue, 03/05 · 2:00 PM - 4:00 PM" ([full]) or "03/05";
     * [dateFormat] "eu" puts the day first.
     */
    @JvmStatic
    fun setUpFullEventDay(context: Context?, dateFormat: String?, event: Event?, textView: TextView?, full: Boolean) {
        // Without an event or a start date, the text view keeps its old content.
        event ?: return
        val start = event.startDate ?: return
        // Any value other than "eu", including null, gives the month first.
        val day = if (dateFormat == "eu") "dd/MM" else "MM/dd"
        val time = SimpleDateFormat("h:mm a", Locale.getDefault())
        val text = StringBuilder(SimpleDateFormat(if (full) "EEE, $day" else day, Locale.getDefault()).format(start))
        // All-day events show only the date. The end time is added only when an end date exists,
        // as in "Tue, 03/05 · 2:00 PM - 4:00 PM".
        if (full && !event.isAllDay) {
            text.append(" · ").append(time.format(start))
            event.endDate?.let { text.append(" - ").append(time.format(it)) }
        }
        textView?.text = text
    }

    /** Describes the event's repeat rule ("FREQ=WEEKLY;...") from its start, e.g. "Weekly on Tuesday". */
    @JvmStatic
    fun setUpRecurringText(recurrences: String?, textView: TextView?, context: Context?, startDate: Calendar?) {
        // Splits the rule into key and value pairs, skipping parts that are not exactly
        // "key=value". "RRULE:FREQ=WEEKLY;INTERVAL=2" gives FREQ=WEEKLY and INTERVAL=2, and a part
        // without "RRULE:" is kept whole.
        val rule = recurrences?.split(';')?.mapNotNull { part ->
            part.substringAfter("RRULE:").split('=').takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }?.toMap().orEmpty()
        // A missing or non-numeric interval counts as 1.
        val interval = rule["INTERVAL"]?.toIntOrNull() ?: 1
        // With no start date the weekday is empty.
        val weekday = startDate?.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) ?: ""
        // For example, WEEKLY with INTERVAL 2 and a Tuesday start gives "Every 2 weeks on
        // Tuesday".
        val text = when (rule["FREQ"]) {
            "DAILY" -> if (interval == 1) "Daily" else "Every $interval days"
            "WEEKLY" -> (if (interval == 1) "Weekly" else "Every $interval weeks") + " on $weekday"
            "MONTHLY" -> (if (interval == 1) "Monthly" else "Every $interval months") +
                (startDate?.let { " on the " + DataUtils.getDayOccurrenceInMonthString(it) } ?: "")
            "YEARLY" -> if (interval == 1) "Yearly" else "Every $interval years"
            else -> null
        }
        // An unknown or missing FREQ hides the view.
        textView?.visibility = if (text == null) View.GONE else View.VISIBLE
        textView?.text = text ?: ""
    }

    // ---- media ----

    /** Loads the first of [images]; a tap opens them in full screen. */
    @JvmStatic
    fun setUpImage(bus: Bus, context: Context?, imageView: ImageView?, placeholder: View?, images: List<ImageResponse>?, clickable: Boolean) {
        // Only the first image is loaded. With no images the placeholder and view are left
        // unchanged.
        val image = images?.firstOrNull() ?: return
        imageView ?: return
        placeholder?.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        Glide.with(context ?: imageView.context).load(image.url).into(imageView)
        // The tap sends the whole list, starting at index 0, with a fixed "image/png" type.
        if (clickable) imageView.setOnClickListener { bus.post(OnImageClicked(images, 0, "image/png")) }
        // Long-press saving is set up whether or not the image is clickable.
        setSaveImageListener(context, imageView, image.url)
    }

    /**
     * A null image becomes an empty list, so setUpImage returns without touching the view.
     */
    @JvmStatic
    fun setUpEventImage(bus: Bus, context: Context?, imageView: ImageView?, image: ImageResponse?) =
        setUpImage(bus, context, imageView, null, listOfNotNull(image), true)

    @JvmStatic
    fun setUpCompactImage(bus: Bus, context: Context?, imageView: ImageView?, url: String?) {
        imageView ?: return
        // loadUsingSharp clears the view when the url is null or empty, and the tap posts only
        // when a url exists.
        loadUsingSharp(url, imageView, R.dimen.sharp_feed_raft_image, context)
        imageView.setOnClickListener { if (url != null) bus.post(OnImageClicked(url, "image/png")) }
    }

    @JvmStatic
    fun setUpCompactVideo(bus: Bus, context: Context?, imageView: ImageView?, video: VideoResponse?) {
        imageView ?: return
        loadUsingSharp(video?.thumbnail?.url, imageView, R.dimen.sharp_feed_raft_image, context)
        // The tap posts OnVideoClicked with the video exactly as it was passed.
        imageView.setOnClickListener { bus.post(OnVideoClicked(video)) }
    }

    /** A long press on [view] saves the image at [url] to the device's pictures. */
    @JvmStatic
    fun setSaveImageListener(context: Context?, view: View?, url: String?) {
        view?.setOnLongClickListener {
            // Returning false leaves the long press unconsumed when there is nothing to save.
            if (context == null || url.isNullOrEmpty()) return@setOnLongClickListener false
            ImageUtils.saveImageToGallery(context, url)
            true
        }
    }

    /** Gives [videoView] the video's proportions at the screen's width. */
    @JvmStatic
    fun resizeVideoView(context: Context?, height: Int?, width: Int?, videoView: View?) {
        // Requiring a positive width avoids dividing by zero below.
        if (context == null || videoView == null || height == null || width == null || width <= 0) return
        val screenWidth = context.resources.displayMetrics.widthPixels
        videoView.layoutParams = videoView.layoutParams?.apply {
            this.width = screenWidth
            // This is integer arithmetic. A 1280×720 video on a 1080 px wide screen gets 1080 *
            // 720 / 1280 = 607 px.
            this.height = screenWidth * height / width
        }
    }

    /** Shows the profile pictures of up to three members of a group chat. */
    @JvmStatic
    fun setUpPMGImages(context: Context?, members: List<Profile?>?, first: ImageView?, second: ImageView?, third: ImageView?) {
        val views = listOf(first, second, third)
        // Null members are dropped before indexing, so the pictures fill the first slots in order.
        val list = members.orEmpty().filterNotNull()
        views.forEachIndexed { i, view ->
            view ?: return@forEachIndexed
            val member = list.getOrNull(i)
            // Slots without a member are hidden; with two members, the third view is GONE.
            view.visibility = if (member == null) View.GONE else View.VISIBLE
            if (member != null) loadUsingSharp(member.profileImage?.url, view, R.dimen.sharp_square_thumbnail_size, context)
        }
    }

    /** Fills a link preview card from [url]; the card is hidden when there is no preview. */
    @JvmStatic
    fun setUpLinkPreview(context: Context?, url: Url?, root: View?, title: TextView?, description: TextView?, image: ImageView?, site: TextView?) {
        // The card is hidden before returning when there is no url, and shown otherwise.
        root?.visibility = if (url == null) View.GONE else View.VISIBLE
        url ?: return
        title?.text = url.title ?: ""
        description?.text = url.description ?: ""
        // Falls back to the host of the expanded link, then of the short one, and then to "".
        site?.text = url.siteName ?: hostOf(url.expandedUrl ?: url.url)
        if (image != null) {
            // The image view is shown only when the preview has an image url.
            image.visibility = if (url.image.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (!url.image.isNullOrEmpty()) Glide.with(context ?: image.context).load(url.image).into(image)
        }
        // This tap goes to the app-wide bus, not to a passed one, and prefers the expanded url.
        root?.setOnClickListener { BusProvider.getInstance().post(MarkdownLinkClickedEvent(url.expandedUrl ?: url.url)) }
    }

    /**
     * A link that parses with no host gives "".
     */
    private fun hostOf(link: String?): String = link?.let { android.net.Uri.parse(it).host } ?: ""

    // ---- actions ----

    @JvmStatic
    fun getOnCommentsClickedListener(post: Post, bus: Bus): View.OnClickListener =
        View.OnClickListener { bus.post(CommentPostClicked(post, false)) }

    /** Shows how many are interested in the event and marks the user's own interest. */
    @JvmStatic
    fun setUpEventCardInterest(post: Post?, profile: Profile?, container: View?, textView: TextView?) {
        val interest = post?.interest
        // The container is hidden when there is no interest data or the total is 0.
        container?.visibility = if (interest == null || interest.total == 0) View.GONE else View.VISIBLE
        textView?.text = interest?.total?.toString() ?: ""
        // The selected state marks the user's own interest; null counts as not interested.
        textView?.isSelected = interest?.isMyInterest == true
    }

    // ---- reposts ----

    private fun View?.text(value: CharSequence?) {
        (this as? TextView)?.text = value ?: ""
    }

    /**
     * Does nothing on a null view.
     */
    private fun View?.show(visible: Boolean) {
        this?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Non-ImageViews are ignored, and every image here loads at the square thumbnail size.
     */
    private fun View?.image(context: Context, url: String?) {
        (this as? ImageView)?.let { loadUsingSharp(url, it, R.dimen.sharp_square_thumbnail_size, context) }
    }

    /**
     * Opening a post sends its pk as a string together with the post.
     */
    private fun View?.openPost(bus: Bus, post: Post) {
        this?.setOnClickListener { bus.post(com.dorralia.raftr.events.explore.OpenPostDetailEvent("" + post.pk, post)) }
    }

    @JvmStatic
    fun setUpEventRepostView(
        context: Context, bus: Bus, profile: Profile?, repost: Post?, container: View?,
        firstProfileImage: View?, secondProfileImage: View?, raftName: View?, day: View?, title: View?,
        location: View?, imageContainer: View?, image: View?, videoPlaceholder: View?
    ) {
        // The container is shown only for a repost that carries an event; otherwise the method
        // returns before filling anything.
        container.show(repost?.event != null)
        val post = repost ?: return
        val event = post.event ?: return
        // The first picture is the repost's author and the second is the viewing profile.
        firstProfileImage.image(context, post.author?.profileImage?.url)
        secondProfileImage.image(context, profile?.profileImage?.url)
        raftName.text(post.raft?.name)
        // The date uses the viewer's date format in its short, date-only form, and a view that is
        // not a TextView is left alone.
        setUpFullEventDay(context, profile?.dateFormat, event, day as? TextView, false)
        title.text(event.title)
        location.text(EntityUtils.getEventLocation(post)?.name)
        // The first image is preferred over the video thumbnail, and the image area is hidden when
        // neither exists.
        val media = post.images?.firstOrNull()?.url ?: post.video?.thumbnail?.url
        imageContainer.show(media != null)
        image.image(context, media)
        // The video mark depends only on whether a video exists, not on which media was loaded.
        videoPlaceholder.show(post.video != null)
        container.openPost(bus, post)
    }

    @JvmStatic
    fun setUpListRepostView(
        context: Context, bus: Bus, repost: Post?, container: View?, authorName: View?,
        profileImage: View?, timestamp: View?, title: View?, itemCount: View?, iconEmoji: View?,
        icon: View?, background: View?, gradient: View?
    ) {
        val list = repost?.contentList
        // The container is visible only when the repost carries a content list.
        container.show(list != null)
        if (repost == null || list == null) return
        authorName.text(repost.author?.name)
        profileImage.image(context, repost.author?.profileImage?.url)
        setUpTimestamp(repost.timestamp, timestamp as? TextView)
        title.text(list.title)
        itemCount.text(list.itemCount.toString())
        iconEmoji.text(list.iconEmoji)
        // Exactly one of the emoji text and the default icon is visible.
        iconEmoji.show(!list.iconEmoji.isNullOrEmpty())
        icon.show(list.iconEmoji.isNullOrEmpty())
        // The cover loads with separate width and height dimensions. The background and gradient
        // are hidden together when there is no cover.
        val cover = list.image?.url ?: list.video?.thumbnail?.url
        background.show(cover != null)
        gradient.show(cover != null)
        (background as? ImageView)?.let { loadUsingSharp(cover, it, R.dimen.explore_item_width, R.dimen.explore_item_height, context) }
        container.openPost(bus, repost)
    }

    @JvmStatic
    fun setUpPostRepostView(
        context: Context, bus: Bus, repost: Post?, container: View?, authorName: View?, raftName: View?,
        timestamp: View?, body: View?, pollText: View?, pollLinkButton: View?, answerPollLabel: View?,
        pollVotes: View?, pollDot: View?, pollTimeRemaining: View?, imageContainer: View?,
        imageThumbnail: View?, extraCount: View?, videoPlaceholder: View?
    ) {
        // The container follows whether there is a repost, and nothing else is filled without one.
        container.show(repost != null)
        val post = repost ?: return
        authorName.text(post.author?.name)
        raftName.text(post.raft?.name)
        setUpTimestamp(post.timestamp, timestamp as? TextView)
        // The body gets its short links expanded first, and then mention and link spans.
        body.text(getMarkedSpanned(context, bus, getPostBodyAfterUrl(post)))
        val poll = post.poll
        // All six poll views are shown or hidden together.
        listOf(pollText, pollLinkButton, answerPollLabel, pollVotes, pollDot, pollTimeRemaining).forEach { it.show(poll != null) }
        if (poll != null) {
            pollText.text(poll.title)
            // The plural form follows the vote count, which also fills the number.
            pollVotes.text(context.resources.getQuantityString(R.plurals.votes_count, poll.voteCount, poll.voteCount))
            // The poll's end is shown relative to the current time.
            pollTimeRemaining.text(DateUtils.getRelativeTimeSpanString(poll.endDate.time, Date().time, DateUtils.MINUTE_IN_MILLIS))
        }
        val images = post.images.orEmpty()
        val thumbnail = images.firstOrNull()?.url ?: post.video?.thumbnail?.url
        imageContainer.show(thumbnail != null)
        imageThumbnail.image(context, thumbnail)
        // With three images this shows "+2". The text is set even when hidden, such as "+0" for a
        // single image.
        extraCount.show(images.size > 1)
        extraCount.text("+${images.size - 1}")
        videoPlaceholder.show(post.video != null)
        container.openPost(bus, post)
    }
}
