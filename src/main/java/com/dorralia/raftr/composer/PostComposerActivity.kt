/*
 * Runs the screen for writing a new post or editing one. It inflates a view binding and wires each
 * field and button to the shared composer flow it inherits. It then fills the form from whatever
 * the launching intent carries: shared text, images or video, preset text, a post to edit, or
 * media picked elsewhere. Every edit to the title or text updates a characters-left counter and
 * re-runs validatePost, which gates the post button. Typing '@' with keywords starts a user search
 * whose results fill a list. Picking a user inserts a mention and records a tag. Posting creates
 * or updates the post, or for an announcement hands the assembled post back to the caller as the
 * activity result.
 */
package com.dorralia.raftr.composer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.TagProfilesAdapter
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.databinding.ActivityPostComposerBinding
import com.dorralia.raftr.events.editfield.TagUserEvent
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import kotlinx.coroutines.launch

class PostComposerActivity: ComposerActivity(), QueryTokenReceiver, SuggestionsVisibilityManager {

    private lateinit var binding: ActivityPostComposerBinding
    /**
     * Set to null whenever a new '@' query starts, so the next search result builds a fresh
     * adapter instead of appending to the previous query's users.
     */
    private var usersAdapter: TagProfilesAdapter? = null
    /**
     * Created in setUserTagging and reset in onQueryReceived, so each new query starts from the
     * first page.
     */
    private var usersScrollListener: EndlessRecyclerViewScrollListener? = null

    private val titleTextWatcher = AfterTextWatcher()
    private val textTextWatcher = AfterTextWatcher()
    /**
     * The threshold of 3 goes to the WordTokenizer installed on the text field in setUserTagging.
     */
    private val tokenizerConfig = WordTokenizerConfig.Builder().setThreshold(3).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostComposerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // setupUi must run before the intent checks below, because they write into the views and
        // listeners it sets up.
        setupUi()

        lifecycleScope.launch {
            // repeatOnLifecycle restarts the block each time the activity reaches STARTED and
            // cancels it when the activity stops.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { onCreateRepeatBlock(this@PostComposerActivity) }
        }
        observeLoadingState()

