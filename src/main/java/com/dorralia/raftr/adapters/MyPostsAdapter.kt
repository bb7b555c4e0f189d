/*
 * A RecyclerView adapter that turns a list of Post objects into feed cards and routes taps to a
 * callback and to an event bus. onBindViewHolder fills one card top to bottom: the author header,
 * an optional repost drawn into one of three nested containers, the topics label, then one of a
 * poll, a content list, or a title and body, followed by reactions, comment and share actions,
 * media, counters, attachments and the comment widget. Every branch sets or resets the views it
 * touches, because holders are reused for other posts. set, add and remove change the backing list
 * and then notify the RecyclerView. The nested view holder finds its child views through
 * ButterKnife fields on the same root that its view binding wraps.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.databinding.MyPostItemBinding
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.isolatedview.getListDefaultIcon
import com.dorralia.raftr.isolatedview.getListItemsCountLabel
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.setUpPostReactions
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.views.ExpandableTextView
import java.util.Calendar

/**
 * The primary constructor is private and is only called by the secondary one, so
 * callbackPostClicked is always set before any bind runs. posts is nullable so that set can
 * replace it with null, which getItemCount treats as an empty list.
 */
class MyPostsAdapter private constructor(private val context: Context, private var posts: MutableList<Post>?)
    : RecyclerView.Adapter<MyPostsAdapter.MyPostViewHolder>() {

    private var showTopReply = true
    /**
     * When null, no reactions bar is set up and the comment widget gets no avatar; the attachments
     * helper also receives it as is.
     */
    private var profile: Profile? = null
    /**
     * Every click handler in this adapter posts its event on this bus instance.
     */
    private val newBus = BusProvider.instance
    /**
     * Set only by the secondary constructor. It is called on taps on the poll, list, title and
     * body, and by attachment taps.
     */
    private lateinit var callbackPostClicked: (post: Post) -> Unit

    /**
     * This is the public way to build the adapter. It delegates the context and list to the
     * private constructor and then stores the display options and the click callback.
     */
    constructor(context: Context, profile: Profile?, posts: MutableList<Post>, showTopReply: Boolean,
                callbackPostClicked: (post: Post) -> Unit) : this(context, posts) {
        this.showTopReply = showTopReply
        this.profile = profile
        this.callbackPostClicked = callbackPostClicked
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyPostViewHolder {
        // attachToParent is false because the RecyclerView adds the item view itself.
        val binding = MyPostItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MyPostViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MyPostViewHolder, position: Int) {
        // posts is non-null here in practice: when it is null, getItemCount returns 0 and no
        // position is ever bound.
        val post = posts!![position]
        ThemeUtils.setTextColor(holder.userName, ColorHelper.backgroundColor)
        loadUsingSharp(post.author.profileImage.url, holder.profileImage, R.dimen.sharp_square_thumbnail_size, context)
        UIBuilder.setUpTimestamp(post.timestamp, holder.created)
        holder.userName.text = post.author.name

        // Set up reposted post
        val repostView = holder.repostView
        // A repost fills exactly one of three containers inside repostView. An event takes
        // priority over a content list, and anything else is drawn as a plain post. The two unused
        // containers are hidden so that a reused holder does not keep showing a container from a
        // different kind of repost.
        if (post.repost != null) {
            repostView.visibility = View.VISIBLE
            val eventRepostContainer = repostView.findViewById<View>(R.id.event_repost_container)
            val listRepostContainer = repostView.findViewById<View>(R.id.list_repost_container)
            val postRepostContainer = repostView.findViewById<View>(R.id.post_repost_container)

            when {
                post.repost.event != null -> {
                    // Setup event repost
                    val firstProfileImage = eventRepostContainer.findViewById<ImageView>(R.id.first_profile_image)
                    val secondProfileImage = eventRepostContainer.findViewById<ImageView>(R.id.second_profile_image)
                    val eventItemCompactRaft = eventRepostContainer.findViewById<TextView>(R.id.event_item_compact_raft)
                    val eventItemCompactDay = eventRepostContainer.findViewById<TextView>(R.id.event_item_compact_day)
                    val eventItemCompactTitle = eventRepostContainer.findViewById<TextView>(R.id.event_item_compact_title)
                    val location = eventRepostContainer.findViewById<TextView>(R.id.location)
                    val eventItemCompactImageContainer = eventRepostContainer.findViewById<View>(R.id.event_item_compact_image_container)
                    val eventItemCompactImage = eventRepostContainer.findViewById<ImageView>(R.id.event_item_compact_image)
                    val eventItemCompactVideoPlayPlaceholder = eventRepostContainer.findViewById<ImageView>(R.id.event_item_compact_video_play_placeholder)

                    // Of the three repost layouts, only the event one receives the viewer profile.
                    UIBuilder.setUpEventRepostView(context, BusProvider.instance, profile,
                            post.repost, eventRepostContainer, firstProfileImage, secondProfileImage,
                            eventItemCompactRaft, eventItemCompactDay, eventItemCompactTitle, location,
                            eventItemCompactImageContainer, eventItemCompactImage, eventItemCompactVideoPlayPlaceholder)
                    listRepostContainer.visibility = View.GONE
                    postRepostContainer.visibility = View.GONE
                }
                post.repost.contentList != null -> {
                    // Setup list repost
                    val postProfileImage = listRepostContainer.findViewById<ImageView>(R.id.post_profile_image)
                    val postAuthorName = listRepostContainer.findViewById<TextView>(R.id.post_author_name)
                    val postTimestamp = listRepostContainer.findViewById<TextView>(R.id.post_timestamp)
                    val listIcon = listRepostContainer.findViewById<ImageView>(R.id.list_icon)
                    val listIconEmoji = listRepostContainer.findViewById<TextView>(R.id.list_icon_emoji)
                    val listItemCount = listRepostContainer.findViewById<TextView>(R.id.list_item_count)
                    val listTitle = listRepostContainer.findViewById<TextView>(R.id.list_title)
                    val listBackground = listRepostContainer.findViewById<ImageView>(R.id.list_background)
                    val gradientBackground = listRepostContainer.findViewById<View>(R.id.gradient_background)
                    UIBuilder.setUpListRepostView(context, BusProvider.instance, post.repost,
                            listRepostContainer, postAuthorName, postProfileImage, postTimestamp, listTitle,
                            listItemCount, listIconEmoji, listIcon, listBackground, gradientBackground)
                    eventRepostContainer.visibility = View.GONE
                    postRepostContainer.visibility = View.GONE
                }
                else -> {
                    // Set up post repost
                    val postAuthorName = postRepostContainer.findViewById<TextView>(R.id.post_author_name)
                    val postTimestamp = postRepostContainer.findViewById<TextView>(R.id.post_timestamp)
                    val postBody = postRepostContainer.findViewById<ExpandableTextView>(R.id.post_body)
                    val pollText = postRepostContainer.findViewById<TextView>(R.id.poll_text)
                    val pollLinkButton = postRepostContainer.findViewById<View>(R.id.poll_link_button)
                    val answerPollLabel = postRepostContainer.findViewById<TextView>(R.id.answer_poll_label)
                    val pollVotes = postRepostContainer.findViewById<TextView>(R.id.poll_votes)
                    val pollDot = postRepostContainer.findViewById<TextView>(R.id.poll_dot)
                    val pollTimeRemaining = postRepostContainer.findViewById<TextView>(R.id.poll_time_remaining)
                    val postImageContainer = postRepostContainer.findViewById<View>(R.id.post_image_container)
                    val postImageThumbnail = postRepostContainer.findViewById<ImageView>(R.id.post_image_thumbnail)
                    val extraCount = postRepostContainer.findViewById<TextView>(R.id.extra_count)
                    val postVideoPlayPlaceholder = postRepostContainer.findViewById<ImageView>(R.id.post_video_play_placeholder)
                    // null fills the profile image slot, because the post repost container looks
                    // up no profile image view.
                    UIBuilder.setUpPostRepostView(context, BusProvider.instance, post.repost,
                            postRepostContainer, postAuthorName, null, postTimestamp, postBody, pollText,
                            pollLinkButton, answerPollLabel, pollVotes, pollDot, pollTimeRemaining, postImageContainer,
                            postImageThumbnail, extraCount, postVideoPlayPlaceholder)
                    eventRepostContainer.visibility = View.GONE
                    listRepostContainer.visibility = View.GONE
                }
            }
        } else {
            // Without a repost, the whole nested block is hidden, whatever state its containers
            // were left in.
            repostView.visibility = View.GONE
        }

        // Set up topics label
        if (post.topics != null && post.topics.isNotEmpty()) {
            holder.topic.visibility = View.VISIBLE
            holder.topicDot.visibility = View.VISIBLE

            // With several topics, the label shows the first name plus a count of the rest. For
            // topics [A, B, C], the format gets "A" and 2. Only this case is clickable, posting
            // TopicsClickedEvent. A single topic is grey, and its listener is cleared.
            if (post.topics.size > 1) {
                ThemeUtils.setTextColor(holder.topic, ColorHelper.primaryColor)
                val formatString = context.getString(R.string.topics_count)
                val topicsString = String.format(formatString, post.topics[0].name, post.topics.size - 1)
                holder.topic.text = topicsString
                holder.topic.setOnClickListener { newBus.post(TopicsClickedEvent(post)) }
            } else {
                holder.topic.text = post.topics[0].name
                holder.topic.setTextColor(ContextCompat.getColor(context, R.color.grey))
                holder.topic.setOnClickListener(null)
            }
        } else {
            holder.topic.visibility = View.GONE
            holder.topic.setOnClickListener(null)
            holder.topicDot.visibility = View.GONE
        }

        // All three content blocks start hidden, so only the branch chosen below becomes visible.
        // A poll wins over a content list, and a content list wins over a title and body.
        holder.title.visibility = View.GONE
        holder.body.visibility = View.GONE
        holder.pollText.visibility = View.GONE
        holder.pollLinkButton.visibility = View.GONE
        holder.listViewContainer.visibility = View.GONE
        if (post.poll != null) {
            //show poll
            holder.pollText.visibility = View.VISIBLE
            holder.pollLinkButton.visibility = View.VISIBLE
            val poll = post.poll
            holder.pollText.text = UIBuilder.getMarkedSpanned(context, newBus, UIBuilder.getPollTitleAfterUrl(poll))
            // voteCount is passed twice: once to pick the plural form and once as the format
            // argument.
            holder.pollVotes.text = context.resources.getQuantityString(
                    R.plurals.votes_count, poll.voteCount, poll.voteCount)
            // A poll counts as closed once its end time is at or before now. An end date 1000 ms
            // in the past gives a difference of -1000, which takes the closed branch.
            if (poll.endDate.time - Calendar.getInstance().timeInMillis <= 0) { // If poll is closed
                holder.pollText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poll_solid, 0, 0, 0)
                holder.pollLinkButton.setBackgroundResource(R.drawable.rounded_closed_poll_background)
                holder.answerPollLabel.setText(R.string.see_results)
                holder.pollTimeRemaining.setText(R.string.closed)
                holder.pollTimeRemaining.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
            } else {
                // An open poll gets a purple-tinted poll icon in place of the plain drawable that
                // the closed branch sets.
                val pollIcon = ContextCompat.getDrawable(context, R.drawable.ic_poll_solid)
                pollIcon!!.setTint(ContextCompat.getColor(context, R.color.active_poll_purple))
                holder.pollText.setCompoundDrawablesWithIntrinsicBounds(pollIcon, null, null, null)
                holder.pollDot.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
                // With no vote yet, the user is asked to answer. After voting, the button reads
                // "open poll" and uses the same background as a closed poll.
                if (poll.myVote == null) {
                    holder.answerPollLabel.setText(R.string.answer_poll)
                    holder.pollLinkButton.setBackgroundResource(R.drawable.rounded_poll_background)
                } else {
                    holder.answerPollLabel.setText(R.string.open_poll)
                    holder.pollLinkButton.setBackgroundResource(R.drawable.rounded_closed_poll_background)
                }
                ThemeUtils.setTextColor(holder.answerPollLabel, ColorHelper.backgroundColor)
                holder.pollVotes.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
                PostsAdapter.setPollTimeRemaining(context, holder.pollTimeRemaining, poll.endDate)
            }
            // The button and the poll text behave the same: the callback runs first, then
            // PostClicked is posted with false.
            holder.pollLinkButton.setOnClickListener {
                callbackPostClicked(post)
                newBus.post(PostClicked(post, false))
            }
            holder.pollText.setOnClickListener {
                callbackPostClicked(post)
                newBus.post(PostClicked(post, false))
            }
        } else if (post.contentList != null) {
            holder.listViewContainer.visibility = View.VISIBLE
            holder.listViewContainer.setOnClickListener {
                callbackPostClicked(post)
                newBus.post(PostClicked(post, false))
            }
            val contentList = post.contentList
            // clipToOutline clips the background image to the container's outline shape.
            holder.listViewContainer.clipToOutline = true
            holder.listTitle.text = contentList.title
            holder.listItemCount.text = getListItemsCountLabel(contentList, context.resources)
            // With no emoji (null or empty), the default icon for the list is shown instead.
            if (TextUtils.isEmpty(contentList.iconEmoji)) {
                holder.listIcon.visibility = View.VISIBLE
                holder.listIcon.setImageResource(getListDefaultIcon(contentList))
                holder.listIconEmoji.visibility = View.GONE
            } else {
                holder.listIcon.visibility = View.GONE
                holder.listIconEmoji.visibility = View.VISIBLE
                holder.listIconEmoji.text = contentList.iconEmoji
            }

            // An image is preferred over a video. With media, the video's thumbnail is used as the
            // background, and the text turns white with a shadow so it stays readable over the
            // picture.
            if (contentList.image != null || contentList.video != null) {
                // Has image or video
                val listImageUrl = if (contentList.image != null) {
                    contentList.image.url
                } else contentList.video.thumbnail.url

                //load list background image and adjust text colors
                loadUsingSharp(listImageUrl, holder.listBackgroundImage, R.dimen.explore_item_width, R.dimen.explore_item_height, context)
                holder.listItemCount.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.listTitle.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.listTitle.setShadowLayer(3f, 0f, 1f, ContextCompat.getColor(context, R.color.fifty_percent_black))
                holder.listItemCount.setShadowLayer(3f, 0f, 1f, ContextCompat.getColor(context, R.color.fifty_percent_black))
                holder.gradientBackground.visibility = View.VISIBLE

            } else {
                // Does not have image, reset drawables and colors from recycler view
                holder.listBackgroundImage.setImageResource(0)

                holder.listItemCount.setTextColor(ContextCompat.getColor(context, R.color.grey))
                holder.listTitle.setTextColor(ContextCompat.getColor(context, R.color.black))

                val transparent = ContextCompat.getColor(context, R.color.transparent)
                holder.listTitle.setShadowLayer(0f, 0f, 0f, transparent)
                holder.listItemCount.setShadowLayer(0f, 0f, 0f, transparent)

                holder.gradientBackground.visibility = View.GONE
            }
        } else {
            // Set up if post title
            if (!TextUtils.isEmpty(post.title)) {
                holder.title.visibility = View.VISIBLE
                holder.title.text = Html.fromHtml(post.title, Html.FROM_HTML_MODE_LEGACY)
                holder.title.setOnClickListener {
                    callbackPostClicked(post)
                    newBus.post(PostClicked(post, false))
                }

                // Long titles get a smaller size. A 200-character title is drawn at 16, and a
                // 150-character title at 20. The setter takes scaled pixels.
                if (post.title.length > 150) {
                    holder.title.textSize = 16f
                } else {
                    holder.title.textSize = 20f
                }
            } else {
                holder.title.visibility = View.GONE
            }
            holder.body.visibility = View.VISIBLE
            val bodyText = UIBuilder.getPostBodyAfterUrl(post)
            // LinkMovementMethod makes link spans in the marked body text respond to taps.
            holder.body.movementMethod = LinkMovementMethod.getInstance()
            holder.body.text = UIBuilder.getMarkedSpanned(context, newBus, bodyText)
            holder.body.setOnClickListener {
                callbackPostClicked(post)
                newBus.post(PostClicked(post, false))
            }
        }

        // Reactions need a fragment manager, which is taken by casting the adapter's context. That
        // context must therefore be an AppCompatActivity, or the cast throws.
        if (profile != null) {
            val supportFragmentManager = (context as AppCompatActivity).supportFragmentManager
            setUpPostReactions(profile!!, post,
                    holder.binding.actionBar, supportFragmentManager)
        }

        // Comment
        holder.commentIcon.setOnClickListener(UIBuilder.getOnCommentsClickedListener(post, newBus))
        holder.commentCounter.setOnClickListener(UIBuilder.getOnCommentsClickedListener(post, newBus))

        // Share
        holder.shareContainer.setOnClickListener { newBus.post(OnShareClick(post, false)) }

        // Images take priority over video, and only the first image is shown. With neither, the
        // media block is hidden and the image's click listener is cleared for reuse.
        if (post.images != null && post.images.isNotEmpty()) {
            holder.imageContainer.visibility = View.VISIBLE
            holder.playPlaceholder.visibility = View.GONE
            UIBuilder.setUpCompactImage(newBus, context, holder.image, post.images.first().url)
        } else if (post.video != null) {
            holder.imageContainer.visibility = View.VISIBLE
            holder.playPlaceholder.visibility = View.VISIBLE
            UIBuilder.setUpCompactVideo(newBus, context, holder.image, post.video)
        } else {
            holder.imageContainer.visibility = View.GONE
            holder.playPlaceholder.visibility = View.GONE
            holder.image.setOnClickListener(null)
        }

        // Replies counter
        if (post.repliesCount != null) {
            if (post.repliesCount > 0) {
                holder.commentCounter.visibility = View.VISIBLE
                holder.commentCounter.text = context.resources.getQuantityString(
                        R.plurals.replies_count, post.repliesCount, post.repliesCount)
            } else {
                holder.commentCounter.visibility = View.GONE
            }
        } else {
            holder.commentCounter.visibility = View.GONE
        }

        if (post.isBookmark) {
            holder.bookmarkIcon.visibility = View.VISIBLE
        } else {
            holder.bookmarkIcon.visibility = View.GONE
        }

        // Set Attachments
        PostsAdapter.setCompactAttachmentsView(context, profile, post, holder.attachmentsList,
                holder.firstFile, holder.secondFile, holder.otherFilesCount) { _post: Post -> callbackPostClicked(_post) }

        // Add comment widget
        holder.addCommentWidget?.apply {
            if (profile != null && profile!!.profileImage != null) {
                init(profile!!.profileImage.url)
            }
            postComment.focusable = View.NOT_FOCUSABLE
            postComment.setOnClickListener { newBus.post(OpenCommentView(post)) }
            setOnClickListener { newBus.post(OpenCommentView(post)) }
        }
    }

    /**
     * A null list counts as empty, which keeps onBindViewHolder from being called on it.
     */
    override fun getItemCount(): Int  = posts?.size ?: 0

    /**
     * This replaces the list reference itself, not its contents, and redraws every row.
     */
    fun set(newPosts: MutableList<Post>?) {
        posts = newPosts
        notifyDataSetChanged()
    }

    fun add(newPosts: List<Post>?) {
        // Throws NullPointerException if posts or newPosts is null. currentIndex is the old size,
        // where the new posts start.
        val currentIndex = posts!!.size
        posts!!.addAll(newPosts!!)
        // With 10 existing posts and 5 new ones, this notifies an insert of 5 rows starting at
        // position 10.
        notifyItemRangeInserted(currentIndex, newPosts.size)
    }

    /**
     * Inserting shifts every later row, and the whole list is refreshed rather than only the one
     * inserted row being notified.
     */
    fun add(post: Post, position: Int) {
        posts!!.add(position, post)
        notifyDataSetChanged()
    }

    /**
     * Removing shifts later rows up, and everything is redrawn. An index outside the list throws
     * from removeAt.
     */
    fun remove(position: Int) {
        posts!!.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * The binding is kept because the reactions setup reads its actionBar. All other child views
     * come from ButterKnife fields bound to itemView, which is binding.root.
     */
    class MyPostViewHolder(val binding: MyPostItemBinding) : RecyclerView.ViewHolder(binding.root){

        @BindView(R.id.post_react_image)
        lateinit var reactImage: ImageView

        //post raft name
        @BindView(R.id.post_raft)
        lateinit var userName: TextView

        //profile image
        @BindView(R.id.profile_image)
        lateinit var profileImage: ImageView

        //post raft topic label
        @BindView(R.id.post_raft_topic)
        lateinit var topic: TextView

        @BindView(R.id.post_raft_dot)
        lateinit var topicDot: TextView

        //post title
        @BindView(R.id.post_title)
        lateinit var title: TextView

        //post created
        @BindView(R.id.post_created)
        lateinit var created: TextView

        //post comments layout
        @BindView(R.id.post_comment_counter)
        lateinit var commentCounter: TextView

        @BindView(R.id.post_comment_icon)
        lateinit var commentIcon: ImageView

        @BindView(R.id.post_share_container)
        lateinit var shareContainer: View

        //post content
        @BindView(R.id.post_body)
        lateinit var body: ExpandableTextView

        @BindView(R.id.post_image_container)
        lateinit var imageContainer: LinearLayout

        @BindView(R.id.post_image)
        lateinit var image: ImageView

        @BindView(R.id.post_video_play_placeholder)
        lateinit var playPlaceholder: ImageView

        @BindView(R.id.list_header)
        lateinit var listViewContainer: View

        @BindView(R.id.list_icon)
        lateinit var listIcon: ImageView

        @BindView(R.id.list_icon_emoji)
        lateinit var listIconEmoji: TextView

        @BindView(R.id.list_title)
        lateinit var listTitle: TextView

        @BindView(R.id.list_item_count)
        lateinit var listItemCount: TextView

        @BindView(R.id.list_background)
        lateinit var listBackgroundImage: ImageView

        @BindView(R.id.gradient_background)
        lateinit var gradientBackground: View

        @BindView(R.id.poll_text)
        lateinit var pollText: TextView

        @BindView(R.id.poll_link_button)
        lateinit var pollLinkButton: View

        @BindView(R.id.poll_votes)
        lateinit var pollVotes: TextView

        @BindView(R.id.poll_dot)
        lateinit var pollDot: TextView

        @BindView(R.id.poll_time_remaining)
        lateinit var pollTimeRemaining: TextView

        @BindView(R.id.answer_poll_label)
        lateinit var answerPollLabel: TextView

        @BindView(R.id.repost_view)
        lateinit var repostView: View

        @BindView(R.id.post_attachments)
        lateinit var attachmentsList: View

        @BindView(R.id.first_file)
        lateinit var firstFile: TextView

        @BindView(R.id.second_file)
        lateinit var secondFile: TextView

        @BindView(R.id.other_files_count)
        lateinit var otherFilesCount: TextView

        @BindView(R.id.addCommentWidget)
        lateinit var addCommentWidget: AddCommentWidget

        @BindView(R.id.bookmark_icon)
        lateinit var bookmarkIcon: View

        /**
         * Binding in init fills every lateinit field once per holder, before onBindViewHolder
         * reads any of them. Any id missing from the layout would fail here.
         */
        init {
            ButterKnife.bind(this, itemView)
        }
    }
}
