/*
 * Binds a list of event posts as one section of a sectioned RecyclerView, with a date header above
 * the cards. Each item bind fills a CalendarEventViewHolder from the matching Post: theme colours,
 * action bar, comment entry, attachments, repost, header, topics, images or video, check-in, and
 * the location, conference and ticketing links. User actions go two ways: through the
 * callbackPostClicked lambda, and as Otto bus events from BusProvider. Holders bound to a video
 * post are kept in handlers, so pauseVideos and resumeVideos reach only the cards that play video.
 * The injected RaftrData supplies the user's own profile on every bind, so injection in init must
 * finish before any bind.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.adapters.viewholders.CalendarEventViewHolder
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.IEventsSection
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.databinding.CalendarEventBinding
import com.dorralia.raftr.databinding.EventActionBarBinding
import com.dorralia.raftr.databinding.RepostItemCompactBinding
import com.dorralia.raftr.databinding.ViewPinnedNoteBinding
import com.dorralia.raftr.databinding.ViewPostTopicsBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.eventscomponent.EventLocationClickEvent
import com.dorralia.raftr.events.eventsfeed.EventRemovedEvent
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.injection.RaftrComponent
import com.dorralia.raftr.isolatedview.setRepliesCount
import com.dorralia.raftr.isolatedview.setupComments
import com.dorralia.raftr.isolatedview.setupEventViewCount
import com.dorralia.raftr.isolatedview.setupPostHeader
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.isolatedview.setupRePost
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.UserPreferences
import com.dorralia.raftr.utils.setMultiplePagePager
import com.dorralia.raftr.utils.setUpEventInterest
import com.dorralia.raftr.widgets.ExoVideoHandler
import com.dorralia.raftr.widgets.ViewHolderExtension
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

/**
 * Section backed by the mutable list of posts. raft, when set, is the raft whose feed this is.
 * title is the header text used when the first post has no event. The item layout is
 * calendar_event and the header layout is event_header.
 */
