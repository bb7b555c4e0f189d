/*
 * Binds a feed of posts, or a mixed feed of posts and shortcuts, into RecyclerView rows whose
 * layout is chosen per item by getItemViewType. Each bind runs the same post setup (raft
 * reference, recent-post highlight, first-row view capture) and then a type-specific binder. The
 * type-specific binders share helpers for the action bar, comment widget, attachments, repost,
 * link preview, topics, title and pinned note. Taps are reported through the post-click callback
 * and bus events. Video holders are kept in a shared list so callers can pause or resume them all,
 * and indexToUpdate links a poll tap to the later refreshPoll call for that row.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.viewholders.CalendarEventViewHolder
import com.dorralia.raftr.adapters.viewholders.ExpandedListViewHolder
import com.dorralia.raftr.adapters.viewholders.PostVideoViewHolder
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.MyComments
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Shortcut
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.common.ListSubtype
import com.dorralia.raftr.databinding.CalendarEventBinding
import com.dorralia.raftr.databinding.EventActionBarBinding
import com.dorralia.raftr.databinding.ItemExpandedListBinding
import com.dorralia.raftr.databinding.ItemShortcutFeedBinding
import com.dorralia.raftr.databinding.PostActionBarBinding
import com.dorralia.raftr.databinding.PostImageItemBinding
import com.dorralia.raftr.databinding.PostItemBinding
import com.dorralia.raftr.databinding.PostPollItemBinding
import com.dorralia.raftr.databinding.PostVideoItemBinding
import com.dorralia.raftr.databinding.RepostItemCompactBinding
import com.dorralia.raftr.databinding.ViewLinkPreviewBinding
import com.dorralia.raftr.databinding.ViewPinnedNoteBinding
import com.dorralia.raftr.databinding.ViewPostTopicsBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.post.BookmarkPostEvent
import com.dorralia.raftr.events.post.RemoveBookmarkPostEvent
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.events.posts.PollRemoveVoteClickedEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.isolatedview.setupPostHeader
import com.dorralia.raftr.isolatedview.setupComments
import com.dorralia.raftr.isolatedview.setRepliesCount
import com.dorralia.raftr.isolatedview.setupEventViewCount
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.isolatedview.setupPostViewCount
import com.dorralia.raftr.isolatedview.setupRePost
import com.dorralia.raftr.isolatedview.getListItemsCountLabel
import com.dorralia.raftr.isolatedview.getListDefaultIcon
import com.dorralia.raftr.postsfeed.PostImageViewHolder
import com.dorralia.raftr.postsfeed.PostPollViewHolder
import com.dorralia.raftr.postsfeed.PostViewHolder
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.setUpEventInterest
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.setMultiplePagePager
import com.dorralia.raftr.utils.handleShortcutLink
import com.dorralia.raftr.utils.PathUtil
import com.dorralia.raftr.utils.setUpPostReactions
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.ExpandableTextView
import com.dorralia.raftr.widgets.ExoVideoHandler
import com.dorralia.raftr.widgets.ViewHolderExtension

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Holds its items in one of two lists. When mixedContent is non-empty, every position indexes into
 * it; otherwise positions index into posts. The single-post mutators further down (updatePost,
 * removePost, updateCommentsInPost, remove, add) only touch posts.
 */
class PostsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>, MutablePostsAdapter {
    /**
     * Private and set only by the no-argument constructor. Such an instance reports four rows of
     * the loading layout for its whole life and binds nothing.
     */
    private var isLoading: Boolean = false
    /**
     * Backing list for plain post feeds. It is used for positions only while mixedContent is
     * empty.
     */
    private val posts: MutableList<Post> = mutableListOf()
    /**
     * Entries whose contentType is "post" carry a post; every other entry is treated as a
     * shortcut. A non-empty list takes priority over posts in every position lookup.
     */
    private var mixedContent: MutableList<WildcardEntity> = mutableListOf()
    /**
     * Every video-capable holder that has been bound, added once each, so stopVideos and
     * resumeVideo can reach rows that are on screen or were bound earlier. Entries are only ever
     * added here.
     */
    private var handlers: MutableList<ViewHolderExtension> = mutableListOf()
    /**
     * Adapter position of the poll row whose vote state is about to change. It is -1 when none is
     * pending. It is set by the poll listeners and consumed once by refreshPoll.
     */
    private var indexToUpdate = -1
    private val newBus = BusProvider.getInstance()
    /**
     * Left uninitialised by the no-argument constructor. That is harmless only because the loading
     * path never reads it.
     */
    private lateinit var context: Context
    private var fromNav = false
    private var enablePin = false
    private var isPinnedList = false
    private var showPinnedNotes = false
    private var raft: Raft? = null
    /**
     * Called before the matching bus event in showPost and showPostAddComment, so the owner sees
     * the post before bus subscribers react.
     */
    private lateinit var callbackPostClicked: ((Post) -> Unit)
    /**
     * Needed by the reaction, event-interest, comment and poll-result setup. Several binders
     * dereference it with !!, so a feed with reposts or answered polls needs a non-null profile.
     */
    private var ownProfile: Profile? = null

    // Whether to show the post reactions nudge on the first post.
    var showPostReactionsNudge = false

    // These three views are the details of the first post to be displayed within the RV
    var firstPostOptionsView: View? = null
    var firstPostReactView: View? = null
    var firstPostButtonsView: View? = null

    /**
     * Placeholder adapter: only isLoading is set, so the four rows come from LOADING_VIEW and
     * onBindViewHolder returns at once.
     */
    constructor() {
        isLoading = true
    }

    /**
     * Full constructor for raft-scoped feeds. Passing raft makes bindPost attach this raft object
     * to its posts and makes the headers get a non-null-raft flag. posts must not be null, because
     * the !! throws otherwise.
     */
    constructor(context: Context,
                profile: Profile?,
                raft: Raft?,
                posts: List<Post>?,
                fromNav: Boolean,
                enablePin: Boolean,
                isPinnedList: Boolean,
                showPinnedNotes: Boolean,
                callbackPostClicked: (Post) -> Unit) {
        this.context = context
        // posts is copied into the adapter's own list, so later changes to the caller's list do
        // not reach the feed.
        this.posts.addAll(posts!!)
        this.fromNav = fromNav
        this.enablePin = enablePin
        this.isPinnedList = isPinnedList
        this.showPinnedNotes = showPinnedNotes
        this.raft = raft
        this.callbackPostClicked = callbackPostClicked
        this.ownProfile = profile
    }

    /**
     * Mixed-feed constructor. An empty content list leaves mixedContent empty, so the adapter
     * falls back to the (empty) posts list and shows nothing.
     */
    constructor(context: Context, profile: Profile?, content: List<WildcardEntity>?, callbackPostClicked: (Post) -> Unit) {
        this.context = context
        this.mixedContent.addAll(content!!)
        this.fromNav = true
        this.callbackPostClicked = callbackPostClicked
        this.ownProfile = profile
    }

    /**
     * Plain post feed with pinning, pinned-list mode and pinned notes left false and no raft.
     */
    constructor(context: Context, profile: Profile?, posts: List<Post>?, fromNav: Boolean, callbackPostClicked: (Post) -> Unit) {
        this.context = context
        this.posts.addAll(posts!!)
        this.fromNav = fromNav
        this.callbackPostClicked = callbackPostClicked
        this.ownProfile = profile
    }

    /**
     * Same as the plain feed but with pin actions enabled in the post headers.
     */
    constructor(context: Context, profile: Profile?, posts: List<Post>?, fromNav: Boolean, enablePin: Boolean, callbackPostClicked: (Post) -> Unit) {
        this.context = context
        this.posts.addAll(posts!!)
        this.fromNav = fromNav
        this.enablePin = enablePin
        this.callbackPostClicked = callbackPostClicked
        this.ownProfile = profile
    }

