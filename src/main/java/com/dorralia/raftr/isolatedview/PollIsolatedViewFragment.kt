/*
 * Shows one poll post on its own screen: the post comes from the fragment arguments, and setupPost
 * draws the question, vote count, time left, privacy note, option lists, topics, link preview,
 * repost, attachments and action bar, while a child fragment handles comments. Each time the poll
 * is drawn, its options go to two adapters, one for the main list and one for the custom responses
 * list: voting adapters while the user has no vote and the poll is open, results adapters
 * otherwise. Vote, removal, approval and deletion requests go through PollIsolatedViewViewModel,
 * whose interactor emits states that make IsolatedViewViewModel fetch the post again. The adapter
 * fields and pollEditMode are shared by setupPost, switchOptionsAdapter, setPollCreatorLayout and
 * the edit mode methods.
 */
package com.dorralia.raftr.isolatedview

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.PollVotesActivity
import com.dorralia.raftr.adapters.PostPollOptionAdapter
import com.dorralia.raftr.adapters.PostPollVotedOptionAdapter
import com.dorralia.raftr.adapters.PollCustomResponseAdapter
import com.dorralia.raftr.adapters.PostsAdapter
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentPollIsolatedViewBinding
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar

class PollIsolatedViewFragment : BaseFragment() {

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    companion object {
        /**
         * Argument key for the serialized Post; newInstance writes it and onViewCreated reads it
         * back.
         */
        private const val POST = "POST"

        fun newInstance(post: Post): PollIsolatedViewFragment {
            return PollIsolatedViewFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(POST, post)
                }
            }
        }
    }

    /**
     * Both view models come from Koin's sharedViewModel, so they are scoped to the host activity,
     * not this fragment; this one holds the current post and the pending options.
     */
    override val viewModel: PollIsolatedViewViewModel by sharedViewModel()
    /**
     * Used only to fetch the post again after a poll change.
     */
    private val isolatedViewViewModel: IsolatedViewViewModel by sharedViewModel()

    private lateinit var binding: FragmentPollIsolatedViewBinding

    /**
     * Adapter shown in the main options list, replaced whenever the view switches between voting
     * and results.
     */
    private var optionsAdapter: PollCustomResponseAdapter<*>? = null
    /**
     * Second adapter built from the same poll, shown in the custom responses list of the creator
     * section.
     */
    private var customOptionsAdapter: PollCustomResponseAdapter<*>? = null
    /**
     * Stays null until showEditPollMode creates it, so pending options arriving earlier only reach
     * customOptionsAdapter.
     */
    private var pendingOptionsAdapter: PostPollOptionAdapter? = null

    /**
     * Whether the creator's edit view is open; it decides the edit button label and the pending
     * section's visibility.
     */
    private var pollEditMode: Boolean = false

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TODO("Not yet implemented")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated here so that binding is set before onViewCreated and all later methods use it.
        binding = FragmentPollIsolatedViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collects poll states only while the lifecycle is at least STARTED; the collection is
        // restarted on each return to STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pshInteractor.pollIsolatedViewState.collect { state ->
                    handlePollIsolatedViewState(state)
                }
            }
        }

        observeLoadingState()

        // The post argument must be present, as newInstance always puts it; a missing one throws
        // here.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java)!!
        // Stored before setupPost so that comment counting, vote callbacks and refetching all read
        // the same post.
        viewModel.post = post

        // Pending options are fetched only for the author or an alias when the poll reports
        // unapproved options; otherwise they are cleared, so the adapters built below do not read
        // pending options left in the shared view model.
        if (post.isPostAuthorOrAlias(profile) && post.poll.unapprovedOptionCount > 0) {
            viewModel.fetchPendingOptions(post.poll.pk.toInt())
        } else {
            viewModel.clearPendingOptions()
        }

        // Posts render before the comments fragment is attached below them.
        setupPost(post)
        setupPostComments(post)
    }

    private fun observeLoadingState() {
        // Only Loading and OnIdle change the overlay; any other loading state leaves it as it is.
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            if (state is LoadingState.Loading) {
                showLoading()
            } else if (state is LoadingState.OnIdle) {
                hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    private fun setupPostComments(post: Post) {
        val addCommentWidget = binding.addCommentWidget
        val usersList = binding.usersList
        // Reads an "add_comment" flag that newInstance never sets, so it is false unless a caller
        // adds it to the arguments.
        val addCommentEnabled = requireArguments().getBoolean("add_comment", false)

        // The three callbacks let the comments fragment scroll this view and keep the replies
        // count in the action bar in step.
        val addCommentsFragment = addCommentsFragment(
            post,
            addCommentWidget,
            usersList,
            addCommentEnabled,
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

        // commitNow attaches the comments fragment at once, inside fragment_container of this
        // layout.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, addCommentsFragment)
            .commitNow()
    }

    private fun onMoreCommentsLoaded() {
        binding.postScrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun onAddedComment() {
        // Adjusts the local count and redraws the action bar without reloading the post.
        viewModel.post.repliesCount = viewModel.post.repliesCount!! + 1
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    private fun onRemovedComment() {
        viewModel.post.repliesCount = viewModel.post.repliesCount!! - 1
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    /**
     * Every option or vote change takes the same path, a full reload; states not listed here are
     * ignored.
     */
    private fun handlePollIsolatedViewState(state: PollViewState) {
        when (state) {
            is PollViewState.OnNotApprovedOptionsReceived -> {
                onNotApprovedOptionsReceived(state.options)
            }
            is PollViewState.PollOptionApproved,
            is PollViewState.PollOptionDeleted,
            is PollViewState.PollVoteRemoved,
            is PollViewState.PollVoteSent -> {
                onPollOptionsModified()
            }
            else -> {}
        }
    }

    private fun onPollOptionsModified() {
        // Asks for the whole post again by its key instead of patching the local poll object.
        isolatedViewViewModel.getPost(viewModel.post.pk.toString())
    }

    fun setupPost(post: Post) {
        val poll = post.poll

        binding.pollView.pollQuestion.movementMethod = LinkMovementMethod.getInstance()
        // Links in the question become clickable through LinkMovementMethod.
        binding.pollView.pollQuestion.text = UIBuilder.getMarkedSpanned(requireContext(), bus, UIBuilder.getPollTitleAfterUrl(poll))

        val numVotes = poll.voteCount
        // The count selects the plural form and also fills the placeholder.
        binding.pollView.pollVotes.text = resources.getQuantityString(R.plurals.votes_count, numVotes, numVotes)

        // Milliseconds until the poll ends, e.g. an end time 90,000 ms after now gives 90,000 and
        // shows time remaining; zero or negative marks the poll closed.
        val timeLeft = poll.endDate.time - Calendar.getInstance().timeInMillis

        if (timeLeft > 0) {
            PostsAdapter.setPollTimeRemaining(requireContext(), binding.pollView.pollTimeRemaining, poll.endDate)
        } else {
            binding.pollView.pollTimeRemaining.setText(R.string.closed)
            binding.pollView.pollTimeRemaining.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_grey))
        }

        // The icon and message tell users whether voter names are visible to others.
        if (poll.showVoterNames) {
            binding.pollView.pollPrivacyDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_public_solid_16dp, 0, 0, 0)
            binding.pollView.pollPrivacyDescription.setText(R.string.public_poll_message)
        } else {
            binding.pollView.pollPrivacyDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_privacy_secret_solid_16dp, 0, 0, 0)
            binding.pollView.pollPrivacyDescription.setText(R.string.private_poll_message)
        }

        // With no vote and an open poll, voting adapters are used; only the author or an alias
        // gets the button, relabelled "see results", which toggles to results without voting.
        if (poll.myVote == null && timeLeft > 0) {
            if (post.isPostAuthorOrAlias(profile)) {
                binding.pollView.removeVoteButton.text = getString(R.string.see_results)
                binding.pollView.removeVoteButton.visibility = View.VISIBLE
                binding.pollView.removeVoteButton.setOnClickListener {
                    switchOptionsAdapter(profile, post)
                }
            } else {
                binding.pollView.removeVoteButton.visibility = View.GONE
            }

            // Both adapters get the same author, ownership flag and poll; they differ only in
            // which list shows them.
            optionsAdapter = PostPollOptionAdapter(post.author, post.isPostAuthorOrAlias(profile), poll)
            initPollAdapter(optionsAdapter as PostPollOptionAdapter, post)

            customOptionsAdapter = PostPollOptionAdapter(post.author, post.isPostAuthorOrAlias(profile), poll)
            initPollAdapter(customOptionsAdapter as PostPollOptionAdapter, post)
        } else {
            // Reached when the user has voted or the poll is closed; the remove button is wired
            // only when a vote exists and the poll is still open.
            val vote = poll.myVote
            if (vote != null && timeLeft > 0) {
                binding.pollView.removeVoteButton.visibility = View.VISIBLE
                binding.pollView.removeVoteButton.setOnClickListener {
                    // Removing the author's only vote asks for confirmation first
                    if (vote.authorPk == profile.pk && vote.votes.count != null && vote.votes.count == 1) {
                        ViewUtils.makeAlertDialog(
                            requireContext(),
                            getString(R.string.remove_response),
                            getString(R.string.changing_your_vote),
                            R.string.yes_remove,
                            { dialog, _ ->
                                removeMyVote(vote.pk.toInt())
                                dialog.dismiss()
                            },
                            R.string.cancel,
                            { dialog, _ ->
                                dialog.dismiss()
                            },
                            true
                        ).show()
                    } else {
                        removeMyVote(vote.pk.toInt())
                    }
                }
            }

            // Results adapters receive the viewer's profile image URL along with the poll.
            optionsAdapter = PostPollVotedOptionAdapter(poll, profile.profileImage.url)
            initVotedPollAdapter(optionsAdapter as PostPollVotedOptionAdapter)

            customOptionsAdapter = PostPollVotedOptionAdapter(poll, profile.profileImage.url)
            initVotedPollAdapter(customOptionsAdapter as PostPollVotedOptionAdapter)
        }

        // Only the main list gets its adapter here; the custom list is attached in
        // setPollCreatorLayout.
        binding.pollView.pollOptionsList.adapter = optionsAdapter

        // The creator section with custom and pending responses is set up only for the author or
        // an alias.
        if (post.isPostAuthorOrAlias(profile)) {
            setPollCreatorLayout(post, poll, profile)
        }

        // An empty or null poll text hides the description entirely.
        if (!TextUtils.isEmpty(poll.text)) {
            val purePostAfterUrl = UIBuilder.getPollDescriptionAfterUrl(poll)
            binding.pollView.pollDescription.visibility = View.VISIBLE
            binding.pollView.pollDescription.text = UIBuilder.getMarkedSpanned(requireContext(), bus, purePostAfterUrl)
            binding.pollView.pollDescription.movementMethod = LinkMovementMethod.getInstance()
            UIBuilder.setUpReadMorePost(binding.pollView.pollDescription, binding.pollView.postReadMore, purePostAfterUrl, 7)
        } else {
            binding.pollView.pollDescription.visibility = View.GONE
        }

        // Long questions get a smaller font: a 151-character title is shown at 16sp, a
        // 150-character one at 20sp.
        if (poll.title.length > 150) {
            binding.pollView.pollQuestion.textSize = 16f
        } else {
            binding.pollView.pollQuestion.textSize = 20f
        }

        setupPostTopics(post)

        // The preview views are filled only when a preview exists; otherwise they are left as they
        // are.
        if (post.linkPreview != null) {
            UIBuilder.setUpLinkPreview(
                activity,
                post.linkPreview,
                binding.preview.root,
                binding.preview.linkPreviewTitle,
                binding.preview.linkPreviewDescription,
                binding.preview.linkPreviewImage,
                binding.preview.linkPreviewSite
            )
        }

        if (post.repost != null) {
            setupRePost(binding.repostView, post, profile)
        } else {
            binding.repostView.root.visibility = View.GONE
        }

        setUpAttachmentsList(binding.postAttachmentsView, post, requireContext(), profile)

        setupPostActionBar(binding.actionBar, post, profile, childFragmentManager)
    }

    private fun voteOption(optionId: Int) {
        viewModel.voteOption(optionId)
    }

    private fun removeMyVote(optionId: Int) {
        viewModel.removePollVote(optionId)
    }

    /**
     * Every topic chip, its label and the overflow count post the same TopicsClickedEvent carrying
     * the whole post.
     */
    private fun setupPostTopics(post: Post) {
        val topicsView = binding.pollView.topicsView
        setupPostTopics(topicsView, post.topics)

        topicsView.topic1.setOnClickListener { onPostTopicClicked(post) }
        topicsView.topic1Label.setOnClickListener { onPostTopicClicked(post) }
        topicsView.topic2.setOnClickListener { onPostTopicClicked(post) }
        topicsView.topic2Label.setOnClickListener { onPostTopicClicked(post) }
        topicsView.topic3.setOnClickListener { onPostTopicClicked(post) }
        topicsView.topic3Label.setOnClickListener { onPostTopicClicked(post) }
        topicsView.otherTopicsCount.setOnClickListener { onPostTopicClicked(post) }
    }

    private fun onPostTopicClicked(post: Post) {
        bus.post(TopicsClickedEvent(post))
    }

    /**
     * Toggles between voting and results, building two fresh adapters each time and then
     * refreshing the creator layout so the custom list uses the new one.
     */
    private fun switchOptionsAdapter(ownProfile: Profile, post: Post) {
        val poll = post.poll
        val seeResults = getString(R.string.see_results)
        val seeOptions = getString(R.string.see_options)

        // The current mode is read from the button's label, so the label is the only record of
        // which view is showing.
        if (binding.pollView.removeVoteButton.text.toString() == seeResults) {
            binding.pollView.removeVoteButton.text = seeOptions
            optionsAdapter = PostPollVotedOptionAdapter(poll, ownProfile.profileImage.url)
            initVotedPollAdapter(optionsAdapter as PostPollVotedOptionAdapter)

            customOptionsAdapter = PostPollVotedOptionAdapter(poll, ownProfile.profileImage.url)
            initVotedPollAdapter(customOptionsAdapter as PostPollVotedOptionAdapter)
        } else {
            binding.pollView.removeVoteButton.text = seeResults
            optionsAdapter = PostPollOptionAdapter(post.author, post.isPostAuthorOrAlias(ownProfile), poll)
            initPollAdapter(optionsAdapter as PostPollOptionAdapter, post)

            customOptionsAdapter = PostPollOptionAdapter(post.author, post.isPostAuthorOrAlias(ownProfile), poll)
            initPollAdapter(customOptionsAdapter as PostPollOptionAdapter, post)
        }
        binding.pollView.pollOptionsList.adapter = optionsAdapter
        // Called without checking authorship, because only the author's button reaches this
        // method.
        setPollCreatorLayout(post, poll, ownProfile)
    }

    /**
     * Wires a voting adapter to this fragment's vote, delete and approve actions and hands it the
     * pending options held by the view model.
     */
    private fun initPollAdapter(adapter: PostPollOptionAdapter, post: Post) {
        adapter.setRaft(post.raft)
        adapter.post = post
        adapter.voteOptionCallback = { optionId -> voteOption(optionId) }
        adapter.callbackDeletePollOption = { optionId -> onDeletePollOption(optionId) }
        adapter.callbackApprovePollOption = { optionId -> onApprovePollOption(optionId) }
        // Pending options are read from the view model when the adapter is built, not pushed
        // later.
        adapter.setPendingResponses(viewModel.getPendingOptions())
    }

    /**
     * Same wiring for results adapters, plus vote removal and opening the voters screen for an
     * option.
     */
    private fun initVotedPollAdapter(adapter: PostPollVotedOptionAdapter) {
        adapter.voteOptionCallback = { optionId -> voteOption(optionId) }
        adapter.removeVoteCallback = { optionId -> removeMyVote(optionId) }
        adapter.deleteOptionCallback = { optionId -> onDeletePollOption(optionId) }
        adapter.viewVotesCallback = { option -> onViewOptionVotes(option) }
        adapter.setPendingResponses(viewModel.getPendingOptions())
    }

    /**
     * Opens the voters list for one option, passing its key, text and vote count as extras.
     */
    private fun onViewOptionVotes(option: PollOptionRest) {
        val intent = Intent(requireContext(), PollVotesActivity::class.java)
        intent.putExtra(PollVotesActivity.OPTION_ID, option.pk)
        intent.putExtra(PollVotesActivity.OPTION_TEXT, option.text)
        // The option's vote count must be non-null; a null count throws here.
        intent.putExtra(PollVotesActivity.OPTION_COUNT, option.votes.count!!)
        startActivity(intent)
    }

    /**
     * Shows the creator controls: the edit button label follows pollEditMode, the original options
     * go to the main adapter, and the custom adapter gets the custom responses and the edit mode.
     */
    private fun setPollCreatorLayout(post: Post, poll: Poll, profile: Profile) {
        if (pollEditMode) {
            setCustomResponsesEditTitle(post)
            binding.pollView.pollReview.editResponsesButton.setText(R.string.done)
        } else {
            binding.pollView.pollReview.editResponsesButton.setText(R.string.edit)
        }

        // Each tap flips edit mode, using the post captured when this layout was set.
        binding.pollView.pollReview.editResponsesButton.setOnClickListener {
            setEditPollMode(!pollEditMode, post)
        }

        optionsAdapter?.setOriginalOptions(poll.options, profile, post.author.pk)

        customOptionsAdapter?.let { adapter ->
            adapter.setCustomResponses(poll.options, profile, post.author.pk)
            adapter.setEditMode(pollEditMode)
            binding.pollView.pollReview.pollCustomOptionsList.adapter = customOptionsAdapter
            // The custom responses section is hidden when the custom adapter has no items.
            binding.pollView.pollReview.customResponsesSection.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Handles the pending options from the view model; with a non-empty list, it updates titles
     * and visibility and passes them to the custom adapter as well.
     */
    private fun onNotApprovedOptionsReceived(options: List<PollOptionRest>) {
        pendingOptionsAdapter?.let { adapter ->
            adapter.setOptions(options)
            binding.pollView.pollReview.pollPendingOptionsList.adapter = adapter
        }

        if (options.isNotEmpty()) {
            // The pending section is shown only in edit mode; outside it the options are kept but
            // stay hidden.
            binding.pollView.pollReview.pendingResponsesSection.visibility =
                if (pollEditMode) View.VISIBLE else View.GONE
            // The title shows the count out of 20, e.g. 5 pending options give 5 and 20 as the
            // format arguments.
            binding.pollView.pollReview.pendingResponsesTitle.setText(
                getString(R.string.pending_with_count, options.size, 20)
            )
            // The limit notice appears only when exactly 20 pending options came back.
            binding.pollView.pollReview.pendingResponsesLimit.visibility =
                if (options.size == 20) View.VISIBLE else View.GONE
            // Forced visible because pending options belong in the custom responses area even when
            // it had no items.
            binding.pollView.pollReview.customResponsesSection.visibility = View.VISIBLE
            customOptionsAdapter?.setPendingResponses(options)
        }
    }

    /**
     * Opening edit mode uses the pending options held by the view model at this moment.
     */
    private fun setEditPollMode(editingPoll: Boolean, post: Post) {
        if (editingPoll) {
            showEditPollMode(post, viewModel.getPendingOptions())
        } else {
            hideEditPollMode()
        }
    }

    /**
     * Turns on edit mode for the custom adapter, shows pending options if any, and builds a fresh
     * pending adapter wired like the voting adapters.
     */
    private fun showEditPollMode(post: Post, pendingOptions: List<PollOptionRest>) {
        pollEditMode = true
        binding.pollView.pollReview.editResponsesButton.setText(R.string.done)
        customOptionsAdapter?.setEditMode(pollEditMode)
        binding.pollView.pollReview.pendingResponsesSection.visibility =
            if (pendingOptions.isNotEmpty()) View.VISIBLE else View.GONE

        // This constructor takes the pending options directly, unlike the voting adapters built in
        // setupPost.
        pendingOptionsAdapter = PostPollOptionAdapter(post.author, post.poll, pendingOptions)
        initPollAdapter(pendingOptionsAdapter!!, post)
        binding.pollView.pollReview.pollPendingOptionsList.adapter = pendingOptionsAdapter
        setCustomResponsesEditTitle(post)
    }

    private fun onDeletePollOption(optionId: Int) {
        viewModel.deletePollOption(optionId)
    }

    private fun onApprovePollOption(optionId: Int) {
        viewModel.approvePollOption(optionId)
    }

    /**
     * Undoes showEditPollMode, but leaves pendingOptionsAdapter in place, so later pending lists
     * still reach it.
     */
    private fun hideEditPollMode() {
        pollEditMode = false
        binding.pollView.pollReview.editResponsesButton.setText(R.string.edit)
        customOptionsAdapter?.setEditMode(pollEditMode)
        binding.pollView.pollReview.pendingResponsesSection.visibility = View.GONE
        binding.pollView.pollReview.customResponsesTitle.setText(R.string.custom_responses)
    }

    /**
     * Shows the custom response count against its allowance and turns off adding pending responses
     * once the allowance is used up.
     */
    private fun setCustomResponsesEditTitle(post: Post) {
        val poll = post.poll
        // Counts the options the poll attributes to the author's key, taken here as the author's
        // custom responses.
        val userCustomResponsesCount = poll.getCustomResponsesCount(post.author.pk.toInt())
        // Custom responses allowed: 10 minus the options that are not the author's custom ones
        val hasMaxCustomResponses = (10 -
                (post.poll.options.size - userCustomResponsesCount)) == userCustomResponsesCount

        // Example: 6 options of which 2 are custom gives an allowance of 10 - 4 = 6, showing 2 of
        // 6; with 10 options and 3 custom, 10 - 7 = 3 equals the count, so the limit notice shows.
        binding.pollView.pollReview.customResponsesTitle.text = getString(
            R.string.custom_responses_with_count,
            userCustomResponsesCount,
            (10 - (post.poll.options.size - userCustomResponsesCount))
        )

        if (hasMaxCustomResponses) {
            binding.pollView.pollReview.customResponsesLimit.visibility = View.VISIBLE
            // The pending adapter may still be null when edit mode has not been opened yet, so
            // this call may do nothing.
            pendingOptionsAdapter?.setPendingAddEnabled(false)
        } else {
            binding.pollView.pollReview.customResponsesLimit.visibility = View.GONE
            pendingOptionsAdapter?.setPendingAddEnabled(true)
        }
    }
}
