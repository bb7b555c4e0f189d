/*
 * Shows a single post on its own screen. The fragment reads the serialized post from its arguments
 * and stores it on a view model shared with the activity. It then fills the title, body, topics,
 * media, link preview, repost, attachments and action bar, and mounts a comments list as a child
 * fragment. The top-level extension functions on view bindings do the filling, so any binding of
 * the same layout can use them. Adding or removing a comment triggers a callback that adjusts the
 * reply count on the view model's post and redraws the counter. Clicks are turned into events on a
 * shared bus, and a video player, when one exists, follows the fragment's pause, resume and
 * view-destroy callbacks.
 */
package com.dorralia.raftr.isolatedview

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PostAttachmentsAdapter
import com.dorralia.raftr.adapters.PostImagesAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.commentsList.ui.CommentsListFragment
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentPostIsolatedViewBinding
import com.dorralia.raftr.databinding.PostActionBarBinding
import com.dorralia.raftr.databinding.RepostItemCompactBinding
import com.dorralia.raftr.databinding.ViewAttachmentsListBinding
import com.dorralia.raftr.databinding.ViewPostTopicsBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.post.BookmarkPostEvent
import com.dorralia.raftr.events.post.RemoveBookmarkPostEvent
import com.dorralia.raftr.events.posts.PostsFeedTopicFilterEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.preview.setEventInfo
import com.dorralia.raftr.preview.setListInfo
import com.dorralia.raftr.preview.setPollInfo
import com.dorralia.raftr.preview.setPostInfo
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getRaftFromProfile
import com.dorralia.raftr.utils.playVideo
import com.dorralia.raftr.utils.setMultiplePagePager
import com.dorralia.raftr.utils.setUpPostReactions
import com.dorralia.raftr.views.SharePostBottomSheetFragment
import com.dorralia.raftr.widgets.ExoVideoHandler
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PostIsolatedViewFragment : BaseFragment() {

    private lateinit var binding: FragmentPostIsolatedViewBinding

    /**
     * Koin's sharedViewModel scopes the instance to the hosting activity, so the post assigned in
     * onViewCreated is the same object other fragments of that activity see through this view
     * model.
     */
    override val viewModel: IsolatedViewViewModel by sharedViewModel()

    /**
     * Stays null unless setUpVideo ran, which needs a video and no images; the lifecycle overrides
     * reach it only through null-checked calls, so they do nothing for image or text posts.
     */
    private var videoHandler: ExoVideoHandler? =null

    override fun setPresenterInstance(): BaseFragmentPresenter =
        TODO("Not yet implemented")

    override fun onCreateViewEvent(

        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View =
        TODO("Not yet implemented")


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = FragmentPostIsolatedViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The post must have been stored under POST, as newInstance does; requireArguments throws
        // when the fragment has no arguments, and the cast fails if the value is absent.
        val post = requireArguments().getSerializableCompat(POST,  Post::class.java) as Post
        
        // Set before the comments fragment is attached because the added and removed comment
        // callbacks read and change viewModel.post, not the local value.
        viewModel.post = post
        setupPost(post)
        setupPostComments(post)
    }

    private fun setupPostComments(post: Post) {
        // The "add_comment" flag defaults to false when the key is missing; newInstance never
        // writes it, so only callers that add it to the bundle get the keyboard opened.
        val fragment = addCommentsFragment(
            post,
            binding.addCommentWidget,
            binding.usersList,
            requireArguments().getBoolean("add_comment", false),
            {
                onMoreCommentsLoaded()
            },
            {
                onAddedComment()
            },
            {
                onRemovedComment()
            }
        )

        // commitNow runs the transaction synchronously, so the comments list is attached before
        // onViewCreated returns; replace drops whatever fragment already sits in the container.
        this.childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
    }

    fun setupPost(post: Post) {
        // An empty title collapses with GONE so it leaves no gap; its text is still set from the
        // HTML below.
        binding.title.visibility = if (post.title.isNotEmpty()) View.VISIBLE else View.GONE
        binding.title.text = Html.fromHtml(post.title, Html.FROM_HTML_MODE_LEGACY)
        // The body goes through getPostBodyAfterUrl before markup is applied, and the
        // LinkMovementMethod on the next line is what makes the link spans in it respond to taps.
        binding.postText.text = UIBuilder.getMarkedSpanned(requireContext(), UIBuilder.getPostBodyAfterUrl(post))
        binding.postText.movementMethod = LinkMovementMethod.getInstance()


        setupPostTopics(post)

        // Images win over video: a post with both shows only its images, and videoHandler stays
        // null.
        if (!post.images.isNullOrEmpty())
            setUpImage(post)

        else if (post.video != null)
            setUpVideo(post)


        if (post.linkPreview != null)
            UIBuilder.setUpLinkPreview(
                activity,
                post.linkPreview,
                binding.preview.root,
                binding.preview.linkPreviewTitle,
                binding.preview.linkPreviewDescription,
                binding.preview.linkPreviewImage,
                binding.preview.linkPreviewSite
            )

        if (post.repost != null) {
            // The repost card is hidden unless the post carries a repost, so stale content from
            // the layout never shows.
            setupRePost(binding.repostView, post, profile)
        } else
            binding.repostView.root.visibility = View.GONE

        setUpAttachmentsList(binding.postAttachmentsView, post, requireContext(), profile)

        setupPostActionBar(binding.actionBar, post, profile, childFragmentManager)

    }

    private fun setupPostTopics(post: Post) {
        setupPostTopics(binding.topicsView, post.topics)
        binding.topicsView.topic1.setOnClickListener {
            onPostTopicClicked(post)
        }
        // These listeners are set after setupPostTopics, and a view keeps only its latest click
        // listener, so on this screen the labels post TopicsClickedEvent instead of the
        // PostsFeedTopicFilterEvent the extension assigns.
        binding.topicsView.topic1Label.setOnClickListener {
            onPostTopicClicked(post)
        }
        binding.topicsView.topic2.setOnClickListener {
            onPostTopicClicked(post)
        }
        binding.topicsView.topic2Label.setOnClickListener {
            onPostTopicClicked(post)
        }
        binding.topicsView.topic3.setOnClickListener {
            onPostTopicClicked(post)
        }
        binding.topicsView.topic3Label.setOnClickListener {
            onPostTopicClicked(post)
        }
        binding.topicsView.otherTopicsCount.setOnClickListener {
            onPostTopicClicked(post)
        }
    }

    private fun onPostTopicClicked(post: Post) {
        bus.post(TopicsClickedEvent(post))
    }

    private fun setUpImage(post: Post) {
        binding.imagesContainer.visibility = View.VISIBLE
        // One image uses the plain image view, and two or more use the pager with its indicator;
        // for example, three images give a pager of three pages. An event post with one image goes
        // through setUpEventImage with only that first image.
        if(post.images.size == 1) {
            binding.imagePlaceholder.visibility = View.VISIBLE
            binding.image.visibility = View.VISIBLE

            binding.imagesPager.visibility = View.GONE
            binding.imagesIndicatorView.visibility = View.GONE

            if(post.event == null)
                UIBuilder.setUpImage(
                    bus,
                    activity,
                    binding.image,
                    binding.imagePlaceholder,
                    post.images,
                    true
                )
            else
                UIBuilder.setUpEventImage(bus, activity, binding.image, post.images.first())
        } else {
            binding.imagePlaceholder.visibility = View.GONE
            binding.image.visibility = View.GONE

            binding.imagesPager.visibility = View.VISIBLE
            binding.imagesIndicatorView.visibility = View.VISIBLE

            binding.imagesPager.adapter = PostImagesAdapter(post.images)
            binding.imagesIndicatorView.attachToViewPager2(binding.imagesPager)
            requireContext().setMultiplePagePager(binding.imagesPager)
        }
    }

    private fun setUpVideo(post: Post) {
        binding.videoContainer.visibility = View.VISIBLE

        // Height is passed before width; the player view is sized from the video's dimensions
        // before the player is built.
        UIBuilder.resizeVideoView(
            activity,
            post.video!!.height,
            post.video!!.width,
            binding.player
        )

        videoHandler = ExoVideoHandler(requireContext(), binding.player).also {
            it.setListener(PostIsolatedViewFragmentVideoPreparedListener(binding))
        }
        // The URL is loaded into the handler first, and play on the next lines starts it at once,
        // so the video autoplays when the screen opens.
        playVideo(videoHandler, post.video!!.url)
        binding.player.requestFocus()

        videoHandler?.play()

        // The only record of the mute state is which of the two buttons is visible, so both
        // visibilities must change together with the player call.
        binding.videoMuteContainer.setOnClickListener {
            // The visible mute button means sound is on
            if (binding.muteButton.visibility == View.VISIBLE) {
                binding.unmuteButton.visibility = View.VISIBLE
                binding.muteButton.visibility = View.GONE
                videoHandler?.mute()
            } else {
                binding.unmuteButton.visibility = View.GONE
                binding.muteButton.visibility = View.VISIBLE
                videoHandler?.unmute()
            }
        }
        binding.playerContainer.setOnClickListener {
            bus.post(OnVideoClicked(post.video!!))
        }

        // A null or empty downloadUrl hides the download button, but the listener is attached
        // either way.
        binding.downloadVideoButton.visibility = if (post.video!!.downloadUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        ImageUtils.setVideoDownloadListener(requireContext(), binding.downloadVideoButton, post)
    }

    private fun onMoreCommentsLoaded() {
        // Scrolls the whole post scroll view to its bottom each time the comments list reports
        // another loaded batch.
        binding.postScrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun onAddedComment() {
        // repliesCount must be non-null here or the !! throws; a count of 4 becomes 5, and
        // setRepliesCount redraws the counter text.
        viewModel.post.repliesCount =  viewModel.post.repliesCount!! + 1
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    private fun onRemovedComment() {
        // A count of 1 becomes 0, and setRepliesCount then hides the counter because it shows only
        // positive counts.
        viewModel.post.repliesCount =  viewModel.post.repliesCount!! - 1
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    override fun onPause() {
        super.onPause()
        // Pausing here stops playback while the screen is hidden; onResume restarts it, including
        // on the first resume after setup.
        videoHandler?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoHandler?.play()
    }

    /** The player is bound to this view, so it is released with it; a new view builds its own. */
    override fun onDestroyView() {
        videoHandler?.release()
        // Clearing the field lets the null-checked calls in onPause and onResume skip a released
        // player.
        videoHandler = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The same key is written by newInstance and read back in onViewCreated.
         */
        private const val POST = "POST"

        fun newInstance(post: Post): PostIsolatedViewFragment {
            val args = Bundle()
            args.putSerializable(POST, post)
            val fragment = PostIsolatedViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

/**
 * A null or empty list hides the whole row. Otherwise up to three topics are shown with their
 * emoji and name, and any beyond that are summarized as "+N". For example, five topics show the
 * first three and "+2". Each branch sets the visibility of every later slot, so a reused binding
 * drops topics left over from a longer list.
 */
fun ViewPostTopicsBinding.setupPostTopics(topics: List<Topic>?){
    if(topics != null && topics.isNotEmpty()) {
        root.visibility = View.VISIBLE
        val firstTopic = topics[0]
        topic1.text = firstTopic.iconEmoji
        topic1Label.text = firstTopic.name

        if (topics.size > 1) {
            val secondTopic = topics[1]
            topic2.text = secondTopic.iconEmoji
            topic2Label.text = secondTopic.name
            topic2.visibility = View.VISIBLE
            topic2Label.visibility = View.VISIBLE

            if (topics.size > 2) {
                val thirdTopic = topics[2]
                topic3.text = thirdTopic.iconEmoji
                topic3Label.text = thirdTopic.name
                topic3.visibility = View.VISIBLE
                topic3Label.visibility = View.VISIBLE

                if (topics.size > 3) {
                    // Counts only the topics past the first three; with four topics this gives
                    // "+1".
                    val otherCount = topics.size - 3
                    otherTopicsCount.visibility = View.VISIBLE
                    otherTopicsCount.text = "+$otherCount"
                } else {
                    // Hide "other" view if there are only 3 topics
                    otherTopicsCount.visibility = View.GONE
                }
            } else {
                // Hide third topic if there are only two topics
                topic3.visibility = View.GONE
                topic3Label.visibility = View.GONE
                otherTopicsCount.visibility = View.GONE
            }
        } else {
            // Hide second and third topics if there's only one topic
            topic2.visibility = View.GONE
            topic2Label.visibility = View.GONE
            topic3.visibility = View.GONE
            topic3Label.visibility = View.GONE
            otherTopicsCount.visibility = View.GONE
        }
        // Each label posts a PostsFeedTopicFilterEvent with no topic attached, so the event does
        // not say which label was tapped.
        topic1Label.setOnClickListener{
            BusProvider.getInstance().post(PostsFeedTopicFilterEvent())
        }

        topic2Label.setOnClickListener{
            BusProvider.getInstance().post(PostsFeedTopicFilterEvent())
        }

        topic3Label.setOnClickListener{
            BusProvider.getInstance().post(PostsFeedTopicFilterEvent())
        }
    } else {
        root.visibility = View.GONE
    }
}

fun PostActionBarBinding.setRepliesCount(post: Post){
    // A null or zero count hides the counter. getQuantityString picks the plural form from the
    // count and also formats the count into the text, so 1 and 5 can read differently.
    if (post.repliesCount != null && post.repliesCount!! > 0) {
        postCommentCounter.text = root.context.resources.getQuantityString(
            R.plurals.comments_count,
            post.repliesCount!!,
            post.repliesCount
        )
        postCommentCounter.visibility = View.VISIBLE
    } else {
        postCommentCounter.visibility = View.GONE
    }
}

fun PostActionBarBinding.setupPostViewCount(post:Post) {
    // A view count of 0 hides the label, though its text is still formatted.
    viewsCount.visibility = if(post.viewCount > 0) View.VISIBLE else View.GONE
    viewsCount.text = root.context.getString(R.string.view_counts, post.viewCount.toString())

}

/**
 * Builds a comments list for the post and hands it views that live in the caller's layout. It also
 * wraps the caller's three callbacks. The returned fragment is not attached; the caller must add
 * it to a fragment manager, as setupPostComments does.
 */
fun addCommentsFragment(
    post: Post,
    addCommentWidget: AddCommentWidget,
    usersList: RecyclerView,
    addComment: Boolean,
    callbackCommentsLoaded: () -> Unit,
    callbackAddedComment: () -> Unit,
    callbackRemovedComment: () -> Unit,
): CommentsListFragment {
    val commentsFragment = CommentsListFragment.newInstance(post, true).apply {
        this.addCommentWidget = addCommentWidget
        this.usersList = usersList
        // The input widget is made visible whether or not addComment is set; the flag only
        // controls focusing and the keyboard.
        addCommentWidget.visibility = View.VISIBLE

        callbackMoreCommentsReceived = {
            callbackCommentsLoaded()
        }

        callbackCommentsShowed = {
            // Perform actions after comments are shown
            if (addComment) {
                // Runs on the main thread 500 ms after the comments are shown, then focuses the
                // input and opens the keyboard.
                Handler(Looper.getMainLooper()).postDelayed({
                    addCommentWidget.postComment.requestFocus()
                    ViewUtils.showKeyboard(addCommentWidget.context)
                }, 500L)
            }
        }

        this.callbackAddedComment = {
            callbackAddedComment()
        }
        this.callbackRemovedComment = {
            callbackRemovedComment()
        }

    }
    return commentsFragment
}

/**
 * All four containers are hidden first and then exactly one is shown. The when order sets
 * priority: event, then list, then poll, then plain post. For example, a repost with both a poll
 * and an event shows the event card.
 */
fun RepostItemCompactBinding.setupRePost(post: Post, profile: Profile){
    root.visibility = View.VISIBLE

    postRepostContainer.root.visibility = View.GONE
    listRepostContainer.root.visibility = View.GONE
    pollRepostContainer.root.visibility = View.GONE
    eventRepostContainer.root.visibility = View.GONE

    // Tapping anywhere on the card posts PostClicked for the reposted post, not the outer one,
    // with false as its second argument.
    root.setOnClickListener { BusProvider.getInstance().post(PostClicked(post.repost, false)) }
    when {
        post.repost.event != null -> {
            post.repost.let { setEventInfo(eventRepostContainer, it, profile) }
            eventRepostContainer.root.visibility = View.VISIBLE
        }

        post.repost.contentList != null -> {
            post.repost.let { setListInfo(listRepostContainer, it) }
            listRepostContainer.root.visibility = View.VISIBLE
        }

        post.repost.poll != null -> {
            post.repost.let { setPollInfo(pollRepostContainer, it) }
            pollRepostContainer.root.visibility = View.VISIBLE
        }

        else -> {
            post.repost.let { setPostInfo(postRepostContainer, it) }
            postRepostContainer.root.visibility = View.VISIBLE
        }
    }
}

fun ViewAttachmentsListBinding.setUpAttachmentsList(
    post: Post,
    context: Context,
    profile: Profile,
) {
    // A null or empty attachment list hides the list; otherwise a new adapter is built for each
    // call.
    if (post.attachments != null && post.attachments?.isNotEmpty() == true) {
        val postAttachmentAdapter = PostAttachmentsAdapter(context, profile, post)
        postAttachments.adapter = postAttachmentAdapter
        postAttachments.visibility = View.VISIBLE
    } else {
        postAttachments.visibility = View.GONE
    }
}

fun PostActionBarBinding.setupPostActionBar(
    post: Post,
    profile: Profile,
    fragmentManager: FragmentManager
) {

    // Sharing is open only to members of the post's raft; other users get a NotRaftMemberEvent.
    // The share menu opens and the share is tracked only for members.
    postShareContainer.setOnClickListener {
        when {
            EntityUtils.containsRaft(profile.myRafts, post.raft) -> {
                onShareClicked(post, profile, fragmentManager)
                trackPostShared(post, profile, root.context)
            }
            else -> BusProvider.getInstance().post(NotRaftMemberEvent(post.raft))
        }
    }

    // The icon and its click event are chosen once from isBookmark; a click only posts an event,
    // and nothing here swaps the icon afterwards.
    if (post.isBookmark) {
        postBookmarkIcon.setImageResource(R.drawable.ic_bookmark_solid)

        postBookmarkIcon.setOnClickListener { BusProvider.getInstance().post(RemoveBookmarkPostEvent(post.pk.toString())) }
    } else {
        postBookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline)

        postBookmarkIcon.setOnClickListener { BusProvider.getInstance().post(BookmarkPostEvent(post)) }
    }


    setUpPostReactions(profile, post, this, fragmentManager)
    setupComments(post, profile)
    setupPostViewCount(post)
    // Computed after reactions, comments and view count have set their visibilities, because the
    // separator shows only when the react text or the comment counter is visible.
    separator.visibility = if(postReactText.isVisible || postCommentCounter.isVisible) View.VISIBLE else View.GONE

}

private fun trackPostShared(
    post: Post,
    profile: Profile,
    context: Context
) {
    // Every share tracked from this action bar uses the fixed page name "Event Isolated".
    Analytics.with(context).track(
        TrackPosts.onPostShared(
            profile = profile,
            post = post,
            pageName = "Event Isolated",
        )
    )
}

private fun onShareClicked(
    post: Post,
    profile: Profile,
    fragmentManager: FragmentManager
) {
    val currentRaft =
        getRaftFromProfile(post.raft.pk, profile.myRafts)
    // True only for posts that are not events, in a raft where the user is a leader or co-leader;
    // a raft missing from profile.myRafts gives null and therefore false.
    val menuDebugSuperAdminOnly =
        if (post.event == null) (currentRaft?.userIsLeaderOrCoLeader() == true) else false

    SharePostBottomSheetFragment.newInstance(menuDebugSuperAdminOnly, post)
        .show(fragmentManager, "SharePostMenu")
}

private fun PostActionBarBinding.setupComments(
    post: Post,
    profile: Profile,
) {
    // Members get the shared comments listener, and the !! requires getOnCommentsClickedListener
    // to return one. Non-members get a listener that posts NotRaftMemberEvent, and the same
    // listener is set on both the icon and the counter.
    val commentClickListener = if (EntityUtils.containsRaft(profile.myRafts, post.raft))
        UIBuilder.getOnCommentsClickedListener(post, BusProvider.getInstance())!!
    else
        View.OnClickListener { BusProvider.getInstance().post(NotRaftMemberEvent(post.raft)) }

    postCommentIcon.setOnClickListener(commentClickListener)

    postCommentCounter.setOnClickListener(commentClickListener)

    setRepliesCount(post)

    separator.visibility = if(postReactText.isVisible || postCommentCounter.isVisible) View.VISIBLE else View.GONE
}