class EventsSection(
        private var context: Context,
        private var raft: Raft?,
        private var title: String,
        private var list: MutableList<Post>,
        private var callbackPostClicked: (Post) -> Unit
) : Section(
        SectionParameters.builder()
                .itemResourceId(R.layout.calendar_event)
                .headerResourceId(R.layout.event_header)
                .build()
), IEventsSection, MutablePostsAdapter {

    /**
     * Filled through the component's inject call in init. Its ownProfile is read again on each
     * bind, so profile changes show on the next rebind.
     */
    @JvmField
    @Inject
    var raftrData: RaftrData? = null

    /**
     * When true, only the card at position 0 shows the action bar's animation view; see
     * setNudgeView.
     */
    var showInterestNudge = false

    /**
     * Set only when position 0 is bound, to the views of whichever holder bound it last. Null
     * until that happens. The same holds for the two fields below.
     */
    var firstEventOptionsView: View? = null

    var firstEventInterestView: View? = null

    var firstEventButtonsView: View? = null

    private var bus: Bus

    /**
     * Holders currently bound to a video post. A holder is removed at the start of every item bind
     * and added back only in the video branch, so it appears at most once and drops out when it is
     * reused for a non-video post.
     */
    private val handlers = ArrayList<ViewHolderExtension>()

    /**
     * getRaftrComponent()!! throws if the application component is null. The bus is fetched here
     * and reused for location clicks and removal events.
     */
    init {
        val raftrComponent: RaftrComponent = RaftrApplication.getRaftrComponent()!!
        raftrComponent.inject(this)
        bus = BusProvider.getInstance()
    }

    /**
     * Appends at the end of the backing list. The adapter is not notified here.
     */
    override fun addPosts(posts: List<Post>) {
        list.addAll(posts)
    }

    /**
     * Makes the caller's list the backing list: the current posts are appended to it, and it
     * replaces list. For example, if list holds [C, D] and posts holds [A, B], the result is [A,
     * B, C, D], stored in the caller's object.
     */
    override fun addPostsFirst(posts: MutableList<Post>) {
        posts.addAll(list)
        list = posts
    }

    override fun getPosts(): List<Post>? {
        return list
    }

    /**
     * Counts only the posts; the header row is handled separately by Section.
     */
    override fun getContentItemsTotal(): Int {
        return list.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        val binding = CalendarEventBinding.bind(view)
        return CalendarEventViewHolder(context, binding)
    }

    /**
     * When the section has a raft, a post with no raft, or with a raft of the same pk, is given
     * the section's Raft object. Posts from other rafts keep their own raft. This matters because
     * share, the header and pinned notes read post.raft.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = list[position]
        val ownProfile = raftrData?.ownProfile
        if (raft != null) {
            if (post.raft != null) {
                if (post.raft?.pk == raft!!.pk) {
                    post.raft = raft
                }
            } else {
                post.raft = raft
            }
        }
        val eventHolder = holder as CalendarEventViewHolder
        // Holders are recycled, so the video flag and the handlers entry from a previous post are
        // cleared before this post decides whether it has video.
        eventHolder.setHasVideo(false)
        handlers.remove(eventHolder)
        setTheme(eventHolder)
        val binding = eventHolder.binding
        ThemeUtils.setViewBackgroundColor(binding.pinnedView.pinnedLine, ColorHelper.primaryColor)
        ThemeUtils.setTextBackgroundColor(
                binding.checkIn.checkInButton,
                ContextCompat.getDrawable(
                        context,
                        R.drawable.rounded_turquoise_join_background
                ),
                ColorHelper.primaryColor
        )
        ThemeUtils.setViewBackgroundColor(
                binding.pinnedView.pinnedLine,
                ColorHelper.primaryColor
        )
        ThemeUtils.setTextColor(binding.location, ColorHelper.primaryColor)
        // The location, conference and ticketing labels each get the primary text colour and their
        // own start icon, tinted with the same colour. One variable is reused for the three
        // drawables.
        var linkIcon = ContextCompat.getDrawable(
                context,
                R.drawable.ic_locationpin_solid
        )
        ThemeUtils.tintResource(linkIcon, ColorHelper.primaryColor)
        binding.location.setCompoundDrawablesWithIntrinsicBounds(linkIcon, null, null, null)
        ThemeUtils.setTextColor(binding.conferenceLink, ColorHelper.primaryColor)
        linkIcon = ContextCompat.getDrawable(
                context,
                R.drawable.ic_videoconference_solid
        )
        ThemeUtils.tintResource(linkIcon, ColorHelper.primaryColor)
        binding.conferenceLink.setCompoundDrawablesWithIntrinsicBounds(linkIcon, null, null, null)
        ThemeUtils.setTextColor(binding.ticketingLink, ColorHelper.primaryColor)
        linkIcon = ContextCompat.getDrawable(
                context,
                R.drawable.ic_ticket_solid
        )
        ThemeUtils.tintResource(linkIcon, ColorHelper.primaryColor)
        binding.ticketingLink.setCompoundDrawablesWithIntrinsicBounds(linkIcon, null, null, null)
        val actionBar = binding.actionBar
        bindActionBar(post, actionBar)
        // The comment entry is wired only when the own profile is known.
        ownProfile?.let { setupCommentWidget(binding.addCommentWidget, it, post) }
        val postAttachments = binding.attachmentsView.postAttachments
        bindPostAttachments(post, postAttachments)
        val rePostBinding = binding.repostView
        bindRePost(post, rePostBinding)
        val header = binding.header
        // Passes whether this section has a raft and whether the user is leader or co-leader of
        // that raft. A null raft gives false for both.
        header.setupPostHeader(
                post,
                context,
                false,
            this.raft != null,
            this,
            this.raft?.userIsLeaderOrCoLeader() == true
        )
        val topicsViewBinding = binding.topicsView
        bindTopics(post, topicsViewBinding)
        UIBuilder.setUpFullEventDay(
                context, ownProfile?.dateFormat, post.event, binding.postEventDay, true
        )
        bindPostTitle(post.event.title, binding.title)
        bindPinnedNotes(post, binding.pinnedView)
        binding.root.setOnClickListener { showPost(post) }
        // Images take priority over video. A single image goes to postImage plus a blurred
        // backdrop. Two or more images use a ViewPager2 with an indicator. For example, 5 images
        // go to the pager, and because 5 > 3 the multi-page pager setup is also applied.
        if (post.images != null && !post.images.isEmpty()) {
            binding.postImageFrame.visibility = View.VISIBLE
            binding.postVideoContainer.visibility = View.GONE
            if (post.images.size == 1) {
                binding.imagesPagesContainer.visibility = View.GONE
                binding.imagesIndicatorView.visibility = View.GONE
                binding.postImage.visibility = View.VISIBLE
                UIBuilder.setUpEventImage(
                        BusProvider.getInstance(),
                        context,
                        binding.postImage,
                        post.images.first()
                )
                loadBlurredImage(binding.blurredBackground, post.images.first())
            } else {
                binding.imagesPagesContainer.visibility = View.VISIBLE
                binding.imagesIndicatorView.visibility = View.VISIBLE
                binding.postImage.visibility = View.GONE
                val postImagesPager = binding.imagesPager
                postImagesPager.adapter = PostImagesAdapter(post.images)
                val postImagesIndicator = binding.imagesIndicatorView
                postImagesIndicator.attachToViewPager2(postImagesPager)
                if (post.images.size > 3) {
                    setMultiplePagePager(context, postImagesPager)
                }
            }
        } else if (post.video != null) {
            binding.postImageFrame.visibility = View.GONE
            binding.postVideoContainer.visibility = View.VISIBLE
            if (post.video.thumbnail != null && !TextUtils.isEmpty(post.video.thumbnail.url)) {
                Glide.with(context)
                        .load(post.video.thumbnail.url)
                        .centerCrop()
                        .into(binding.postVideoPlaceholder)
            } else {
                Glide.with(context)
                        .load(R.drawable.ic_video_placeholder)
                        .centerInside()
                        .into(binding.postVideoPlaceholder)
            }
            eventHolder.listener = ExoVideoHandler.OnPreparedListener {
                binding.postVideoPlaceholder.visibility = View.GONE
            }
            // The first entry in post.urls whose expandedUrl contains ".m3u8" is used as an HLS
            // source. Entries with a null expandedUrl are skipped. If none match, video.url is
            // used, as HLS when it contains ".m3u8" and as a plain URL otherwise.
            var postVideoWasPrimed = false
            for (u in post.urls) {
                if (u.expandedUrl == null) continue
                if (u.expandedUrl.contains(".m3u8")) {
                    eventHolder.setHlsUrl(u.expandedUrl)
                    postVideoWasPrimed = true
                    break
                }
            }
            if (!postVideoWasPrimed) {
                if (post.video.url.contains(".m3u8")) {
                    eventHolder.setHlsUrl(post.video.url)
                } else {
                    eventHolder.setUrl(post.video.url)
                }
            }
            handlers.add(eventHolder)
            // The sound icon's visibility decides the action: visible means mute, otherwise
            // unmute.
            binding.postVideoMuteContainer.setOnClickListener {
                if (binding.postVideoSoundIcon.visibility == View.VISIBLE) {
                    eventHolder.mute()
                } else {
                    eventHolder.unmute()
                }
            }
            binding.postVideoFrame.setOnClickListener {
                BusProvider.getInstance().post(OnVideoClicked(post.video))
            }
            // The download button is shown only when both video.url and video.downloadUrl are
            // non-empty.
            if (TextUtils.isEmpty(post.video.url)) {
                binding.downloadVideoButton.visibility = View.GONE
            } else {
                binding.downloadVideoButton.visibility = View.VISIBLE
                if (TextUtils.isEmpty(post.video.downloadUrl)) {
                    binding.downloadVideoButton.visibility = View.GONE
                } else {
                    binding.downloadVideoButton.visibility = View.VISIBLE
                    ImageUtils.setVideoDownloadListener(context, binding.downloadVideoButton, post)
                }
            }
        } else {
            binding.postImageFrame.visibility = View.GONE
            binding.postVideoContainer.visibility = View.GONE
        }
        // The section's own callback is passed through, so check-in taps reach the same listener
        // as card taps.
        setEventCheckInView(
                ownProfile,
                post,
                post.event,
                eventHolder
        ) { callbackPostClicked.invoke(it) }
        // The location row is shown only when the event has a location and EntityUtils resolves
        // one with a non-empty name. Tapping it posts EventLocationClickEvent on the bus.
        if (post.event.location != null) {
            var eventLocation = EntityUtils.getEventLocation(post)
            val eventLocationName =
                if (eventLocation != null && !TextUtils.isEmpty(eventLocation.name)) {
                    eventLocation.name
                } else {
                    null
                }
            if (!TextUtils.isEmpty(eventLocationName)) {
                binding.location.text = eventLocationName
                binding.location.visibility = View.VISIBLE
                binding.location.setOnClickListener { bus.post(EventLocationClickEvent(post)) }
            } else {
                binding.location.visibility = View.GONE
            }
        } else {
            binding.location.visibility = View.GONE
        }
        // Null and empty URLs both hide the link. The ticketing link below follows the same rule.
        if (post.event.videoConferenceUrl == null || post.event.videoConferenceUrl.isEmpty()) {
            binding.conferenceLink.visibility = View.GONE
        } else {
            binding.conferenceLink.visibility = View.VISIBLE
            binding.conferenceLink.setOnClickListener {
                context.startActivity(IntentUtils.getUrlIntent(post.event.videoConferenceUrl))
            }
        }
        if (post.event.ticketingUrl == null || post.event.ticketingUrl.isEmpty()) {
            binding.ticketingLink.visibility = View.GONE
        } else {
            binding.ticketingLink.visibility = View.VISIBLE
            binding.ticketingLink.setOnClickListener {
                context.startActivity(IntentUtils.getUrlIntent(post.event.ticketingUrl))
            }
        }
        setNudgeView(position, eventHolder)
        // Records the first card's options button, interest image and tour buttons, so other code
        // can point at them.
        if (position == 0) {
            this.firstEventOptionsView = eventHolder.binding.header.optionsButton
            this.firstEventInterestView = eventHolder.binding.actionBar.eventInterestImage
            this.firstEventButtonsView = eventHolder.binding.actionBar.tourButtonsView
        }
    }

    /**
     * Card tap: the callback runs first, then PostClicked is posted with false. The check-in tap
     * posts it with true.
     */
    private fun showPost(post: Post) {
        callbackPostClicked.invoke(post)
        BusProvider.getInstance().post(PostClicked(post, false))
    }

    /**
     * Share is shown only for posts in a raft. On tap it posts OnShareClick when the user's
     * myRafts contains the post's raft, and NotRaftMemberEvent otherwise. A null profile counts as
     * a non-member for this check.
     */
    private fun bindActionBar(post: Post, actionBar: EventActionBarBinding) {
        val ownProfile = raftrData?.ownProfile
        if (post.raft != null) {
            actionBar.postShareContainer.visibility = View.VISIBLE
            actionBar.postShareContainer.setOnClickListener {
                BusProvider.getInstance().post(
                        if (EntityUtils.containsRaft(
                                        ownProfile?.
                                        myRafts,
                                        post.raft
                                )
                        ) OnShareClick(post, false) else NotRaftMemberEvent(
                                post.raft
                        )
                )
            }
        } else {
            actionBar.postShareContainer.visibility = View.GONE
        }
        if (ownProfile != null) {
            setUpEventInterest(ownProfile, post, actionBar)
            setupComments(actionBar, post, ownProfile)
        }
        setRepliesCount(actionBar, post)
        setupEventViewCount(actionBar, post)
        // Has to run after setUpEventInterest and setupComments, because it reads the visibilities
        // they set. The separator is shown when either the interested text or the comment counter
        // is visible.
        actionBar.separator.visibility =
            if (actionBar.eventInterestedText.visibility == View.VISIBLE
                || actionBar.postCommentCounter.visibility == View.VISIBLE
            ) View.VISIBLE else View.GONE
        actionBar.postCommentIcon.setOnClickListener { showPostAddComment(post) }
        actionBar.postCommentCounter.setOnClickListener { showPostAddComment(post) }
    }

    /**
     * Both the comment icon and the counter call this. The callback runs, then OpenCommentView is
     * posted.
     */
    private fun showPostAddComment(post: Post) {
        callbackPostClicked.invoke(post)
        BusProvider.getInstance().post(OpenCommentView(post))
    }

    /**
     * The avatar is loaded only when the profile has an image. The text field is made
     * non-focusable, so a tap does not start typing in place. Instead, both the field and the
     * whole widget post OpenCommentView.
     */
    private fun setupCommentWidget(
            addCommentWidget: AddCommentWidget?,
            profile: Profile,
            post: Post
    ) {
        addCommentWidget?.let {
            profile.profileImage?.let { image -> it.init(image.url) }
            it.postComment.isFocusable = false
            it.postComment.setOnClickListener { BusProvider.getInstance().post(OpenCommentView(post)) }
            it.setOnClickListener { BusProvider.getInstance().post(OpenCommentView(post)) }
        }
    }

    /**
     * A new PostAttachmentsAdapter is created on every bind. A null or empty attachments list
     * hides the row.
     */
    private fun bindPostAttachments(post: Post, attachmentsList: RecyclerView) {
        if (post.attachments != null && !post.attachments.isEmpty()) {
            attachmentsList.adapter =
                    PostAttachmentsAdapter(context, raftrData?.ownProfile, post)
            attachmentsList.visibility = View.VISIBLE
        } else {
            attachmentsList.visibility = View.GONE
        }
    }

    /**
     * When the post has a repost, the own profile is required: the !! throws if RaftrData has
     * none.
     */
    private fun bindRePost(post: Post, rePostBinding: RepostItemCompactBinding) {
        val ownProfile = raftrData?.ownProfile
        if (post.repost != null) {
            setupRePost(rePostBinding, post, ownProfile!!)
        } else {
            rePostBinding.root.visibility = View.GONE
        }
    }

    /**
     * The title is parsed as legacy HTML. Raw titles longer than 150 characters use 16sp and
     * others 20sp; for example, a 200-character title gets 16sp. Character count includes any
     * markup.
     */
    private fun bindPostTitle(postTitle: String, titleTextView: TextView) {
        if (postTitle.isNotEmpty()) {
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = Html.fromHtml(postTitle, Html.FROM_HTML_MODE_LEGACY)
            if (postTitle.length > 150) titleTextView.textSize = 16f
            else titleTextView.textSize = 20f
        } else {
            titleTextView.visibility = View.GONE
        }
    }

    private fun bindPinnedNotes(post: Post, pinnedView: ViewPinnedNoteBinding) {
        setPinnedNote(
                post,
                pinnedView.pinnedNoteContainer,
                pinnedView.pinnedNoteTitle,
                pinnedView.pinnedNoteUser,
                pinnedView.pinnedNoteRaft
        )
    }

    private fun bindTopics(post: Post, topicsViewBinding: ViewPostTopicsBinding) {
        setupPostTopics(topicsViewBinding, post.topics)
        topicsViewBinding.otherTopicsCount.setOnClickListener { BusProvider.getInstance().post(TopicsClickedEvent(post)) }
    }

    /**
     * The container is hidden up front, so posts with no pins, or whose first pin fails the check,
     * show nothing. The first pin is shown only when its raftId equals the post's raft pk and its
     * comment is non-empty. In that case the comment, the pinner's first name and the raft name
     * are filled in.
     */
    private fun setPinnedNote(
            post: Post,
            container: View,
            title: TextView,
            user: TextView,
            raftNameTv: TextView
    ) {
        // Only the first pin of the post is considered
        container.visibility = View.GONE
        val iterator = post.pins.iterator()
        if (iterator.hasNext()) {
            val pin = iterator.next()
            if (pin.raftId == post.raft.pk && !TextUtils.isEmpty(pin.comment)) {
                container.visibility = View.VISIBLE
                title.text = pin.comment
                user.text = pin.user.firstName
                raftNameTv.text = post.raft.name
                return
            }
            container.visibility = View.GONE
        }
    }

    /**
     * The global layout listener removes itself on the first layout pass. The animation view is
     * visible only for position 0 while showInterestNudge is set, and hidden on every other bind.
     */
    private fun setNudgeView(position: Int, viewHolder: CalendarEventViewHolder) {
        if (position == 0 && showInterestNudge) {
            viewHolder.itemView.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            viewHolder.itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
            )
            viewHolder.binding.actionBar.animationView.visibility = View.VISIBLE
        } else {
            viewHolder.binding.actionBar.animationView.visibility = View.GONE
        }
    }

    /**
     * Applies the primary colour to the check-in button background and to the pinned-note side
     * line.
     */
    private fun setTheme(viewHolder: CalendarEventViewHolder) {
        val checkIn = viewHolder.binding.checkIn.checkInButton
        ThemeUtils.setTextBackgroundColor(
                checkIn,
                ContextCompat.getDrawable(
                        context,
                        R.drawable.rounded_turquoise_join_background
                ),
                ColorHelper.primaryColor
        )
        val vertical = viewHolder.binding.pinnedView.pinnedLine
        ThemeUtils.setViewBackgroundColor(vertical, ColorHelper.primaryColor)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * Only the first post decides the header. An empty list leaves the text unchanged, and a first
     * post with no event shows title. Because only year, month and day are compared, an event
     * starting later on the current calendar day still shows "today".
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerViewHolder = holder as HeaderViewHolder
        if (list.size > 0) {
            val event = list[0].event
            if (event != null) {
                val today = Calendar.getInstance()
                today.time = Date()
                val eventDate = Calendar.getInstance()
                eventDate.time = event.startDate
                // Shows the "today" string when the current date and the event start fall on the
                // same year, month and day of month. Otherwise the start date is formatted with the
                // user's pattern without year.
                if (today[Calendar.YEAR] == eventDate[Calendar.YEAR] && today[Calendar.MONTH] == eventDate[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] == eventDate[Calendar.DAY_OF_MONTH]) {
                    headerViewHolder.selectedDay.setText(R.string.today)
                } else headerViewHolder.selectedDay.text = DateFormat.format(
                        UserPreferences.getInstance().dateFormatPatternNoYear,
                        event.startDate
                ).toString()
            } else headerViewHolder.selectedDay.text = title
        }
    }

    /**
     * The post leaves the list at once, but EventRemovedEvent with the same position is posted 200
     * ms later on the main looper. An out-of-range position throws from removeAt before anything
     * is posted.
     */
    override fun remove(position: Int) {
        list.removeAt(position)
        Handler(Looper.getMainLooper()).postDelayed(
                { bus.post(EventRemovedEvent(position)) },
                200
                                                   )
    }

    override fun remove(post: Post) {
        // No-op for this section.
    }

    override fun updatePost(post: Post) {
        // No-op for this section.
    }

    /**
     * Each tracked video is muted before it is paused.
     */
    fun pauseVideos() {
        for (handler in handlers) {
            handler.mute()
            handler.pauseVideo()
        }
    }

    /**
     * Only playVideo is called; mute state is not changed here.
     */
    fun resumeVideos() {
        for (handler in handlers) {
            handler.playVideo()
        }
    }

    /**
     * Holds the header's day label, looked up by id.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val selectedDay: TextView = view.findViewById(R.id.events_feed_selected_day)
    }

    /**
     * Static state shared by all sections. Each setEventCheckInView call overwrites the stored
     * callback with the latest one.
     */
    companion object {
        private var callbackPostClicked: ((Post) -> Unit)? = null

        /**
         * Can be called without an instance. With check-in not allowed, the view is hidden. With
         * check-in allowed, a tap runs the callback and posts PostClicked with true. If the window
         * is open, the author or alias sees "check in is open" with an attendance button and no
         * message; anyone else sees "are you attending", a check-in button and a registration
         * prompt. If the window is closed, the author sees "check in is closed" with no message,
         * and everyone else has the view hidden.
         */
        fun setEventCheckInView(
            ownProfile: Profile?,
            post: Post,
            event: Event,
            holder: CalendarEventViewHolder,
            callbackPostClicked: (Post) -> Unit
        ) {
            this.callbackPostClicked = callbackPostClicked
            val checkInBinding = holder.binding.checkIn
            if (event.isCheckinAllowed) {
                checkInBinding.checkInView.visibility = View.VISIBLE
                checkInBinding.checkInView.setOnClickListener {
                    callbackPostClicked.invoke(post)
                    BusProvider.getInstance().post(
                        PostClicked(
                            post,
                            true
                        )
                    )
                }
                if (event.isCheckInWindowOpen) {
                    if (post.isPostAuthorOrAlias(ownProfile)) {
                        checkInBinding.checkInTitle.setText(R.string.check_in_is_open)
                        checkInBinding.checkInButton.setText(R.string.attendance)
                        checkInBinding.checkInMessage.visibility = View.GONE
                    } else {
                        checkInBinding.checkInTitle.setText(R.string.are_you_attending)
                        checkInBinding.checkInButton.setText(R.string.check_in)
                        checkInBinding.checkInMessage.visibility = View.VISIBLE
                        checkInBinding.checkInMessage.setText(R.string.check_in_now_to_register)
                    }
                } else {
                    if (post.isPostAuthorOrAlias(ownProfile)) {
                        checkInBinding.checkInTitle.setText(R.string.check_in_is_closed)
                        checkInBinding.checkInMessage.visibility = View.GONE
                    } else {
                        checkInBinding.checkInView.visibility = View.GONE
                    }
                }
            } else {
                checkInBinding.checkInView.visibility = View.GONE
            }
        }
    }
}
