package com.dorralia.raftr.isolatedview

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PostImagesAdapter
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentPostIsolatedViewBinding
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.playVideo
import com.dorralia.raftr.utils.setMultiplePagePager
import com.dorralia.raftr.widgets.ExoVideoHandler
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PostIsolatedViewFragment : BaseFragment() {

    private lateinit var binding: FragmentPostIsolatedViewBinding

    override val viewModel: IsolatedViewViewModel by sharedViewModel()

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

        // The argument must be stored under POST by newInstance; requireArguments throws if the
        // fragment has no arguments.
        val post = requireArguments().getSerializableCompat(POST,  Post::class.java) as Post
        
        // The post is stored in the activity-scoped view model first, because the comment
        // callbacks read and update it there instead of the local copy.
        viewModel.setPost(post)
        setupPost(post)
        setupPostComments(post)
    }

    private fun setupPostComments(post: Post) {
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

        // commitNow attaches the comments fragment before onViewCreated returns, and replace keeps
        // the container to one comments fragment.
        this.childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
    }

    fun setupPost(post: Post) {
        // The title view is hidden when the title is empty, but its text is still set.
        binding.title.visibility = if (post.title.isNotEmpty()) View.VISIBLE else View.GONE
        binding.title.text = Html.fromHtml(post.title, Html.FROM_HTML_MODE_LEGACY)
        binding.postText.text = UIBuilder.getMarkedSpanned(requireContext(), UIBuilder.getPostBodyAfterUrl(post))
        binding.postText.movementMethod = LinkMovementMethod.getInstance()


        setupPostTopics(post)

        // Images take priority: a video is set up only when the post has no images. The link
        // preview below is independent of both.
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

        // The repost view stays visible only when the post wraps another post.
        if (post.repost != null) {
            setupRePost(binding.repostView, post, profile)
        } else
            binding.repostView.root.visibility = View.GONE

        setUpAttachmentsList(binding.postAttachmentsView, post, requireContext(), profile)

        setupPostActionBar(binding.actionBar, post, profile, childFragmentManager)

    }

    private fun setupPostTopics(post: Post) {
        setupPostTopics(binding.topicsView, post.topics)
        // Every topic chip, its label, and the overflow count post the same event carrying the
        // whole post.
        binding.topicsView.topic1.setOnClickListener {
            onPostTopicClicked(post)
        }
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
        // A single image uses the static image view. Two or more use the pager with its indicator.
        // Empty lists never reach here because the caller checks first.
        if(post.images.size == 1) {
            binding.imagePlaceholder.visibility = View.VISIBLE
            binding.image.visibility = View.VISIBLE

            binding.imagesPager.visibility = View.GONE
            binding.imagesIndicatorView.visibility = View.GONE

            // Event posts show only their first image, through the event image path.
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

        UIBuilder.resizeVideoView(
            activity,
            post.video!!.height,
            post.video!!.width,
            binding.player
        )

        // The listener is attached before playVideo and play are called, so it is in place when
        // playback begins.
        videoHandler = ExoVideoHandler(requireContext(), binding.player).also {
            it.setListener(PostIsolatedViewFragmentVideoPreparedListener(binding))
        }
        playVideo(videoHandler, post.video!!.url)
        binding.player.requestFocus()

        videoHandler?.play()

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

        // The download button is shown only when downloadUrl is neither null nor empty.
        binding.downloadVideoButton.visibility = if (post.video!!.downloadUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        ImageUtils.setVideoDownloadListener(requireContext(), binding.downloadVideoButton, post)
    }

    private fun onMoreCommentsLoaded() {
        // Scrolls to the bottom so the newly loaded comments come into view.
        binding.postScrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun onAddedComment() {
        // The count is kept on the shared post so it survives view recreation. For example, 4
        // replies becomes 5. repliesCount must be non-null here.
        viewModel.getPost().repliesCount =  viewModel.getPost().repliesCount!! + 1
        setRepliesCount(binding.actionBar, viewModel.getPost())
    }

    private fun onRemovedComment() {
        // This mirrors onAddedComment: 5 replies becomes 4.
        viewModel.getPost().repliesCount =  viewModel.getPost().repliesCount!! - 1
        setRepliesCount(binding.actionBar, viewModel.getPost())
    }

    /**
     * videoHandler is null when the post has no video, so pause and play are no-ops then.
     */
    override fun onPause() {
        super.onPause()
        videoHandler?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoHandler?.play()
    }

    companion object {
        /**
         * Argument key shared by newInstance and onViewCreated.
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
