/*
 * Screen for composing a post that shares an existing post, or for editing one, built on the
 * shared ComposerActivity behaviour. onCreate inflates the layout and wires every listener. It
 * then collects the view model's composerState while the screen is at least STARTED and observes
 * loading state. Next it reads an optional "repost_post" extra and renders a preview of it. Most
 * overrides route base-class callbacks to views in this layout and refresh the action-bar icons
 * from view model state. The Post button is enabled only while a raft is selected, the text is
 * non-empty and no attachments are uploading; the click then updates the post if one is being
 * edited, otherwise it creates one.
 */
package com.dorralia.raftr.composer

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.databinding.ActivityRePostComposerBinding
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.preview.setEventInfo
import com.dorralia.raftr.preview.setListInfo
import com.dorralia.raftr.preview.setPollInfo
import com.dorralia.raftr.preview.setPostInfo
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class RePostComposerActivity : ComposerActivity() {
    private lateinit var binding: ActivityRePostComposerBinding
    override val viewModel: PostComposerViewModel by viewModel()
    /**
     * One watcher instance; the callback registered in setupUi refreshes the character counter and
     * revalidates the Post button on each text change.
     */
    private val textTextWatcher = AfterTextWatcher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRePostComposerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUi()
        // repeatOnLifecycle cancels the collection when the activity drops below STARTED and
        // restarts it on return, so handleComposerState only runs while the screen is started.
        lifecycleScope.launch { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.composerState.collect { handleComposerState(it) } } }
        observeLoadingState()
        checkSelectedRaft()

        // A missing extra casts to null, and no preview is shown.
        val rePost = intent.getSerializableExtra("repost_post") as Post?
        if (rePost != null) {
            setupRePost(rePost)
        }
        // Runs last, after any repost preview has been set up.
        checkEditPost()
    }

    override fun checkEditPost() {
        super.checkEditPost()

        // Change to Save from Post
        if (intent.hasExtra("edit_post")) {
            with (binding.composerHeader) {
                title.setText(R.string.edit_post)
                postButton.setText(R.string.save)
            }
        }
    }

    override fun clearEditTextFocus() {
        binding.composerText.postText.clearFocus()
    }

    private fun setupUi() {
        val actionBar = binding.composerActionBar

        setThemeColors(actionBar)

        // The post-as view and dialog appear only when the alias list is non-null and non-empty;
        // both null and empty skip them.
        profile.aliasUsers?.let {
            if (it.isNotEmpty()) {
                setPostAsView()
                showPostAsDialog()
            }
        }

        setUserInformation(profile)

        textTextWatcher.addEditText(binding.composerText.postText, { text ->
            binding.composerText.textCharsLeft.text = (MAX_TEXT_LENGTH - text.toString().length).toString()
            validatePost()
        })

        binding.composerAttachments.attachmentsList.adapter = attachmentsAdapter

        binding.composerRaftSelector.selectedRaftButton.setOnClickListener { openRaftSelection() }
        // A null topic list from the view model is passed as an empty list.
        binding.composerTopics.root.setOnClickListener { showPostTopicsDialog(viewModel.topics ?: listOf()) }
        binding.composerCrossPosted.crossPostRafts.setOnClickListener { showCrossPostRaftsDialog() }

        with (binding.composerImages) {
            imageOptions.setOnClickListener { onImageOptionsClicked() }
            imageCount.setOnClickListener { showAllPostImages() }
            imagePreview.setOnClickListener { showAllPostImages() }
        }

        with (binding.composerHeader) {
            closeButton.setOnClickListener { finish() }
            postButton.setOnClickListener { onPostButtonClicked() }
        }

        // Each action has a regular and a resting button; both are wired to the same handler, so
        // whichever is visible behaves the same.
        with (actionBar) {
            topicsButton.setOnClickListener { showPostTopicsDialog(viewModel.topics ?: listOf()) }
            restingTopicsButton.setOnClickListener { showPostTopicsDialog(viewModel.topics ?: listOf()) }
            mediaButton.setOnClickListener { showAddMediaDialog() }
            restingMediaButton.setOnClickListener { showAddMediaDialog() }
            gifButton.setOnClickListener { onGifButtonClicked() }
            restingGifButton.setOnClickListener { onGifButtonClicked() }
            attachmentButton.setOnClickListener { onAttachmentClicked() }
            restingAttachmentButton.setOnClickListener { onAttachmentClicked() }
            crossPostButton.setOnClickListener { showCrossPostRaftsDialog() }
            restingCrossPostButton.setOnClickListener { showCrossPostRaftsDialog() }
        }
    }

    /**
     * The repost is stored on the view model before anything is drawn. Exactly one preview is then
     * shown, checked in the order event, list, poll, plain post, so a post carrying both an event
     * and a poll shows only the event view.
     */
    private fun setupRePost(rePost: Post) {
        viewModel.setRePost(rePost)

        if (rePost.event != null) {
            setEventInfo(binding.eventView, rePost, profile)
            binding.eventView.root.visibility = View.VISIBLE

        } else if (rePost.contentList != null) {
            setListInfo(binding.listView, rePost)
            binding.listView.root.visibility = View.VISIBLE

        } else if (rePost.poll != null) {
            setPollInfo(binding.pollView, rePost)
            binding.pollView.root.visibility = View.VISIBLE

        } else {
            setPostInfo(binding.postView, rePost)
            binding.postView.root.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the composer from an existing post. updateRaft comes first and also revalidates the
     * Post button. A nested repost gets the same preview as a new repost.
     */
    override fun setPostContentForEdit(post: Post) {
        updateRaft(post.raft)

        post.repost?.let {
            setupRePost(it)
        }

        binding.composerText.postText.setText(post.text)
        onTopicsSelected(post.topics)
        onCrossPostRaftSelected(post.crosspostedRafts)
        updateImagePreview()

        with (binding.composerActionBar) {
            updateTopicIcon(this, post.topics)
            updateMediaIcon(this, viewModel.attachedMedia, post)
            updateGifIcon(this, viewModel.attachedMedia, post)
            updateAttachmentIcon(this, viewModel.attachments, viewModel.attachmentsToUpload)
            updateCrossPostIcon(this, post.crosspostedRafts)
        }

        (post.attachments ?: listOf()).forEach { attachment ->
            attachmentsAdapter.addAttachment(attachment, attachment.path)
        }
    }

    override fun hideRestingActionBar() {
        hideRestingActionBar(binding.composerActionBar)
    }

    override fun validatePost() {
        val rafterSelected = viewModel.selectedRaft != null
        val postText = binding.composerText.postText.text.toString().isNotEmpty()
        // Example: a raft is selected, the text is "hi" and uploadingAttachments is false, so the
        // button is enabled; any one false condition disables it. The text is not trimmed, so
        // whitespace alone counts as non-empty.
        binding.composerHeader.postButton.isEnabled = rafterSelected && postText && !uploadingAttachments

        updatePostButtonState(binding.composerHeader)
    }

    override fun observeLoadingState() {
        // The observer is tied to this activity's lifecycle; Loading shows the overlay and OnIdle
        // hides it.
        viewModel.loadingState.observe(this) { state ->
            when (state) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    override fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    override fun onCrossPostRaftSelected(rafts: List<Raft>?) {
        super.onCrossPostRaftSelected(rafts)

        with (binding.composerCrossPosted) {
            setRafts(this, rafts)
        }

        updateCrossPostIcon(binding.composerActionBar, rafts)
    }

    override fun updateImagePreview() {
        with (binding.composerImages) {
            updateImagePreview(this, getFirstMediaItem())
            // The counter combines newly attached media with the images of the post being edited,
            // which are null when composing a new post.
            updateImagesCounter(viewModel.attachedMedia, viewModel.post?.images, imageCount)
        }

        with (binding.composerActionBar) {
            updateMediaIcon(this, viewModel.attachedMedia, viewModel.post)
            updateGifIcon(this, viewModel.attachedMedia, viewModel.post)
        }
    }

    override fun updateActionBarAttachments() {
        updateAttachmentIcon(binding.composerActionBar, viewModel.attachments, viewModel.attachmentsToUpload)
    }

    override fun showAttachmentsInComposer() {
        binding.composerAttachments.attachmentsList.visibility = View.VISIBLE
    }

    override fun setUserInformation(profile: Profile) {
        setProfileInformation(binding.composerAuthor, profile)
    }

    override fun setPostAsView() {
        setPostAs(binding.composerAuthor)
        binding.composerAuthor.userName.setOnClickListener { showPostAsDialog() }
    }

    override fun disablePostAsView() {
        removePostAsView(binding.composerAuthor)
    }

    override fun onTopicsSelected(topics: List<Topic>) {
        super.onTopicsSelected(topics)

        setupPostTopics(binding.composerTopics, topics)
        updateTopicIcon(binding.composerActionBar, topics)
    }

    override fun onPostButtonClicked() {
        val postText = binding.composerText.postText.text.toString()

        // Check if we are editing the post
        if (viewModel.post != null) {
            // Editing is decided by viewModel.post being set, not by the intent extra.
            viewModel.updatePost(text = postText)

        } else {
            viewModel.createPost(text = postText)
        }
    }

    /**
     * Revalidates after the raft changes, because a selected raft is one of the Post button's
     * enable conditions.
     */
    override fun updateRaft(raft: Raft?) {
        super.updateRaft(raft)

        setRaft(binding.composerRaftSelector, raft)
        validatePost()
    }

}