    /**
     * Maps each view type to its binding and holder. The three event types share one calendar
     * layout; bindEvent later shows the image or video area based on itemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            IMAGE_POST -> {
                val itemView = PostImageItemBinding.inflate(inflater, parent, false)
                PostImageViewHolder(itemView)
            }
            VIDEO_POST -> {
                val itemView = PostVideoItemBinding.inflate(inflater, parent, false)
                PostVideoViewHolder(itemView)
            }
            EVENT_POST, EVENT_IMAGE_POST, EVENT_VIDEO_POST -> {
                val itemView = CalendarEventBinding.inflate(inflater, parent, false)
                // The holder receives the adapter's context field, so event rows need one of the
                // constructors that sets it.
                CalendarEventViewHolder(context, itemView)
            }
            POLL_POST -> {
                val itemView = PostPollItemBinding.inflate(inflater, parent, false)
                PostPollViewHolder(itemView)
            }
            LIST_POST -> {
                val itemView = ItemExpandedListBinding.inflate(inflater, parent, false)
                ExpandedListViewHolder(itemView)
            }
            SHORTCUT_VIEW -> {
                val itemView = ItemShortcutFeedBinding.inflate(inflater, parent, false)
                ShortcutViewHolder(itemView)
            }
            // The loading row inflates a plain layout with no binding and never reaches
            // onBindViewHolder's binders.
            LOADING_VIEW -> {
                val itemView =  inflater.inflate(R.layout.view_posts_loading, parent, false )
                LoadingViewHolder(itemView)
            }
            else -> {
                // SIMPLE_POST and any unlisted type fall through to the plain post layout.
                val itemView = PostItemBinding.inflate(inflater, parent, false)
                PostViewHolder(itemView)
            }
        }
    }

    /**
     * Resolves the item for this position, then binds it as a post when one was found and as a
     * shortcut otherwise.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows have nothing to bind, and posts may be empty here, so returning first
        // avoids indexing it.
        if (isLoading) { return }

        var shortcut: Shortcut? = null
        var post: Post? = null
        // Same list choice as getItemViewType, so the holder built for that type matches the item
        // bound here.
        if (!mixedContent.isEmpty()) {
            val entity = mixedContent[position]
            when (entity.contentType) {
                "post" -> post = entity.post
                else -> shortcut = entity.shortcut
            }
        } else {
            post = posts[position]
        }

        if (post != null) {
            bindPost(holder, position, post)
        } else {
            bindShortcut(holder, shortcut!!)
        }
    }

    /**
     * The holder cast relies on getItemViewType having returned SHORTCUT_VIEW for this position.
     */
    private fun bindShortcut(holder: RecyclerView.ViewHolder, shortcut: Shortcut) {
        val shortcutHolder = holder as ShortcutViewHolder
        shortcutHolder.binding.shortcutTitle.text = shortcut.title
        // Crops the image to the view first, then rounds its corners by 20 pixels, so the rounding
        // applies to the cropped result.
        Glide.with(context)
            .load(shortcut.image.url)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(shortcutHolder.binding.shortcutBackground)
        // A tap on a shortcut with a null or blank url does nothing.
        shortcutHolder.binding.root.setOnClickListener {
            if (!shortcut.url.isNullOrBlank()) {
                handleShortcutLink(shortcut, context)
            }
        }
    }

