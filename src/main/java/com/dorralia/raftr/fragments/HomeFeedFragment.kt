/*
 * Hosts a feed of posts whose work is delegated to a HomeFeedPresenter, built once from a
 * HomeFeedModel and a HomeFeedView that wraps this fragment's binding plus lambdas for navigation,
 * post selection and analytics. The fragment keeps one binding and one presenter for its lifetime,
 * so the presenter's view stays tied to the same inflated layout. Most public methods only forward
 * to the presenter and do nothing while it is null. It also shows a post reaction nudge, taken
 * from the hosting MainActivity's nudge list, that a ten second progress animation dismisses
 * unless the user taps its button first.
 */
package com.dorralia.raftr.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentFeedBinding
import com.dorralia.raftr.events.posts.PollOptionClickedEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.explore.PostReactionNudgeClickEvent
import com.dorralia.raftr.explore.PostReactionNudgeViewedEvent
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.HomeFeedModel
import com.dorralia.raftr.mvp.presenter.fragment.HomeFeedPresenter
import com.dorralia.raftr.mvp.view.fragment.HomeFeedView
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.post.PostViewModel
import com.dorralia.raftr.utils.BusProvider
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HomeFeedFragment : BaseFragment() {

    /**
     * Shared with the activity's scope, so a post set here through the HomeFeedView lambda is
     * visible to other fragments using the same PostViewModel.
     */
    override val viewModel: PostViewModel by sharedViewModel()

    private var presenter: HomeFeedPresenter? = null

    private var binding: FragmentFeedBinding? = null
    /**
     * Must be set before the presenter is built, because the presenter captures the value it holds
     * at that moment; newInstance sets it right after construction for this reason.
     */
    private var callbackEmptyView: (() -> Unit)? = null
    /**
     * Kept so the OK button can cancel the running dismiss animation.
     */
    private var dismissNudgeAnimation: ObjectAnimator? = null

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is reused when the view is recreated, so the presenter's HomeFeedView, which
        // holds this binding, keeps pointing at the views actually on screen.
        if (binding == null) {
            binding = FragmentFeedBinding.inflate(inflater, container, false)
        }
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // The presenter is built on the first call only. It reads binding with !!, so
        // onCreateViewEvent must have run first or this throws.
        if (presenter == null) {
            presenter = HomeFeedPresenter(
                HomeFeedModel(),
                HomeFeedView(
                    this,
                    binding!!,
                    sharedPreferences,
                    callbackEmptyView,
                    { navigateToSearchRaft() },
                    { post: Post -> viewModel.setPost(post) }
                ),
                activityPresenter,
                { event: PollOptionClickedEvent -> trackPollVoted(event.raft, event.post, event.option) },
                { type: String -> trackContentListSorted(type) },
                { filter: String, topicName: String?, type: String? -> trackContentFiltered(filter, topicName, type) },
                { yPos: Int ->
                    val nudges = (activity as MainActivity).nudges
                    // A null nudge list from the activity becomes empty, so no nudge is shown.
                    setPostReactionNudge(nudges ?: emptyList(), yPos)
                }
            )
        }
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments or a missing key both give false.
        val isHomeSegment = arguments?.getBoolean(HOME_SEGMENT,false) ?: false
        presenter?.initialize(isHomeSegment)

        checkPostReactionNudge()
    }

    private fun checkPostReactionNudge() {
        // The cast requires the host activity to be MainActivity, otherwise it throws
        // ClassCastException.
        val nudges = (activity as MainActivity).nudges
        nudges?.forEach { nudge ->
            if (nudge.title != NudgeData.POST_FEED_REACTION.title) return@forEach
            // The flag is set for the first matching nudge only, and the outer return stops the
            // loop; with no match or a null list the flag is left unchanged.
            presenter?.setShowPostReactionNudge(true)
            return@checkPostReactionNudge
        }
    }

    /**
     * Shows at most one nudge: the first with the post reaction title. The viewed event is posted
     * even when binding is null, and the return ends the method after that first match.
     */
    private fun setPostReactionNudge(nudges: List<UserNudge>, yPos: Int) {
        nudges.forEach { nudge ->
            if (nudge.title != NudgeData.POST_FEED_REACTION.title) return@forEach
            BusProvider.getInstance().post(PostReactionNudgeViewedEvent(nudge))
            binding?.let {
                it.postReactionNudge.root.clipToOutline = true
                // The cast assumes the nudge root sits in a FrameLayout; topMargin places it at
                // the vertical position yPos supplied by the caller.
                val params = it.postReactionNudge.root.layoutParams as FrameLayout.LayoutParams
                params.topMargin = yPos
                it.postReactionNudge.root.layoutParams = params
                it.nudgeContainer.visibility = View.VISIBLE
                it.postReactionNudge.root.visibility = View.VISIBLE
                // Progress is reset to 0 so the animator, given only an end value, always runs
                // from 0 up to 1000.
                it.postReactionNudge.progressBar.progress = 0
                dismissNudgeAnimation = getAnimationForProgressBar(it.postReactionNudge.progressBar)
                dismissNudgeAnimation?.start()
                it.postReactionNudge.message.setText(getString(R.string.post_reaction_nudge_text))
                it.postReactionNudge.actionButton.setText(R.string.ok)
                it.postReactionNudge.actionButton.setOnClickListener {
                    dismissPostReactionsNudge(nudge)
                }
            }
            return
        }
    }

    private fun dismissPostReactionsNudge(nudge: UserNudge) {
        // With Android animators, cancel also calls onAnimationEnd, so the listener hides the
        // nudge here as well.
        dismissNudgeAnimation?.cancel()
        BusProvider.getInstance().post(PostReactionNudgeClickEvent(nudge))

        binding?.postReactionNudge?.root?.visibility = View.GONE
    }

    private fun getAnimationForProgressBar(progressBar: ProgressBar): ObjectAnimator {
        // With a single value, ObjectAnimator starts from the property's current progress and ends
        // at 1000.
        val animation = ObjectAnimator.ofInt(progressBar,
            "progress",
            1000)
        animation.duration = PROGRESS_ANIMATION_DELAY
        // Decelerating makes the bar fill fast at first and slowly near the end of the ten
        // seconds.
        animation.interpolator = DecelerateInterpolator()
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // A nudge that is left alone hides itself when the animation finishes.
                binding?.postReactionNudge?.root?.visibility = View.GONE
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })

        return animation
    }

    fun onShowPostReactionNudge(event: ShowPostReactionNudgeEvent) {
        // Same path as the presenter's callback: the nudge is placed at the y position carried by
        // the event.
        val nudges = (activity as MainActivity).nudges
        setPostReactionNudge(nudges ?: emptyList(), event.yPos)
    }

    override fun onPause() {
        // Videos are stopped before the base class pauses, and resumed only after the base class
        // resumes.
        presenter?.stopVideos()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.resumeVideo()
    }

    fun checkForUpdatedPosts() {
        presenter?.checkForUpdatedPosts()
    }

    fun updatePost(post: Post?) {
        presenter?.updatePost(post)
    }

    fun removePost(post: Post?) {
        presenter?.removePost(post)
    }

    fun filter(topicsIds: List<String>?, topicFilterName: String?) {
        presenter?.filter(topicsIds, topicFilterName)
    }

    fun onPictureTaken() {
        presenter?.onPictureTaken()
    }

    fun onMediaSelected(uri: Uri?) {
        presenter?.onMediaSelected(uri)
    }

    fun clearFilters() {
        presenter?.clearFilters()
    }

    fun refreshPostsFeed() {
        presenter?.refreshPostsFeed()
    }

    fun navigateToEventsFeed(resetFilters: Boolean) {
        presenter?.navigateToEventsFeed(resetFilters)
    }

    fun openCamera() {
        presenter?.openCamera()
    }

    fun openGallery() {
        presenter?.openGallery()
    }

    fun openGiphy() {
        presenter?.openGiphy()
    }

    fun onToggleFeedHotEvent(event: ToggleYoursPostsFeedHotEvent) {
        presenter?.onToggleHotFilter(event)
    }

    private fun trackPollVoted(raft: Raft?, post: Post?, option: PollOptionRest?) {
        // Only the chosen option's text is tracked; a null option gives null text.
        Analytics.with(requireContext())
            .track(
                TrackPosts.onPostPollVoted(
                    profile,
                    raft,
                    post,
                    option?.text
                )
            )
    }

    private fun setCallback(callbackEmptyView: (() -> Unit)? = null) {
        this.callbackEmptyView = callbackEmptyView
    }

    private fun navigateToSearchRaft() {
        (parentFragment as? HomeFragment)?.navigateToSearchFragmentRafts()
    }

    fun onPostUpdated(post: Post) {
        presenter?.onPostUpdated(post)
    }

    private fun trackContentListSorted(sortType: String) {
        // Sort changes are tracked with no channel and the fixed content type "POST".
        Analytics.with(requireContext())
            .track(
                TrackChannels.onChatGroupContentListSorted(
                    profile,
                    null,
                    sortType,
                    "POST"
                )
            )
    }

    private fun trackContentFiltered(contentFilter: String, topicName: String?, postType: String?) {
        // Filters are tracked under the fixed screen label "Home Posts" with content type "POST";
        // the unused fields are passed as null.
        Analytics.with(requireContext())
            .track(
                TrackPosts.onContentFiltered(
                    profile,
                    null,
                    null,
                    "Home Posts",
                    "POST",
                    contentFilter,
                    topicName,
                    null,
                    postType
                )
            )
    }

    fun geTimelyContentView(): View? {
        return binding?.timelyContentList
    }

    fun getFilterByView(): View? {
        return binding?.filterButton
    }

    fun getFiltersView(): View? {
        return binding?.postsFiltersList
    }

    fun getPostOptionsView(): View? {
        // These three getters read views of the adapter's first post and return null while the
        // presenter or its adapter is missing.
        return presenter?.getPostsAdapter()?.firstPostOptionsView
    }

    fun getPostReactView(): View? {
        return presenter?.getPostsAdapter()?.firstPostReactView
    }

    fun getPostButtonsView(): View? {
        return presenter?.getPostsAdapter()?.firstPostButtonsView
    }

    fun expandLayout() {
        binding?.let {
            // Expands the app bar without animation and jumps the list to the first item.
            it.appBarLayout.setExpanded(true, false)
            it.feedRecycler.scrollToPosition(0)
        }
    }

    companion object {
        /**
         * Duration in milliseconds of the dismiss animation: 10000 ms is 10 seconds.
         */
        private const val PROGRESS_ANIMATION_DELAY: Long = 10000
        
        private const val HOME_SEGMENT = "home_segment"

        @JvmStatic
        fun newInstance(
            isHomeSegment: Boolean = false,
            callbackEmptyView: (() -> Unit)? = null
        ): HomeFeedFragment {
            // The home segment flag goes in the arguments bundle, while the callback is set
            // directly on the instance.
            val bundle = Bundle()
            bundle.putBoolean(HOME_SEGMENT,isHomeSegment)
            return HomeFeedFragment().also {
                it.setCallback(callbackEmptyView)
                it.arguments = bundle
            }
        }
    }
}