        checkSelectedRaft()
        checkIntentActionAndType()
        // The text typed in the feed's quick create, which the feed hands on as post_text.
        intent.getStringExtra("post_text")?.let { binding.composerText.postText.setText(it) }
        // These run after the shared-text and post_text handling, so edit, announcement and media
        // setup apply on top of any text already placed.
        checkEditPost()
        checkIsAnnouncement()
        checkIntentMedia()
    }

    override fun checkEditPost() {
        super.checkEditPost()
        if (intent.hasExtra("edit_post")) {
            binding.composerHeader.title.setText(R.string.edit_post)
            binding.composerHeader.postButton.setText(R.string.save)
        }
    }

    override fun clearEditTextFocus() {
        binding.composerTitle.postTitle.clearFocus()
        binding.composerText.postText.clearFocus()
    }

    private fun checkIntentMedia() {
        val postType = intent.getStringExtra("new_post_type")
        // Only the two media post types continue; any other value, or a missing extra, returns at
        // once.
        val newMedia = postType == "new_photo_post" ||
                postType == "new_media_post"

        if (!newMedia) { return }

        // When the type says media, media_uri must be present; otherwise the non-null assertion
        // throws.
        val mediaUri = intent.getParcelableExtra<Uri>("media_uri")!!
        // A URI whose text contains "giphy" is treated as a GIF. Otherwise FileUtils decides
        // whether it is an image, and anything else goes down the video path.
        if (mediaUri.toString().contains("giphy")) {
            addGifMedia(mediaUri)
        } else if (FileUtils.isImage(this, mediaUri)) {
            addCameraMediaToPost(mediaUri)
        } else {
            getVideoFromSAF(mediaUri)
        }
    }

    private fun checkIsAnnouncement() {
        if (viewModel.isAnnouncement()) {
            disablePostAsView()
        }
    }

    override fun setPostContentForEdit(post: Post) {
        // Raft
        updateRaft(post.raft)
        // Title
        val styledTitle = Html.fromHtml(post.title, Html.FROM_HTML_MODE_LEGACY)
        binding.composerTitle.postTitle.setText(styledTitle)
        // Text
        binding.composerText.postText.setText(
            UIBuilder.getMarkedSpanned(binding.root.context, bus, UIBuilder.getPostBodyAfterUrl(post)))
        // Topics
        onTopicsSelected(post.topics)
        // Crossposted Rafts
        onCrossPostRaftSelected(post.crosspostedRafts)
        // The media preview and action-bar icons are refreshed after raft, topics and cross-posts
        // are set, so they reflect the post being edited.
        updateImagePreview()

        val actionBar = binding.composerActionBar

        updateTopicIcon(actionBar, post.topics)
        updateMediaIcon(actionBar, viewModel.attachedMedia, post)
        updateGifIcon(actionBar, viewModel.attachedMedia, post)
        updateAttachmentIcon(actionBar, viewModel.attachments, viewModel.attachmentsToUpload)
        updateCrossPostIcon(actionBar, post.crosspostedRafts)

        // A post with null attachments adds nothing to the adapter.
        for (attachment in (post.attachments ?: emptyList())) {
            attachmentsAdapter.addAttachment(attachment, attachment.path)
        }
    }

    private fun checkIntentActionAndType() {
        // An intent without a MIME type skips all share handling.
        val type = intent.type ?: return
        // A single share can be text, image or video; a multiple share is handled only for images,
        // and other types are ignored.
        if (Intent.ACTION_SEND == intent.action) {
            if ("text/plain" == type) {
                handleSendText(intent)
            } else if (type.startsWith("image/")) {
                handleSendImage(intent)
            } else if (type.startsWith("video/")) {
                handleSendVideo(intent)
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == intent.action && type.startsWith("image/")) {
            handleSendImage(intent)
        }
    }

    private fun handleSendText(intent: Intent) {
        hideRestingActionBar()
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
            binding.composerText.postText.setText(it)
        }
    }

    /**
     * Multi-item shares arrive as clipData; a single share arrives as EXTRA_STREAM.
     */
    private fun handleSendImage(data: Intent) {
        hideRestingActionBar()
        val imageUris = ArrayList<Uri>()
        if (data.clipData != null) {
            val clip = data.clipData!!
            for (i in 0 until clip.itemCount) {
                val item = clip.getItemAt(i)
                val uri = item.uri
                // Non-image items are dropped, and the mixed-media alert is shown once for each
                // such item.
                if (FileUtils.isImage(this, uri)) {
                    imageUris.add(uri)
                } else {
                    showMixedMediaAlert()
                }
            }
            // Only add images if we received at least one.
            if (imageUris.isNotEmpty()) {
                addMediaToPost(imageUris, false)
            }
        } else {
            // API 33 and later use the typed overload. Older versions use the deprecated call with
            // a safe cast, so a non-Uri extra becomes null and nothing is added.
            val imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            }

            if (imageUri != null) {
                imageUris.add(imageUri)
                addMediaToPost(imageUris, false)
            }
        }
    }

    private fun handleSendVideo(intent: Intent) {
        hideRestingActionBar()
        val streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }

        // intent.data wins over EXTRA_STREAM. If data is null, the stream URI is used only when it
        // is non-null and non-empty. If data exists but is empty, nothing is loaded, even when a
        // stream is present.
        val dataUri = intent.data
        if (dataUri == null) {
            if (streamUri == null) return
            if (TextUtils.isEmpty(streamUri.toString())) return
            getVideoFromSAF(streamUri)
        } else if (!TextUtils.isEmpty(dataUri.toString())) {
            getVideoFromSAF(dataUri)
        }
    }

    override fun observeLoadingState() {
        // Only Loading and OnIdle toggle the overlay; the observer is bound to this activity's
        // lifecycle.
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
        // The cross-post strip and the action-bar icon are both refreshed from the same list, so
        // they stay in step.
        setRafts(binding.composerCrossPosted, rafts)
        updateCrossPostIcon(binding.composerActionBar, rafts)
    }

    private fun setupUi() {
        val actionBar = binding.composerActionBar
        setThemeColors(actionBar)
        ThemeUtils.setImageTintColor(binding.composerAuthor.postAsBackground, ColorHelper.backgroundColor)

        // With at least one alias user, the post-as picker is installed and opened immediately;
        // with none, the author shown is the profile alone.
        if (profile.aliasUsers != null && profile.aliasUsers.isNotEmpty()) {
            setPostAsView()
            showPostAsDialog()
        }

        // Author information
        setUserInformation(profile)
        // User tagging
        setUserTagging(binding)

        // Add listeners to edit texts
        // Title edit text
        binding.composerTitle.postTitle.setOnFocusChangeListener { _, hasFocus ->
            binding.composerTitle.titleCharsLeft.visibility = if (hasFocus) View.VISIBLE else View.GONE
            // The counter appears only while the title has focus, and focusing hides the resting
            // action bar.
            if (hasFocus) { hideRestingActionBar() }
        }
        titleTextWatcher.addEditText(binding.composerTitle.postTitle) {
            // The counter shows MAX_TITLE_LENGTH minus the current length, so typing five
            // characters shows the limit minus five.
            binding.composerTitle.titleCharsLeft.text = (MAX_TITLE_LENGTH - it.toString().length).toString()
            validatePost()
        }
        // Text edit text
        textTextWatcher.addEditText(binding.composerText.postText) {
            // Same rule as the title, counted against MAX_TEXT_LENGTH; both watchers re-validate
            // so the post button follows each keystroke.
            binding.composerText.textCharsLeft.text = (MAX_TEXT_LENGTH - it.toString().length).toString()
            validatePost()
        }

        binding.composerAttachments.attachmentsList.adapter = attachmentsAdapter

        val composerRaftSelector = binding.composerRaftSelector
        composerRaftSelector.selectedRaftButton.setOnClickListener { openRaftSelection() }

        val composerTopics = binding.composerTopics
        composerTopics.root.setOnClickListener { showPostTopicsDialog(viewModel.topics ?: emptyList()) }

        val composerCrossPosted = binding.composerCrossPosted
        composerCrossPosted.crossPostRafts.setOnClickListener { showCrossPostRaftsDialog() }

        val composerImages = binding.composerImages
        composerImages.imageOptions.setOnClickListener { onImageOptionsClicked() }
        composerImages.imageCount.setOnClickListener { showAllPostImages() }
        composerImages.imagePreview.setOnClickListener { showAllPostImages() }

        val composerHeader = binding.composerHeader
        composerHeader.closeButton.setOnClickListener { finish() }
        composerHeader.postButton.setOnClickListener {
            onPostButtonClicked()
        }

        val composerActionBar = binding.composerActionBar
        // Each action is wired to both the regular and the resting button, so they behave the same
        // whichever bar is visible.
        composerActionBar.topicsButton.setOnClickListener { showPostTopicsDialog(viewModel.topics ?: emptyList()) }
        composerActionBar.restingTopicsButton.setOnClickListener { showPostTopicsDialog(viewModel.topics ?: emptyList()) }
        composerActionBar.mediaButton.setOnClickListener { showAddMediaDialog() }
        composerActionBar.restingMediaButton.setOnClickListener { showAddMediaDialog() }
        composerActionBar.gifButton.setOnClickListener { onGifButtonClicked() }
        composerActionBar.restingGifButton.setOnClickListener { onGifButtonClicked() }
        composerActionBar.attachmentButton.setOnClickListener { onAttachmentClicked() }
        composerActionBar.restingAttachmentButton.setOnClickListener { onAttachmentClicked() }
        composerActionBar.crossPostButton.setOnClickListener { showCrossPostRaftsDialog() }
        composerActionBar.restingCrossPostButton.setOnClickListener { showCrossPostRaftsDialog() }
    }

    private fun setUserTagging(binding: ActivityPostComposerBinding) {
        val layoutManager = binding.usersList.layoutManager
        usersScrollListener = createUsersScrollListener(this, layoutManager)
        // Existing scroll listeners are cleared first, so calling this again leaves only one
        // pagination listener on the list.
        binding.usersList.clearOnScrollListeners()
        binding.usersList.addOnScrollListener(usersScrollListener!!)

        val composerText = binding.composerText
        // The tokenizer splits the text into query tokens, which Spyglass delivers to
        // onQueryReceived, and it shows or hides the list through the two methods below.
        composerText.postText.setTokenizer(WordTokenizer(tokenizerConfig))
        composerText.postText.setQueryTokenReceiver(this)
        composerText.postText.setSuggestionsVisibilityManager(this)
    }

    override fun displaySuggestions(display: Boolean) {
        // Visibility of usersList is the single source of truth for whether suggestions are
        // showing.
        binding.usersList.visibility = if (display) View.VISIBLE else View.GONE
    }

    override fun isDisplayingSuggestions(): Boolean {
        return binding.usersList.visibility == View.VISIBLE
    }

    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        // Only queries started with '@' and carrying keywords search. For those, the adapter is
        // dropped, the list scrolls to the top and pagination resets, so results from an older
        // query are not appended.
        if (queryToken.explicitChar == '@') {
            val keywords = queryToken.keywords
            if (keywords.isNotEmpty()) {
                usersAdapter = null
                binding.usersList.layoutManager?.scrollToPosition(0)
                usersScrollListener?.resetState()
                viewModel.searchUsers(profile.activeCommunity.pk, keywords)
            }
        }
        // No suggestions are returned synchronously; results arrive later through
        // onSearchUsersSuccess.
        return ArrayList()
    }

    override fun onSearchUsersSuccess(users: List<Profile>) {
        // An existing adapter appends the new users; when usersAdapter is null, a new adapter is
        // created and attached.
        usersAdapter?.addUsers(users) ?:
            let {
                usersAdapter = TagProfilesAdapter(this, users)
                binding.usersList.adapter = usersAdapter
            }
        binding.usersList.visibility = View.VISIBLE
    }

    @Subscribe
    fun onTagUser(event: TagUserEvent) {
        val profile = event.profile
        binding.composerText.postText.insertMention(profile)
        addUserTag(profile)
    }

    private fun addUserTag(profile: Profile) {
        // The key is the display name and the value embeds name and pk; for name "ana" and pk 12
        // it stores "[[ana]]<<12>>". A second user with the same name overwrites the first entry.
        viewModel.tags[profile.name] = "[[${profile.name}]]<<${profile.pk}>>"
        displaySuggestions(false)
        val usersList = binding.usersList
        // Swapping in an empty adapter clears the visible suggestions, and the request moves focus
        // away from the text field.
        usersList.swapAdapter(TagProfilesAdapter(this, ArrayList()), true)
        usersList.requestFocus()
    }

    override fun updateActionBarAttachments() {
        val actionBar = binding.composerActionBar
        updateAttachmentIcon(actionBar, viewModel.attachments, viewModel.attachmentsToUpload)
    }

    override fun showAttachmentsInComposer() {
        binding.composerAttachments.attachmentsList.visibility = View.VISIBLE
    }

    override fun hideRestingActionBar() {
        val actionBar = binding.composerActionBar
        hideRestingActionBar(actionBar)
    }

    override fun updateImagePreview() {
        val composerImages = binding.composerImages
        updateImagePreview(composerImages, getFirstMediaItem())
        // The counter takes both newly attached media and the images already on an edited post.
        updateImagesCounter(viewModel.attachedMedia, viewModel.post?.images, composerImages.imageCount)

        val actionBar = binding.composerActionBar
        updateMediaIcon(actionBar, viewModel.attachedMedia, viewModel.post)
        updateGifIcon(actionBar, viewModel.attachedMedia, viewModel.post)
    }

    override fun setUserInformation(profile: Profile) {
        setProfileInformation(binding.composerAuthor, profile)
    }

    override fun setPostAsView() {
        setPostAs(binding.composerAuthor)
        // Tapping the author name reopens the post-as picker.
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
        val title = binding.composerTitle.postTitle.text.toString()
        // Only the body text goes through replaceTags before sending; the title is sent as typed.
        val text = viewModel.replaceTags(binding.composerText.postText.text.toString())

        // The announcement check comes first, so an announcement never reaches updatePost or
        // createPost, even when a post is being edited.
        if (viewModel.isAnnouncement()) {
            updateAnnouncementPost()
        } else {
            if (viewModel.post != null) {
                // Editing an existing post
                viewModel.updatePost(title, text)
            } else {
                // Making a new post
                viewModel.createPost(title, text)
            }
        }
    }

    private fun updateAnnouncementPost() {
        // The local post is built from the current fields, then turned into a body for the view
        // model's media check.
        val localAnnouncementPost = getLocalPost()
        val title = localAnnouncementPost.title
        val text = localAnnouncementPost.text
        val postBody = viewModel.getPostBody(title, text)

        viewModel.checkAttachedMedia(postBody)
    }

    override fun onAnnouncementMediaUploaded(postBody: PostBody) {
        val result = Intent()
        result.putExtra("announcement_post_body", postBody)
        // getLocalPost is rebuilt here, so the returned post carries the images and video uploaded
        // by then. The caller gets RESULT_OK with the body, the post and the selected raft, and
        // the screen closes.
        result.putExtra("announcement_post", getLocalPost())
        result.putExtra("raft_info_data", viewModel.selectedRaft)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun validatePost() {
        val hasRaft = viewModel.selectedRaft != null
        val hasTitle = binding.composerTitle.postTitle.text.toString().isNotEmpty()
        val hasText = binding.composerText.postText.text.toString().isNotEmpty()

        // For example, with a raft chosen, the title "Hi" and empty text, the button stays
        // disabled. It is also disabled while uploadingAttachments is true.
        binding.composerHeader.postButton.isEnabled = hasRaft && hasTitle && hasText && !uploadingAttachments
        updatePostButtonState(binding.composerHeader)
    }

    override fun updateRaft(raft: Raft?) {
        super.updateRaft(raft)
        setRaft(binding.composerRaftSelector, raft)
        // Re-validation is needed because the raft is one of the conditions for enabling posting.
        validatePost()
    }

    private fun getLocalPost(): Post {
        val localPost = Post()
        val raft = Raft()
        // A raft must be selected, or the assertion throws; only its pk and name are copied into a
        // fresh Raft.
        raft.pk = viewModel.selectedRaft!!.pk
        raft.name = viewModel.selectedRaft!!.name
        localPost.raft = raft
        localPost.topics = viewModel.topics ?: emptyList()
        localPost.title = binding.composerTitle.postTitle.text.toString()
        // The text is taken raw here, without replaceTags.
        localPost.text = binding.composerText.postText.text.toString()
        // A chosen alias is used as the author; without one, the signed-in profile is used.
        localPost.author = viewModel.selectedAlias ?: profile
        localPost.images = viewModel.uploadedImages
        localPost.video = viewModel.uploadedVideo
        localPost.crosspostedRafts = viewModel.crossPostRafts
        localPost.attachments = viewModel.attachments
        return localPost
    }
}