    /**
     * Runs the shared per-post setup and then dispatches on the holder class. It relies on
     * onCreateViewHolder having built the holder that matches the post's type.
     */
    private fun bindPost(holder: RecyclerView.ViewHolder, position: Int, post: Post) {
        // For example, with adapter raft pk 5: a post whose raft pk is 5 gets the adapter's
        // instance, a post with no raft gets it too, and a post whose raft pk is 8 keeps its own.
        if (raft != null) {
            // If the post belongs to the same Raft, replace the raft object of the post
            // to make sure that we refresh the reference.
            // If the post has no raft, set it.
            if (post.raft != null) {
                if (post.raft.pk == raft!!.pk) {
                    post.raft = raft
                }
            } else {
                post.raft = raft
            }
        }
        // Recently added posts handling
        if (post.isRecentlyAdded) {
            // The highlight is shown now and replaced with plain white 3000 ms later on the main
            // looper. Clearing isRecentlyAdded in the same delayed block means later binds after
            // that point skip the highlight.
            holder.itemView.setBackgroundResource(R.drawable.recently_created_post_background)
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                post.isRecentlyAdded = false
            }, 3000)
        }
        // PostViewHolder is checked last among the post holders, so the more specific holder types
        // are matched first.
        when (holder) {
            is PostImageViewHolder -> {
                bindImagePost(post, holder)
                setNudgeView(position, holder.binding.postTitle)
                // Only the row at adapter position 0 records its options, react and tour-button
                // views into the public fields. Each later bind of position 0 overwrites them.
                if (position == 0) {
                    firstPostOptionsView = holder.binding.header.optionsButton
                    firstPostReactView = holder.binding.actionBar.postReactImage
                    firstPostButtonsView = holder.binding.actionBar.tourButtonsView
                }
            }
            is PostVideoViewHolder -> {
                bindVideoPost(post, holder)
                setNudgeView(position, holder.binding.postTitle)
                if (position == 0) {
                    firstPostOptionsView = holder.binding.header.optionsButton
                    firstPostReactView = holder.binding.actionBar.postReactImage
                    firstPostButtonsView = holder.binding.actionBar.tourButtonsView
                }
            }
            is ExpandedListViewHolder -> {
                bindExpandedList(holder, post)
                setNudgeView(position, holder.binding.listTitle)
                if (position == 0) {
                    firstPostOptionsView = holder.binding.header.optionsButton
                    firstPostReactView = holder.binding.actionBar.postReactImage
                    firstPostButtonsView = holder.binding.actionBar.tourButtonsView
                }
            }
            is PostPollViewHolder -> {
                bindPollPost(post, holder)
                setNudgeView(position, holder.binding.pollDataItem.pollQuestion)
                if (position == 0) {
                    firstPostOptionsView = holder.binding.header.optionsButton
                    firstPostReactView = holder.binding.actionBar.postReactImage
                    firstPostButtonsView = holder.binding.actionBar.tourButtonsView
                }
            }
            is CalendarEventViewHolder -> {
                bindEvent(post, holder)
                setNudgeView(position, holder.binding.postEventDay)
                if (position == 0) {
                    firstPostOptionsView = holder.binding.header.optionsButton
                    // Event rows expose the event-interest image in place of the post reaction
                    // image.
                    firstPostReactView = holder.binding.actionBar.eventInterestImage
                    firstPostButtonsView = holder.binding.actionBar.tourButtonsView
                }
            }
            is PostViewHolder -> {
                bindRegularPost(post, holder)
                setNudgeView(position, holder.binding.postTitle)
                if (position == 0) {
                    firstPostOptionsView = holder.binding.header.optionsButton
                    firstPostReactView = holder.binding.actionBar.postReactImage
                    firstPostButtonsView = holder.binding.actionBar.tourButtonsView
                }
            }
        }
    }

    /**
     * Binds the shared parts first, then the media area chosen by itemViewType, and finally the
     * check-in view, which runs for every event variant.
     */
    private fun bindEvent(post: Post, holder: CalendarEventViewHolder) {
        val binding = holder.binding
        ThemeUtils.setViewBackgroundColor(binding.pinnedView.pinnedLine, ColorHelper.primaryColor)
        val checkInButton = binding.checkIn.checkInButton
        ThemeUtils.setTextBackgroundColor(checkInButton,
            ContextCompat.getDrawable(context, R.drawable.rounded_turquoise_join_background), ColorHelper.primaryColor)
        ThemeUtils.setViewBackgroundColor(binding.pinnedView.pinnedLine, ColorHelper.primaryColor)

        // Resolves to the EventActionBarBinding overload, which sets up interest and comments in
        // place of reactions and bookmarks.
        bindActionBar(post, binding.actionBar)
        setupCommentWidget(binding.addCommentWidget, ownProfile, post)
        bindPostAttachments(post, binding.attachmentsView.postAttachments)
        bindRePost(post, binding.repostView)
        binding.header.setupPostHeader(post, context, false, null != raft)
        // views for rendering
        bindTopics(post, binding.topicsView)
        UIBuilder.setUpFullEventDay(context, ownProfile?.dateFormat, post.event, binding.postEventDay, true)
        bindPostTitle(post.event.title, binding.title)
        bindPinnedNotes(post, binding.pinnedView)
        binding.root.setOnClickListener {
            showPost(post)
        }

        // itemViewType reflects the type computed from the post when the holder was created, so
        // media selection matches getPostViewType.
        when (holder.itemViewType) {
            EVENT_IMAGE_POST -> {
                binding.postImageFrame.visibility = View.VISIBLE
                binding.postVideoContainer.visibility = View.GONE

                // EVENT_IMAGE_POST requires at least one image, so the else branch covers two or
                // more. For example, 1 image uses the single view, 3 images use the pager, and 5
                // images also get setMultiplePagePager because 5 > 3.
                if (post.images.size == 1) {
                    binding.imagesPagesContainer.visibility = View.GONE
                    binding.imagesIndicatorView.visibility = View.GONE
                    binding.postImage.visibility = View.VISIBLE
                    UIBuilder.setUpEventImage(BusProvider.getInstance(), context, binding.postImage, post.images.first())
                } else {
                    binding.imagesPagesContainer.visibility = View.VISIBLE
                    binding.imagesIndicatorView.visibility = View.VISIBLE
                    binding.postImage.visibility = View.GONE
                    binding.imagesPager.adapter = PostImagesAdapter(post.images)
                    binding.imagesIndicatorView.attachToViewPager2(binding.imagesPager)
                    if (post.images.size > 3) {
                        setMultiplePagePager(context, binding.imagesPager)
                    }
                }
            }
            EVENT_VIDEO_POST -> {
                binding.postImageFrame.visibility = View.GONE
                binding.postVideoContainer.visibility = View.VISIBLE
                // A thumbnail with a non-empty url is center-cropped into the placeholder.
                // Otherwise the placeholder shows a generic video icon centered inside.
                if (post.video.thumbnail != null && !TextUtils.isEmpty(post.video.thumbnail?.url)) {
                    binding.postVideoPlaceholder.scaleType = ImageView.ScaleType.CENTER_CROP
                    loadUsingSharp(post.video.thumbnail!!.url, binding.postVideoPlaceholder,
                        R.dimen.sharp_square_profile_size, context)
                } else {
                    binding.postVideoPlaceholder.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    binding.postVideoPlaceholder.setImageResource(R.drawable.ic_video_placeholder)
                }
                // The placeholder stays visible until the player reports it is prepared.
                holder.setListener(object : ExoVideoHandler.OnPreparedListener {
                    override fun onPrepared() {
                        binding.postVideoPlaceholder.visibility = View.GONE
                    }
                })
                // The first post url whose expandedUrl contains ".m3u8" is used as the HLS source.
                // Urls with a null expandedUrl are skipped. For example, urls [null, "a.mp4",
                // "b.m3u8", "c.m3u8"] pick "b.m3u8".
                var hlsUrl: String? = null
                for (url in post.urls) {
                    val expandedUrl = url.expandedUrl ?: continue
                    if (expandedUrl.contains(".m3u8")) {
                        hlsUrl = url.expandedUrl
                        holder.setHlsUrl(hlsUrl)
                        break
                    }
                }
                // With no HLS link among the urls, the event's own video url is used. It is passed
                // as HLS when it contains ".m3u8" and as a plain url otherwise.
                if (hlsUrl == null) {
                    val postVideoUrl = post.video.url
                    if (postVideoUrl.contains(".m3u8")) {
                        holder.setHlsUrl(postVideoUrl)
                    } else {
                        holder.setUrl(postVideoUrl)
                    }
                }
                // A holder is registered once, however often it is bound.
                if (holder !in handlers) handlers.add(holder)
                // The sound icon's visibility serves as the current audio state: visible leads to
                // mute(), anything else to unmute().
                binding.postVideoMuteContainer.setOnClickListener {
                    if (binding.postVideoSoundIcon.visibility == View.VISIBLE) {
                        holder.mute()
                    } else {
                        holder.unmute()
                    }
                }
                binding.postVideoFrame.setOnClickListener {
                    newBus.post(OnVideoClicked(post.video))
                }
                // The download button needs both a non-empty video url and a non-empty
                // downloadUrl; only then is the download listener attached.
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
            }
            else -> {
                binding.postImageFrame.visibility = View.GONE
                binding.postVideoContainer.visibility = View.GONE
            }
        }

        // The callback is wrapped so check-in actions report through the same post-click callback
        // as the rest of the row.
        EventsSection.setEventCheckInView(ownProfile, post, post.event, holder) { aPost ->
            callbackPostClicked(aPost)
        }
    }

    /**
     * Binds the shared parts, then chooses between the unanswered options list and the results
     * list from whether the user has voted and whether the poll is still open.
     */
    private fun bindPollPost(post: Post, holder: PostPollViewHolder) {
        val poll = post.poll
        val binding = holder.binding

        bindActionBar(post, binding.actionBar)
        setupCommentWidget(binding.addCommentWidget, ownProfile, post)
        bindPostAttachments(post, binding.attachmentsView.postAttachments)
        bindRePost(post, binding.repostView)
        bindLinkPreview(post, binding.viewLinkPreview)
        // Unlike event rows, poll headers get the adapter, pin flag and pinned-list flag, so pin
        // actions can work on this row.
        binding.header.setupPostHeader(post, context, false, null != raft, this, enablePin, isPinnedList)
        // views for rendering
        bindTopics(post, binding.pollDataItem.topicsView)
        bindPostTitle(poll.title, binding.pollDataItem.pollQuestion)
        bindPinnedNotes(post, binding.pinnedView)

        // The remove-vote button starts hidden on every bind, so a recycled row never keeps an
        // earlier post's button.
        binding.pollDataItem.run {
            removeVoteButton.visibility = View.GONE
            pollDescription.maxLines = 1
            pollQuestion.movementMethod = LinkMovementMethod.getInstance()
            pollQuestion.text = UIBuilder
                .getMarkedSpanned(context, newBus, UIBuilder.getPollTitleAfterUrl(poll))
            pollQuestion.setOnClickListener {
                showPost(post)
            }
            // voteCount picks the plural form and also fills the count.
            pollVotes.text =
                context.resources.getQuantityString(R.plurals.votes_count, poll.voteCount, poll.voteCount)
            // timeDiff is computed once here and reused by both the label and the vote-state
            // branches below, so both see the same open or closed state.
            val pollEndTime = poll.endDate.time
            val now = Calendar.getInstance().timeInMillis
            val timeDiff = pollEndTime - now
            // An open poll gets the countdown label. setPollTimeRemaining recomputes the
            // difference and still shows closed when less than a minute remains.
            if (timeDiff > 0) {
                setPollTimeRemaining(context, pollTimeRemaining, poll.endDate)
            } else {
                pollTimeRemaining.setText(R.string.closed)
                pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
            }
            // text privacy settings
            if (poll.showVoterNames) {
                pollPrivacyDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_public_solid_16dp, 0, 0, 0)
                pollPrivacyDescription.setText(R.string.public_poll_message)
            } else {
                pollPrivacyDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_privacy_secret_solid_16dp, 0, 0, 0)
                pollPrivacyDescription.setText(R.string.private_poll_message)
            }
            // An open poll without a vote from this user shows the options. Its author also gets a
            // see-results button that toggles the list through switchOptionsAdapter.
            if (poll.myVote == null && timeDiff > 0) {
                if (post.isPostAuthorOrAlias(ownProfile)) {
                    removeVoteButton.text = context.getString(R.string.see_results)
                    removeVoteButton.visibility = View.VISIBLE
                    removeVoteButton.setOnClickListener{
                        switchOptionsAdapter(post, holder, holder.bindingAdapterPosition)
                    }
                } else {
                    removeVoteButton.visibility = View.GONE
                }
                // bindingAdapterPosition is read at bind time, and the option adapter's listener
                // stores it into indexToUpdate when a vote is cast.
                pollOptionsList.adapter = getUnansweredPollAdapter(post, holder.bindingAdapterPosition)
            } else {
                // A vote on an open poll can be removed. A closed poll shows results with no
                // button, whether or not the user voted.
                if (poll.myVote != null && timeDiff > 0) {
                    removeVoteButton.setText(R.string.remove_vote)
                    removeVoteButton.visibility = View.VISIBLE
                    removeVoteButton.setOnClickListener {
                        indexToUpdate = holder.bindingAdapterPosition
                        // Asks for confirmation only when the vote belongs to this profile and
                        // counts exactly one; any other case posts the removal event at once. Both
                        // paths set indexToUpdate first so refreshPoll can update this row.
                        if (poll.myVote!!.authorPk == ownProfile!!.pk && poll.myVote!!.votes.count == 1) {
                            ViewUtils.makeAlertDialog(context,
                                context.getString(R.string.remove_response),
                                context.getString(R.string.changing_your_vote),
                                R.string.yes_remove,
                                DialogInterface.OnClickListener { dialog, _ ->
                                    BusProvider.getInstance().post(PollRemoveVoteClickedEvent(poll.pk, poll.myVote))
                                    dialog.dismiss()
                                },
                                R.string.cancel,
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                }, true).show()
                        } else {
                            BusProvider.getInstance().post(PollRemoveVoteClickedEvent(poll.pk, poll.myVote))
                        }
                    }
                } else {
                    removeVoteButton.visibility = View.GONE
                }
                // The results adapter needs the profile image url, so this path requires a
                // non-null ownProfile.
                val pollVotedOptionAdapter = PostPollVotedOptionAdapter(poll, ownProfile!!.profileImage.url)
                // Both callbacks only record this row's position. The vote or removal itself is
                // handled elsewhere, and refreshPoll later redraws the row.
                pollVotedOptionAdapter.voteOptionCallback = {
                    indexToUpdate = holder.bindingAdapterPosition
                }
                pollVotedOptionAdapter.removeVoteCallback = {
                    indexToUpdate = holder.bindingAdapterPosition
                }
                pollOptionsList.adapter = pollVotedOptionAdapter
            }
            // The description is shown only for non-empty poll text, using the text that
            // getPollDescriptionAfterUrl returns.
            if (!TextUtils.isEmpty(poll.text)) {
                val afterPollText = UIBuilder.getPollDescriptionAfterUrl(poll)
                pollDescription.text = UIBuilder.getMarkedSpanned(context, newBus, afterPollText)
                pollDescription.movementMethod = LinkMovementMethod.getInstance()
                pollDescription.visibility = View.VISIBLE
                UIBuilder.setUpReadMorePost(pollDescription, postReadMore, afterPollText, 7)
                pollDescription.setOnClickListener {
                    showPost(post)
                }
            } else {
                pollDescription.visibility = View.GONE
            }
        }
    }

    /**
     * Plain text post: shared parts, then title, body and pinned note. A tap anywhere on the row
     * opens the post.
     */
    private fun bindRegularPost(post: Post, holder: PostViewHolder) {
        val binding = holder.binding
        ThemeUtils.setTextColor(binding.postReadMore, ColorHelper.primaryColor)
        ThemeUtils.setViewBackgroundColor(binding.pinnedView.pinnedLine, ColorHelper.primaryColor)

        bindActionBar(post, binding.actionBar)
        setupCommentWidget(binding.addCommentWidget, ownProfile, post)
        bindPostAttachments(post, binding.attachmentsView.postAttachments)
        bindRePost(post, binding.repostView)
        bindLinkPreview(post, binding.viewLinkPreview)
        binding.header.setupPostHeader(post, context, false, null != raft, this, enablePin, isPinnedList)
        // views for rendering
        bindTopics(post, binding.topicsView)
        bindPostTitle(post.title, binding.postTitle)
        bindPostText(post, binding.postBody, binding.postReadMore, binding.repostPostBody)
        bindPinnedNotes(post, binding.pinnedView)
        binding.root.setOnClickListener {
            showPost(post)
        }
    }

    /**
     * The size check uses the raw string, markup included, before HTML parsing. For example, a
     * 151-character title renders at 16, and one of 150 or fewer renders at 20.
     */
    private fun bindPostTitle(postTitle: String, titleTextView: TextView) {
        if (postTitle.isNotEmpty()) {
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = Html.fromHtml(postTitle, Html.FROM_HTML_MODE_LEGACY)
            if (postTitle.length > 150) {
                titleTextView.setTextSize(16.0f)
            } else {
                titleTextView.setTextSize(20.0f)
            }
        } else {
            titleTextView.visibility = View.GONE
        }
    }

    /**
     * When showPinnedNotes is false the pinned view is left as the layout or the last bind left
     * it.
     */
    private fun bindPinnedNotes(post: Post, pinnedView: ViewPinnedNoteBinding) {
        if (showPinnedNotes) {
            setPinnedNote(post, pinnedView.pinnedNoteContainer, pinnedView.pinnedNoteTitle,
                pinnedView.pinnedNoteUser, pinnedView.pinnedNoteRaft)
        }
    }

    /**
     * A repost hides the normal body and renders the text in the repost body, which opens the post
     * on tap. A normal post fills the normal body. Either path requires the view it uses to be
     * non-null.
     */
    private fun bindPostText(post: Post, postText: ExpandableTextView?, readMore: TextView?, repostText: ExpandableTextView?) {
        val afterPostText = UIBuilder.getPostBodyAfterUrl(post)
        if (post.repost != null) {
            postText!!.visibility = View.GONE
            repostText!!.text = UIBuilder.getMarkedSpanned(context, newBus, afterPostText)
            repostText.movementMethod = LinkMovementMethod.getInstance()
            repostText.visibility = View.VISIBLE
            UIBuilder.setUpReadMorePost(repostText, readMore, afterPostText, 7)
            repostText.setOnClickListener {
                showPost(post)
            }
        } else {
            postText!!.text = UIBuilder.getMarkedSpanned(context, newBus, afterPostText)
            postText.movementMethod = LinkMovementMethod.getInstance()
            postText.visibility = View.VISIBLE
            UIBuilder.setUpReadMorePost(postText, readMore, afterPostText, 7)
        }
    }

    /**
     * The topic count opens a topics event for the whole post rather than the post itself.
     */
    private fun bindTopics(post: Post, topicsView: ViewPostTopicsBinding) {
        topicsView.setupPostTopics(post.topics)
        topicsView.otherTopicsCount.setOnClickListener {
            newBus.post(TopicsClickedEvent(post))
        }
    }

    /**
     * The preview container is hidden when the post has no preview; otherwise UIBuilder fills the
     * title, description, image and site views.
     */
    private fun bindLinkPreview(post: Post, linkPreview: ViewLinkPreviewBinding) {
        if (post.linkPreview != null) {
            UIBuilder.setUpLinkPreview(context, post.linkPreview, linkPreview.root,
                linkPreview.linkPreviewTitle, linkPreview.linkPreviewDescription,
                linkPreview.linkPreviewImage, linkPreview.linkPreviewSite)
        } else {
            linkPreview.root.visibility = View.GONE
        }
    }

    /**
     * A repost needs ownProfile, because the !! throws on a null profile.
     */
    private fun bindRePost(post: Post, repostView: RepostItemCompactBinding) {
        if (post.repost != null) {
            repostView.setupRePost(post, ownProfile!!)
        } else {
            repostView.root.visibility = View.GONE
        }
    }

    /**
     * Mirrors the event-video branch of bindEvent with a post layout: shared parts, then
     * placeholder, source selection, registration in handlers, mute toggle, full-screen tap and
     * download button.
     */
    private fun bindVideoPost(post: Post, holder: PostVideoViewHolder) {
        val binding = holder.binding
        bindActionBar(post, binding.actionBar)
        setupCommentWidget(binding.addCommentWidget, ownProfile, post)
        bindPostAttachments(post, binding.attachmentsView.postAttachments)
        bindRePost(post, binding.repostView)
        bindLinkPreview(post, binding.viewLinkPreview)
        // The view is resized from the video's height and width only when a video object exists. A
        // post typed VIDEO_POST from an HLS link alone may have none.
        if (post.video != null) UIBuilder.resizeVideoView(context, post.video.height, post.video.width, binding.postVideo)
        bindTopics(post, binding.topicsView)
        binding.header.setupPostHeader(post, context, false, null != raft, this, enablePin, isPinnedList)
        // views for rendering
        bindPostTitle(post.title, binding.postTitle)
        bindPostText(post, binding.postBody, binding.postReadMore, binding.repostPostBody)
        bindPinnedNotes(post, binding.pinnedView)

        binding.root.setOnClickListener {
            showPost(post)
        }

        ThemeUtils.setViewBackgroundColor(binding.pinnedView.pinnedLine, ColorHelper.primaryColor)
        // Loads the thumbnail only when the video, its thumbnail and a non-empty thumbnail url are
        // all present. This uses the thumbnail size dimension where event rows use the square
        // profile size.
        if (post.video?.thumbnail != null && !TextUtils.isEmpty(post.video.thumbnail?.url)) {
            binding.postVideoPlaceholder.scaleType = ImageView.ScaleType.CENTER_CROP
            loadUsingSharp(post.video.thumbnail!!.url, binding.postVideoPlaceholder,
                R.dimen.sharp_square_thumbnail_size, context)
        } else {
            binding.postVideoPlaceholder.scaleType = ImageView.ScaleType.CENTER_INSIDE
            binding.postVideoPlaceholder.setImageResource(R.drawable.ic_video_placeholder)
        }
        holder.setListener(object : ExoVideoHandler.OnPreparedListener {
            override fun onPrepared() {
                binding.postVideoPlaceholder.visibility = View.GONE
            }
        })
        // The same HLS rule as event videos: the first post url whose expandedUrl contains ".m3u8"
        // wins, then the video url is tried.
        var hlsUrl: String? = null
        for (url in post.urls) {
            val expandedUrl = url.expandedUrl ?: continue
            if (expandedUrl.contains(".m3u8")) {
                hlsUrl = url.expandedUrl
                holder.setHlsUrl(hlsUrl)
                break
            }
        }
        if (hlsUrl == null) {
            val postVideoUrl = post.video.url
            if (postVideoUrl.contains(".m3u8")) {
                holder.setHlsUrl(postVideoUrl)
            } else {
                holder.setUrl(postVideoUrl)
            }
        }
        // Registering once per holder keeps stopVideos and resumeVideo from acting on the same
        // player twice.
        if (holder !in handlers) handlers.add(holder)
        binding.postVideoMuteContainer.setOnClickListener {
            if (binding.postVideoSoundIcon.visibility == View.VISIBLE) {
                holder.mute()
            } else {
                holder.unmute()
            }
        }
        binding.postVideoFrame.setOnClickListener {
            newBus.post(OnVideoClicked(post.video))
        }
        // The button is hidden when the video or its url is missing, and shown with a download
        // listener only when downloadUrl is also non-empty.
        if (TextUtils.isEmpty(post.video?.url)) {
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
    }

    /**
     * A null or empty attachments list hides the list view; otherwise a fresh attachments adapter
     * is set on each bind.
     */
    private fun bindPostAttachments(post: Post, attachmentsList: RecyclerView) {
        if (post.attachments != null && post.attachments.isNotEmpty()) {
            attachmentsList.adapter = PostAttachmentsAdapter(context, ownProfile, post)
            attachmentsList.visibility = View.VISIBLE
        } else {
            attachmentsList.visibility = View.GONE
        }
    }

    /**
     * Shared parts first, then either the single image view or a pager with an indicator, chosen
     * by the image count.
     */
    private fun bindImagePost(post: Post, holder: PostImageViewHolder) {
        val binding = holder.binding
        bindActionBar(post, binding.actionBar)
        setupCommentWidget(binding.addCommentWidget, ownProfile, post)
        bindPostAttachments(post, binding.attachmentsView.postAttachments)
        bindRePost(post, binding.repostView)
        bindLinkPreview(post, binding.viewLinkPreview)
        bindTopics(post, binding.topicsView)
        binding.header.setupPostHeader(post, context, false, null != raft, this, enablePin, isPinnedList)
        // views for rendering
        bindPostTitle(post.title, binding.postTitle)
        bindPostText(post, binding.postBody, binding.postReadMore, binding.repostPostBody)
        bindPinnedNotes(post, binding.pinnedView)
        binding.root.setOnClickListener { showPost(post) }

        ThemeUtils.setViewBackgroundColor(binding.pinnedView.pinnedLine, ColorHelper.primaryColor)
        // IMAGE_POST requires at least one image, so the pager path covers two or more. For
        // example, 2 images use a plain pager, and 4 images also call setMultiplePagePager.
        if (post.images.size == 1) {
            binding.imagesPagesContainer.visibility = View.GONE
            binding.imagesIndicatorView.visibility = View.GONE
            binding.postImage.visibility = View.VISIBLE
            UIBuilder.setUpImage(newBus, context, binding.postImage, binding.postImagePlaceholder, post.images, true)
        } else {
            binding.imagesPagesContainer.visibility = View.VISIBLE
            binding.imagesIndicatorView.visibility = View.VISIBLE
            binding.postImagePlaceholder.visibility = View.GONE
            binding.postImage.visibility = View.GONE
            binding.imagesPager.adapter = PostImagesAdapter(post.images)
            binding.imagesIndicatorView.attachToViewPager2(binding.imagesPager)
            if (post.images.size > 3) {
                setMultiplePagePager(context, binding.imagesPager)
            }
        }
    }

    /**
     * Reactions are set only with a profile and need the context to be an AppCompatActivity for
     * its fragment manager. Counts, share, comment and bookmark listeners are always set.
     */
    private fun bindActionBar(post: Post, actionBar: PostActionBarBinding) {
        if (ownProfile != null) {
            setUpPostReactions(ownProfile!!, post, actionBar,
                            (context as AppCompatActivity).supportFragmentManager)
        }
        // set Post Standard info
        setRepliesCount(actionBar, post)
        setupPostViewCount(actionBar, post)
        // Membership is checked at tap time against the profile's rafts. Members get a share
        // event; others get a not-member event for the post's raft.
        actionBar.postShareContainer.setOnClickListener {
            val event: Any = if (EntityUtils.containsRaft(ownProfile?.myRafts, post.raft)) {
                OnShareClick(post, false)
            } else {
                NotRaftMemberEvent(post.raft)
            }
            newBus.post(event)
        }

        // hide separator if the next views are not visible
        actionBar.separator.visibility =
            if (actionBar.postReactText.visibility != View.VISIBLE &&
                actionBar.postCommentCounter.visibility != View.VISIBLE)
                    // Runs after the reaction and count setup above, so it reads the visibilities
                    // those calls left. The separator shows if either the reaction text or the
                    // comment counter is visible.
                    View.GONE else View.VISIBLE

        // set comment listeners
        actionBar.postCommentIcon.setOnClickListener {
            showPostAddComment(post)
        }
        actionBar.postCommentCounter.setOnClickListener {
            showPostAddComment(post)
        }
        // bookmark listeners
        if (post.isBookmark) {
            // The icon and the listener are both chosen from isBookmark on each bind. Removal is
            // posted with the pk as a string, while adding carries the whole post.
            actionBar.postBookmarkIcon.setImageResource(R.drawable.ic_bookmark_solid)
            actionBar.postBookmarkIcon.setOnClickListener {
                newBus.post(RemoveBookmarkPostEvent(post.pk.toString()))
            }
        } else {
            actionBar.postBookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline)
            actionBar.postBookmarkIcon.setOnClickListener {
                newBus.post(BookmarkPostEvent(post))
            }
        }
    }

    /**
     * Event version of the action bar: share, interest and comments, counts, separator and comment
     * listeners, with no reactions or bookmarks.
     */
    private fun bindActionBar(post: Post, actionBar: EventActionBarBinding) {
        actionBar.postShareContainer.setOnClickListener {
            val event: Any = if (EntityUtils.containsRaft(ownProfile?.myRafts, post.raft)) {
                OnShareClick(post, false)
            } else {
                NotRaftMemberEvent(post.raft)
            }
            newBus.post(event)
        }
        // set Post Standard info
        if (ownProfile != null) {
            // Interest and comment setup need the profile and are skipped without one.
            setUpEventInterest(ownProfile!!, post, actionBar)
            setupComments(actionBar, post, ownProfile!!)
        }

        setRepliesCount(actionBar, post)
        setupEventViewCount(actionBar, post)
        // Same rule as the post action bar, but with the interest text taking the reaction text's
        // place.
        actionBar.separator.visibility =
            if (actionBar.eventInterestedText.visibility != View.VISIBLE &&
                actionBar.postCommentCounter.visibility != View.VISIBLE)
                View.GONE else View.VISIBLE

        // set comment listeners
        actionBar.postCommentIcon.setOnClickListener {
            showPostAddComment(post)
        }
        actionBar.postCommentCounter.setOnClickListener {
            showPostAddComment(post)
        }
    }

    /**
     * Single entry point for opening a post: the owner's callback first, then a PostClicked bus
     * event.
     */
    private fun showPost(post: Post) {
        callbackPostClicked(post)
        newBus.post(PostClicked(post, false))
    }

    /**
     * Opening the comments reports the post to the callback, then posts OpenCommentView rather
     * than PostClicked.
     */
    private fun showPostAddComment(post: Post) {
        callbackPostClicked(post)
        newBus.post(OpenCommentView(post))
    }

    /**
     * Builds the selectable options list for a poll, wired to the post, its raft and the author
     * flag. postPosition is captured at bind time for the vote listener.
     */
    private fun getUnansweredPollAdapter(post: Post, postPosition: Int): PostPollOptionAdapter {
        val pollOptionAdapter = PostPollOptionAdapter(post.author, post.isPostAuthorOrAlias(ownProfile), post.poll)
        pollOptionAdapter.post = post
        pollOptionAdapter.setRaft(post.raft)
        pollOptionAdapter.setVoteListener(object :
            PostPollOptionAdapter.PollVoteListener {
            override fun onPollOptionVoted(position: Int, pollPk: Long, optionPk: Long) {
                // postPosition is the post row's adapter position, not the tapped option's. It
                // is stored so refreshPoll updates the right row.
                indexToUpdate = postPosition
            }
        })
        return pollOptionAdapter
    }

    /**
     * The button's current text is the toggle state. If it shows the see-results string, the
     * results list is shown and the text becomes see-options; any other text switches back to the
     * options list and see-results.
     */
    private fun switchOptionsAdapter(post: Post, holder: PostPollViewHolder, adapterPosition: Int) {
        val poll = post.poll
        val seeResults = context.getString(R.string.see_results)
        val seeOptionsText = context.getString(R.string.see_options)
        val btn = holder.binding.pollDataItem.removeVoteButton
        if (btn.getText().toString() == seeResults) {
            btn.text = seeOptionsText
            holder.binding.pollDataItem.pollOptionsList.adapter = PostPollVotedOptionAdapter(poll, ownProfile!!.profileImage.url)
        } else {
            btn.text = seeResults
            holder.binding.pollDataItem.pollOptionsList.adapter = getUnansweredPollAdapter(post, adapterPosition)
        }
    }

    /**
     * Binds a list post: shared parts, icon, title, button label, background media and an optional
     * muted video cover. The title, background and button all open the post.
     */
    private fun bindExpandedList(holder: ExpandedListViewHolder, post: Post) {
        val binding = holder.binding
        ThemeUtils.setImageTintColor(binding.iconBackground, ColorHelper.primaryColor)
        ThemeUtils.setTextColor(binding.viewListButton, ColorHelper.primaryColor)
        TextViewCompat.setCompoundDrawableTintList(binding.viewListButton,
            ColorStateList.valueOf(ColorHelper.intPrimaryColor))
        
        bindActionBar(post, binding.actionBar)
        setupCommentWidget(binding.addCommentWidget, ownProfile, post)
        bindPostAttachments(post, binding.attachmentsView.postAttachments)
        bindLinkPreview(post, binding.viewLinkPreview)
        binding.header.setupPostHeader(post, context, false, null != raft, this, enablePin, isPinnedList)
        // views for rendering
        bindTopics(post, binding.topicsView)
        bindPinnedNotes(post, binding.pinnedView)

        // LIST_POST is chosen only when contentList is non-null, so the !! holds for rows typed by
        // getPostViewType.
        val list = post.contentList!!
        binding.listItemCount.text = getListItemsCountLabel(list, context.resources)

        // An emoji replaces the icon image. Without one, lists with any tasks get the check-all
        // icon and others get the default icon for the list.
        if (TextUtils.isEmpty(list.iconEmoji)) {
            binding.listIconEmoji.visibility = View.GONE
            binding.listIcon.visibility = View.VISIBLE
            if (list.taskCount > 0) {
                binding.listIcon.setImageResource(R.drawable.ic_check_all)
            } else {
                binding.listIcon.setImageResource(getListDefaultIcon(list))
            }
        } else {
            binding.listIconEmoji.text = list.iconEmoji
            binding.listIconEmoji.visibility = View.VISIBLE
            binding.listIcon.visibility = View.GONE
        }
        binding.listTitle.text = list.title
        // Maps each of the four list subtypes to its button label.
        when (list.listType) {
            ListSubtype.Checklist.id -> {
                binding.viewListButton.text = context.getString(R.string.view_checklist)
            }
            ListSubtype.Directory.id -> {
                binding.viewListButton.text = context.getString(R.string.view_directory)
            }
            ListSubtype.Guide.id -> {
                binding.viewListButton.text = context.getString(R.string.view_guide)
            }
            ListSubtype.VirtualTour.id -> {
                binding.viewListButton.text = context.getString(R.string.view_virtual_tour)
            }
        }
        // With neither image nor video, the background and gradient are hidden and the text is
        // dark with no shadow. With either, the text turns white with a half-black shadow over the
        // loaded background.
        val thumbnailUrl: String?
        if (list.image == null && list.video == null) {
            binding.listBackground.visibility = View.GONE
            binding.listItemCount.setTextColor(ContextCompat.getColor(context, R.color.grey))
            binding.listTitle.setTextColor(ContextCompat.getColor(context, R.color.black))
            binding.listTitle.setShadowLayer(0f, 0f, 0f,
                    ContextCompat.getColor(context, R.color.transparent))
            binding.listItemCount.setShadowLayer(0f, 0f, 0f,
                    ContextCompat.getColor(context, R.color.transparent))
            binding.gradientBackground.visibility = View.GONE
            binding.listBackground.setOnLongClickListener(null)
        } else {
            binding.listBackground.visibility = View.VISIBLE
            // The image url is preferred; otherwise the video thumbnail url is used, and that may
            // be null when the video has no thumbnail.
            thumbnailUrl = if (list.image != null) list.image!!.url else list.video.thumbnail?.url
            Glide.with(context)
                .load(thumbnailUrl)
                .centerCrop()
                .into(binding.listBackground)
            binding.listItemCount.setTextColor(ContextCompat.getColor(context, R.color.white))
            binding.listTitle.setTextColor(ContextCompat.getColor(context, R.color.white))
            binding.listTitle.setShadowLayer(3f, 0f, 1f,
                ContextCompat.getColor(context, R.color.fifty_percent_black))
            binding.listItemCount.setShadowLayer(3f, 0f, 1f,
                ContextCompat.getColor(context, R.color.fifty_percent_black))

            UIBuilder.setSaveImageListener(context, binding.listBackground, thumbnailUrl)
            binding.gradientBackground.visibility = View.VISIBLE
        }

        // Asks for a new layout pass after the background's visibility and content have changed
        // above.
        binding.listBackground.requestLayout()
        // A list video is set up muted as a cover. The source is HLS when the url contains ".m3u8"
        // and a plain url otherwise. Without a video, the holder is told so and any playback is
        // stopped.
        if (post.contentList!!.video != null) {
            // show the video cover, muted
            binding.listVideoCover.visibility = View.VISIBLE
            holder.setHasVideo(true)
            if (post.contentList!!.video.url.contains(".m3u8")) {
                holder.setHlsUrl(post.contentList!!.video.url)
            } else {
                holder.setUrl(post.contentList!!.video.url)
            }
            holder.mute()
        } else {
            binding.listVideoCover.visibility = View.GONE
            holder.setHasVideo(false)
            holder.stopVideo()
        }
        binding.listTitle.setOnClickListener {
            showPost(post)
        }
        binding.listBackground.setOnClickListener {
            showPost(post)
        }
        binding.viewListButton.setOnClickListener {
            showPost(post)
        }
    }

    /**
     * All view parameters are nullable. The container is hidden before the loop, so a post with an
     * empty pins list ends with it hidden.
     */
    private fun setPinnedNote(post: Post, container: View?, title: TextView?, user: TextView?, raftNameTv: TextView?) {
        // Only the first pin is examined, because the loop always breaks after one pass. It is
        // shown only if it belongs to the post's raft and has a comment. With no pins, the
        // container is hidden.
        container?.visibility = View.GONE
        for (pin in post.pins) {
            when {
                // Requires post.raft to be non-null whenever pins exist, because of the !!.
                pin.raftId == post.raft!!.pk && !pin.comment.isNullOrEmpty() -> {
                    container!!.visibility = View.VISIBLE
                    title?.text = pin.comment
                    user?.text = pin.user.firstName
                    raftNameTv?.text = post.raft!!.name
                }
                else -> container!!.visibility = View.GONE
            }
            break
        }
    }

    /**
     * Video rows are stopped when they leave the screen. They stay in handlers, so resumeVideo can
     * still start them later.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Video post rows and event rows are stopped here on recycling.
        if (holder is PostVideoViewHolder) {
            holder.stopVideo()
        } else if (holder is CalendarEventViewHolder) {
            holder.stopVideo()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Must choose from the same list as onBindViewHolder, so the holder type matches the item
     * bound into it.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            // While loading, every row is a loading row whatever the lists hold.
            isLoading -> LOADING_VIEW
            // A mixed entry with contentType "post" is typed from its post, which must be
            // non-null; every other contentType is a shortcut row.
            !mixedContent.isEmpty() -> {
                val entity = mixedContent.get(position)
                when (entity.contentType) {
                    "post" -> getPostViewType(entity.post!!)
                    else -> SHORTCUT_VIEW
                }                         
            }
            else -> getPostViewType(posts[position])
        }
    }

    /**
     * Order matters: an event outranks a poll, a poll outranks a list, and a list outranks images
     * or video. For example, an event with images is EVENT_IMAGE_POST (4), and an event with only
     * a video is EVENT_VIDEO_POST (5).
     */
    private fun getPostViewType(post: Post): Int {
        return when {
            // Within events, images win over video, so an event with both is typed as an image
            // event.
            post.event != null -> when {
                post.images != null && post.images.isNotEmpty() -> EVENT_IMAGE_POST
                post.video != null -> EVENT_VIDEO_POST
                else -> EVENT_POST
            }
            // A post with a poll and images is typed POLL_POST, because the poll check comes
            // before the image check.
            post.poll != null -> POLL_POST
            post.contentList != null -> LIST_POST
            post.images != null && post.images.isNotEmpty() -> IMAGE_POST
            post.video != null -> VIDEO_POST
            else -> {
                // With no images or video object, a post whose urls include an expandedUrl
                // containing ".m3u8" is still typed VIDEO_POST. For example, urls ["a.com",
                // "b/live.m3u8"] give type 2.
                if (post.urls != null) {
                    for (url in post.urls) {
                        if (url.expandedUrl != null && url.expandedUrl.contains(".m3u8")) {
                            return VIDEO_POST
                        }
                    }
                }
                // Anything left over, including a post with null urls, is SIMPLE_POST (0).
                SIMPLE_POST
            }
        }
    }

    /**
     * Replaces the first post with the same pk and refreshes only that row. Nothing happens when
     * no pk matches or when the feed is in mixed mode with posts empty.
     */
    override fun updatePost(post: Post) {
        for (i in posts.indices) {
            if (posts[i].pk == post.pk) {
                posts[i] = post
                notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * Removes the first post whose pk matches and animates only that removal. It does nothing when
     * there is no match.
     */
    fun removePost(post: Post) {
        for (i in posts.indices) {
            if (posts[i].pk == post.pk) {
                posts.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }

    /**
     * Finds the first post whose pk equals postReply.pk, adds one to its reply count, appends the
     * reply, increments myComments, makes the reply the top reply and redraws that row.
     */
    fun updateCommentsInPost(postReply: PostReply) {
        for (i in posts.indices) {
            if (posts[i].pk == postReply.pk) {
                val post = posts[i]
                post.repliesCount = post.repliesCount + 1
                // A null reply list or comments object is replaced with a new one, so the first
                // comment on a post still gets stored.
                val replies: MutableList<PostReply> = if (post.reply == null) ArrayList() else post.reply!!
                replies.add(postReply)
                post.reply = replies
                // The same MyComments object is incremented and then assigned back, which covers
                // the case where a new one was just created.
                val comments: MyComments = if (post.myComments == null) MyComments() else post.myComments
                comments.increment()
                post.myComments = comments
                post.topReply = postReply
                notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * Must agree with getItemViewType and onBindViewHolder on which list is active, or positions
     * would index past the end.
     */
    override fun getItemCount(): Int {
        return when {
            // placeholder rows while loading
            isLoading -> 4
            !mixedContent.isEmpty() -> mixedContent.size
            else -> posts.size
        }
    }

    /**
     * Replaces the whole post list and redraws everything. newPosts must be non-null.
     */
    fun set(newPosts: List<Post>?) {
        posts.clear()
        posts.addAll(newPosts!!)
        notifyDataSetChanged()
    }

    /**
     * Appends posts and reports only the new range. For example, 10 existing and 5 new posts
     * insert positions 10 to 14.
     */
    fun add(newPosts: List<Post>?) {
        val prevCount = posts.size
        posts.addAll(newPosts!!)
        notifyItemRangeInserted(prevCount, newPosts.size)
    }

    /**
     * Appends to the mixed list with the same range reporting as add. It is needed once the
     * adapter is in mixed mode.
     */
    fun addMixedContent(newContent: List<WildcardEntity>?) {
        val prevCount = mixedContent.size
        mixedContent.addAll(newContent!!)
        notifyItemRangeInserted(prevCount, newContent.size)
    }

    /**
     * Inserts into the list without notifying the adapter, so the caller handles the notification.
     */
    fun add(post: Post, position: Int) {
        posts.add(position, post)
    }

    /**
     * Removes by position and redraws every row instead of animating one removal.
     */
    override fun remove(position: Int) {
        posts.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Same pk lookup and single-row removal as removePost. This is the MutablePostsAdapter
     * version.
     */
    override fun remove(post: Post) {
        for (i in posts.indices) {
            if (posts[i].pk == post.pk) {
                posts.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }

    /**
     * Holder for shortcut rows in mixed feeds; bindShortcut reads its binding.
     */
    class ShortcutViewHolder(val binding: ItemShortcutFeedBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Works on every holder ever registered, including rows currently off screen.
     */
    fun stopVideos() {
        for (holder in handlers) {
            // Every registered video holder is muted and paused.
            holder.mute()
            holder.pauseVideo()
        }
    }

    /**
     * Starts playback on every registered holder. Muting is left as stopVideos set it.
     */
    fun resumeVideo() {
        for (holder in handlers) {
            holder.playVideo()
        }
    }

    fun refreshPoll(poll: Poll?) {
        // -1 means no poll row is waiting for an update. indexToUpdate indexes into the list that
        // is shown, and is reset after one use so a second refresh does nothing.
        if (indexToUpdate >= 0) {
            // In mixed mode the entry's post may be null; then only the row is redrawn.
            val post = if (mixedContent.isEmpty()) posts[indexToUpdate] else mixedContent[indexToUpdate].post
            post?.poll = poll
            notifyItemChanged(indexToUpdate)
            indexToUpdate = -1
        }
    }

    /**
     * A null widget is skipped. A profile without an image still gets the click listeners but no
     * init call.
     */
    private fun setupCommentWidget(addCommentWidget: AddCommentWidget?, profile: Profile?, post: Post) {
        addCommentWidget?.let {
            profile?.profileImage?.let { image -> addCommentWidget.init(image.url) }
            // With focus disabled, a tap on the field reaches its click listener and opens the
            // comment view instead of editing inline.
            addCommentWidget.postComment.isFocusable = false
            addCommentWidget.postComment.setOnClickListener {
                newBus.post(OpenCommentView(post))
            }
            addCommentWidget.setOnClickListener {
                newBus.post(OpenCommentView(post))
            }
        }
    }

    /**
     * Does anything only for position 0 while showPostReactionsNudge is true.
     */
    private fun setNudgeView(position: Int, anchorView: View) {
        if (position == 0 && showPostReactionsNudge) {
            anchorView.getViewTreeObserver().
            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    anchorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Holder for the placeholder rows shown while isLoading is true.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View type ids returned by getItemViewType. Each must stay distinct, because
     * onCreateViewHolder and bindEvent switch on these values.
     */
    companion object {
        private const val SIMPLE_POST = 0
        private const val IMAGE_POST = 1
        private const val VIDEO_POST = 2
        private const val EVENT_POST = 3
        private const val EVENT_IMAGE_POST = 4
        private const val EVENT_VIDEO_POST = 5
        private const val POLL_POST = 7
        private const val LIST_POST = 9
        private const val SHORTCUT_VIEW = 11
        private const val LOADING_VIEW = 99

        /**
         * Compact attachment row: the first two attachments get name, icon and download listener,
         * and any further ones collapse into a "+N" label that opens the post. For example, 5
         * attachments show the first two and "+3".
         */
        @JvmStatic
        fun setCompactAttachmentsView(context: Context, profile: Profile?, post: Post, attachmentsList: View?,
                                      firstFile: TextView?, secondFile: TextView?, otherFilesCount: TextView?,
                                      callbackPostClicked: (Post) -> Unit) {
            // No attachments, whether null or empty, hides the whole row. With at least one, the
            // first-file view must be non-null because of the !!.
            if (post.attachments != null && post.attachments.isNotEmpty()) {
                val attachments = post.attachments
                val firstAttachment = attachments[0]
                firstFile?.text = firstAttachment.name
                firstFile?.setCompoundDrawablesWithIntrinsicBounds(
                    AttachmentsAdapter.getIconForExtension(PathUtil.getFileExtension(firstAttachment.name)),
                    0, 0, 0)
                // The second file gets the same treatment only when there are at least two
                // attachments; otherwise its view is hidden.
                setDownloadListener(context, profile, post, firstFile!!, firstAttachment)

                if (attachments.size > 1) {
                    val secondAttachment = attachments[1]
                    secondFile?.text = secondAttachment.name
                    secondFile?.setCompoundDrawablesWithIntrinsicBounds(
                        AttachmentsAdapter.getIconForExtension(PathUtil.getFileExtension(secondAttachment.name)),
                        0, 0, 0)
                    secondFile?.visibility = View.VISIBLE
                    setDownloadListener(context, profile, post, secondFile!!, secondAttachment)
                } else {
                    secondFile?.visibility = View.GONE
                }

                // The count label shows the attachments beyond the first two. For example, 3
                // attachments give "+1", and 2 or fewer hide the label.
                if (attachments.size > 2) {
                    otherFilesCount?.text = "+" + (attachments.size - 2)
                    otherFilesCount?.visibility = View.VISIBLE
                    otherFilesCount?.setOnClickListener {
                        callbackPostClicked(post)
                        BusProvider.getInstance().post(PostClicked(post, false))
                    }
                } else {
                    otherFilesCount?.visibility = View.GONE
                }
                attachmentsList?.visibility = View.VISIBLE
            } else {
                attachmentsList?.visibility = View.GONE
            }
        }

        /**
         * Every tap records an analytics event with the raft info added before any membership or
         * permission check. profile must be non-null at tap time.
         */
        private fun setDownloadListener(context: Context, profile: Profile?, post: Post, view: View, attachment: Attachment) {
            view.setOnClickListener {
                val raft = post.raft
                val track = Track.postFileAction(profile, post, raft, attachment.pk, attachment.name)
                TrackRaft.addRaftInfo(track, raft)
                Analytics.with(context).track(track)
                // Raft members may download; others get a not-member event for the post's raft.
                if (EntityUtils.containsRaft(profile!!.myRafts, raft)) {
                    // The confirmation dialog, and so the download, appears only when write
                    // permission is already granted. The context must be a BaseActivity for this
                    // cast.
                    if ((context as BaseActivity).isWriteStoragePermissionGranted) {
                        ViewUtils.makeAlertDialog(context,
                            context.getString(R.string.download_file),
                            context.getString(R.string.like_download_this_file),
                            R.string.download,
                            DialogInterface.OnClickListener { dialog, _ ->
                                FileUtils.downloadFile(context, attachment.name, attachment.url)
                                dialog.dismiss()
                            },
                            R.string.cancel,
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            }, true).show()
                    }
                } else {
                    BusProvider.getInstance().post(NotRaftMemberEvent(raft))
                }
            }
        }

        /**
         * Writes a remaining-time label and color for a poll end date. With a null view or date it
         * does nothing.
         */
        @JvmStatic
        fun setPollTimeRemaining(context: Context, pollTimeRemaining: TextView?, expirationDate: Date?) {
            if (pollTimeRemaining != null && expirationDate != null) {
                val endTime = expirationDate.time
                val now = Calendar.getInstance().timeInMillis
                val timeDiff: Long = endTime - now
                // TimeUnit conversions truncate, so each unit counts only whole minutes, hours or
                // days. For example, 90 minutes left gives minutesDiff 90, hoursDiff 1 and
                // daysDiff 0.
                val minutesDiff = TimeUnit.MILLISECONDS.toMinutes(timeDiff)
                val hoursDiff = TimeUnit.MILLISECONDS.toHours(timeDiff)
                val daysDiff = TimeUnit.MILLISECONDS.toDays(timeDiff)
                // The first matching bucket wins. Zero or fewer whole minutes means closed, so 30
                // seconds left already shows closed.
                val timeText: String?
                if (minutesDiff <= 0) {
                    timeText = context.getString(R.string.closed)
                    pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
                } else if (minutesDiff < 60) {
                    // Under an hour the label shows minutes in alert red. For example, 45 minutes
                    // gives "45" minutes left.
                    timeText = context.getString(R.string.minutes_left, minutesDiff.toInt())
                    pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.alert_red))
                } else if (hoursDiff < 24) {
                    timeText = context.getString(R.string.hours_left, hoursDiff.toInt())
                    pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.alert_red))
                } else if (daysDiff <= 7) {
                    // From one day up to seven whole days the label shows days in dark grey. For
                    // example, 3 days 5 hours gives 3, and 7 days 23 hours still gives 7.
                    timeText = context.getString(R.string.days_left, daysDiff.toInt())
                    pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
                } else {
                    // From eight whole days on, the label shows the end date formatted as month
                    // abbreviation and day, with the first letter capitalized.
                    val dateLing = SimpleDateFormat("MMM d").format(expirationDate)
                    timeText = context.getString(R.string.ends_on, ViewUtils.capitalizeFirst(dateLing))
                    pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
                }
                pollTimeRemaining.text = timeText
            }
        }
    }
}
