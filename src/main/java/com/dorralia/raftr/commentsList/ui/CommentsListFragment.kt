/*
 * Shows the comments of one post, loads the first replies of each, and lets the user write, edit,
 * reply to and react to comments, with @-mentions and attached media. The post arrives in the
 * arguments and goes to the activity-shared CommentsListViewModel. That view model emits
 * CommentsListState values, which handleCommentsListState sends to handlers that fill a
 * CommentsListAdapter. Two socket.io connections subscribe to the post's room and push created or
 * updated comments and reaction changes into the same adapter on the UI thread. Media chosen from
 * the gallery, camera, Pexels or Giphy goes through cropping or video compression into the
 * AddCommentWidget, and upload results post the comment. Otto bus events are received only between
 * onStart and onStop, and onDestroy unsubscribes both sockets and resets the shared pagination.
 */
package com.dorralia.raftr.commentsList.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.adapters.TagProfilesAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Reaction
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.FragmentInnerCommentsBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.comments.DeleteCommentEvent
import com.dorralia.raftr.events.comments.EditCommentEvent
import com.dorralia.raftr.events.comments.EditCropUriEvent
import com.dorralia.raftr.events.comments.EditCropUrlEvent
import com.dorralia.raftr.events.editfield.TagUserEvent
import com.dorralia.raftr.events.newpost.UploadVideoUncompressedEvent
import com.dorralia.raftr.giphy.GiphyLibrary
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.reactionsdialog.ReactionsBottomSheetFragment
import com.dorralia.raftr.repository.PostRepositoryRefreshEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getPrivateSocketClient
import com.dorralia.raftr.utils.getSocketClient
import com.dorralia.raftr.utils.updateCompressionProgress
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import com.dorralia.raftr.views.CommentBottomSheetFragment
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.json.JSONException
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The two Spyglass interfaces let the comment input's WordTokenizer hand its queries to
 * onQueryReceived and let this fragment show or hide the mention list (usersList).
 */
class CommentsListFragment : BaseFragment(),
    QueryTokenReceiver,
    SuggestionsVisibilityManager {

    /**
     * sharedViewModel() takes the view model from the host activity, so its post, pagination, tags
     * and reply target outlive this fragment unless they are reset, as clearCommentReply and
     * onDestroy do.
     */
    private val viewModelLazy: Lazy<CommentsListViewModel> = sharedViewModel()
    public override val viewModel: CommentsListViewModel get() = viewModelLazy.value
    /**
     * The getter of the viewModel property already compiles to getViewModel(), so this function
     * needs its own JVM name to avoid a clash; both return the same lazy instance.
     */
    @JvmName("commentsListViewModel") fun getViewModel(): CommentsListViewModel = viewModelLazy.value
    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }
    override fun onCreateViewEvent(
        layoutInflate: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TODO("Not yet implemented")
    }

    /**
     * The host sets these. They run after a comment is posted, after a deletion succeeds, after
     * the first load and its first replies finish, and 500 ms after another page of comments
     * arrives.
     */
    var callbackAddedComment: (() -> Unit)? = null
    var callbackRemovedComment: (() -> Unit)? = null
    var callbackCommentsShowed: (() -> Unit)? = null
    var callbackMoreCommentsReceived: (() -> Unit)? = null
    /**
     * The same config is passed into the WordTokenizer that setAddCommentWidget installs on the
     * comment input.
     */
    private val tokenizerConfig = WordTokenizerConfig.Builder()
        .setThreshold(3).build()
    private var compressionDialog: Dialog? = null

    internal val safHelper: SAFHelper = SAFHelper()
    /**
     * Stays -1 until an EditCropUriEvent or EditCropUrlEvent records the position of the attached
     * media being re-cropped.
     */
    internal var croppedImagePosition = -1
    lateinit var binding: FragmentInnerCommentsBinding
    /**
     * Assigned only when this is not a post view, so addUserTag checks isInitialized before it
     * touches this list.
     */
    lateinit var usersList: RecyclerView

    private var isPostView: Boolean = false
    /**
     * Read from the "add_comment" argument. When it is true, every finishedLoadingData call
     * focuses the input and opens the keyboard.
     */
    private var addComment = false
    /**
     * Stays null in post view, so every widget call made through this reference does nothing
     * there.
     */
    var addCommentWidget: AddCommentWidget? = null
    /**
     * Holds the absolute path of the file that the camera intent is told to write to.
     */
    var currentPhotoPath: String? = null

    private var commentsListAdapter: CommentsListAdapter? = null
    private var usersAdapter: TagProfilesAdapter? = null
    private var usersScrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Nothing in this class sets it to true. When it is true, the next replies result fires
     * callbackMoreCommentsReceived once and then clears it.
     */
    private var autoScrollEnabled: Boolean = false
    /**
     * Maps a comment pk to the last replies page requested through "view more replies".
     */
    private val repliesPages = HashMap<Int, Int>()
    private var socketRoom: String? = null
    private var socket: Socket? = null
    private var privateSocket: Socket? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentInnerCommentsBinding.inflate(inflater, container, false)
        // The reply target lives in the shared view model, so it is reset each time a view is
        // created. Otherwise a reply target left by an earlier screen would apply to the next
        // comment.
        clearCommentReply()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeLoadingState()

        arguments?.also { bundle ->
            val post = bundle.getSerializable("post") as Post
            setUpSocket(post.socketRoom)

            getViewModel().setPost(post)
            // On the first view the adapter is still null at this point, because setupUi creates
            // it below. Only an adapter kept from an earlier view receives the post through this
            // call.
            commentsListAdapter?.setPost(post)

            isPostView = bundle.getBoolean(IS_POST_VIEW)
            addComment = bundle.getBoolean("add_comment")
        }

        setupUi()

        // launchWhenStarted suspends collection while the view is below STARTED and cancels it
        // when the view is destroyed. States emitted meanwhile are handled only as far as the flow
        // itself keeps them.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            getViewModel().getStatesAsFlow().collect { state -> handleCommentsListState(state) }
        }
    }

    /**
     * Opens two connections that both subscribe to the post's room. The "/posts" namespace carries
     * created and updated comments, and the private client carries reaction changes as
     * "private_message". Listeners are attached before connecting, so no event that arrives after
     * the connection opens is missed.
     */
    private fun setUpSocket(socketRoom: String) {
        this.socketRoom = socketRoom
        try {
            socket = getSocketClient("/posts")
            socket?.also {
                it.on("create", createCommentListener)
                it.on("update", updateCommentListener)
                // The subscribe emit may run before connect(). The socket.io client buffers emits
                // made while disconnected and sends them once connected.
                it.emit("subscribe", socketRoom)
                if (!it.connected()) {
                    it.connect()
                }
            }

            privateSocket = getPrivateSocketClient()
            privateSocket?.also {
                it.on("private_message", updateCommentReactionListener)
                it.emit("subscribe", socketRoom)
                if (!it.connected()) {
                    it.connect()
                }
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * The listeners are kept in fields so that onDestroy can pass the same instances to off().
     * Both "create" and "update" go through refreshPost.
     */
    private val updateCommentListener = Emitter.Listener { args -> refreshPost(args) }

    private val createCommentListener = Emitter.Listener { args -> refreshPost(args) }

    private val updateCommentReactionListener = Emitter.Listener { args -> updateReaction(args) }

    /**
     * Socket callbacks run off the main thread, so the payload is parsed here and only the adapter
     * update is posted to the UI thread. A payload without an "updates" key is ignored. When the
     * fragment has no activity, the update is dropped.
     */
    private fun refreshPost(args: Array<Any>) {
        val payload = args[0] as JSONObject
        Gson().also { gson ->
            if (payload.has("updates")) {
                var postreply = gson.fromJson(payload.get("updates").toString(), PostReply::class.java)
                activity?.runOnUiThread {
                    onUpdatePostComment(postreply)
                }
            }
        }
    }

    /**
     * A payload is applied only while the fragment is added and the payload carries
     * "postreply_id". The id, the "reactions" JSON array, "reactions_group_count" and
     * "has_default_reaction" are read inside the UI-thread block, and then the adapter updates the
     * reaction row of that comment.
     */
    private fun updateReaction(args: Array<Any>) {
        val payload = args[0] as JSONObject
        try {
            Gson().also { gson ->
                if (isAdded && payload.has(POSTREPLY_ID)) {
                    activity?.runOnUiThread {
                        commentsListAdapter?.also {
                            val commentId: Int = payload.getInt(POSTREPLY_ID)
                            val reactions: List<Reaction> =
                                gson.fromJson(payload.getString("reactions"), object : TypeToken<List<Reaction>>() {}.type)
                            val reactionsGroupCount: Int = payload.getInt("reactions_group_count")
                            val hasDefaultReaction: Boolean = payload.getBoolean("has_default_reaction")
                            it.updateReactions(
                                commentId,
                                reactions,
                                reactionsGroupCount,
                                hasDefaultReaction
                            )
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the adapter first, so the load-more click and the later state handlers always have an
     * adapter to fill.
     */
    private fun setupUi() {
        createCommentsListAdapter()

        // When layout params are already set, they must be FrameLayout.LayoutParams or the cast
        // throws. A post view wraps its content height, and the full screen fills its parent.
        binding.root.layoutParams?.also {
            (binding.root.layoutParams as FrameLayout.LayoutParams).also { params ->
                params.height = if (isPostView) FrameLayout.LayoutParams.WRAP_CONTENT else FrameLayout.LayoutParams.MATCH_PARENT
                binding.root.layoutParams = params
            }
        }

        binding.tvLoadMoreComments.setOnClickListener {
            onViewMoreCommentsClicked()
        }

        // In post view the input is hidden and addCommentWidget and usersList stay unset, so the
        // mention and media paths below never start there.
        binding.addCommentWidget.visibility = if (isPostView) View.GONE else View.VISIBLE
        if (!isPostView) {
            addCommentWidget = binding.addCommentWidget
            usersList = binding.usersList
        }

        setAddCommentWidget()

        // Tied to viewLifecycleOwner, so the keyboard listener is removed together with the view.
        requireActivity().also { activity ->
            KeyboardVisibilityEvent.setEventListener(
                activity,
                viewLifecycleOwner
            ) { isOpen ->
                onKeyboardVisibilityChanged(isOpen)
            }
        }
    }

    private fun onViewMoreCommentsClicked() {
        getViewModel().fetchMoreComments()
    }

    /**
     * Both comment-list states also read the post's commentsCount from the view model, which
     * setViewMoreComments uses to work out how many comments remain.
     */
    internal fun handleCommentsListState(state: CommentsListState) {
        when (state) {
            is CommentsListState.OnFetchRaft -> onFetchRaft(state.raft)
            is CommentsListState.OnFetchComments -> onFetchComments(state.postReplies, state.hasNext, getViewModel().post.commentsCount)
            is CommentsListState.OnFetchMoreComments -> onFetchMoreComments(state.postReplies, state.hasNext, getViewModel().post.commentsCount)
            is CommentsListState.OnFetchCommentReplies -> onFetchCommentReplies(state.commentReplies, state.commentId, state.hasMoreReplies)
            is CommentsListState.OnDeleteCommentSuccess -> onDeleteCommentSuccess(state.commentPk)
            is CommentsListState.OnPostCommentSuccess -> onPostCommentSuccess(state.postReply, state.post, state.raft)
            is CommentsListState.OnSearchUsersSuccess -> onSearchUsersSuccess(state.profiles)
            is CommentsListState.OnImageUploadedSuccess -> onImagesUploadedSuccess(state.imageId, state.message)
            is CommentsListState.OnGiphyUploadedSuccess -> onGiphyUploadedSuccess(state.imageId, state.message)
            is CommentsListState.OnVideoUploadedSuccess -> onVideoUploadedSuccess(state.videoId, state.message)
            is CommentsListState.OnShowKeyboard -> onShowKeyboard()
            is CommentsListState.OnHideKeyboard -> onHideKeyboard()
            is CommentsListState.OnUpdatePostReply -> onUpdatePostComment(state.postReply)
            is CommentsListState.VideoUploadFailed -> onVideoUploadFailed()
        }
    }

    /**
     * Both buttons only dismiss the dialog. Because it cannot be cancelled, the user has to tap
     * one of them.
     */
    private fun onVideoUploadFailed() {
        requireContext().also { context ->
            val dialog = ViewUtils.makeAlertDialog(context,
                R.string.poor_connection, R.string.poor_connection_message,
                R.string.try_again, { dialog, _ -> dialog.dismiss() },
                R.string.cancel, { dialog, _ -> dialog.dismiss() })
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * repliesFetching counts the replies requests still running in the view model. When it reaches
     * 0 after this result, loading counts as finished. That can happen again after a later "view
     * more replies" request, and then callbackCommentsShowed fires again.
     */
    private fun onFetchCommentReplies(commentReplies: List<PostReply>, commentId: Int, hasMoreReplies: Boolean) {
        commentsListAdapter?.showCommentReplies(commentReplies, commentId, hasMoreReplies)

        if (getViewModel().repliesFetching == 0) {
            finishedLoadingData()
        }

        // A one-shot flag: the callback is scheduled on the main looper 500 ms after the replies
        // are shown, and the flag is cleared so later results do not repeat it.
        if (autoScrollEnabled) {
            autoScrollEnabled = false
            Handler(Looper.getMainLooper()).postDelayed({
                callbackMoreCommentsReceived?.invoke()
            }, 500)
        }
    }

    private fun onUpdatePostComment(postReply: PostReply) {
        // A socket update can arrive before the first fetch has built the adapter. In that case an
        // adapter is created so the item has somewhere to go.
        if (commentsListAdapter == null) {
            createCommentsListAdapter()
        }
        commentsListAdapter!!.addOrUpdateItem(postReply)
    }

    /**
     * The image and Giphy paths both send their id as imageId. Only the video path uses the named
     * videoId.
     */
    private fun onImagesUploadedSuccess(imageId: Int, message: String) {
        postComment(message, imageId)
    }

    private fun onVideoUploadedSuccess(videoId: Int, message: String) {
        postComment(message, videoId = videoId)
    }

    private fun onGiphyUploadedSuccess(imageId: Int, message: String) {
        postComment(message, imageId)
    }

    private fun onSearchUsersSuccess(profiles: List<Profile>) {
        showUsers(profiles)
    }

    /**
     * Event posts and plain posts go to different analytics events. The input is cleared only
     * after the server accepted the comment.
     */
    private fun onPostCommentSuccess(postReply: PostReply, post: Post, raft: Raft) {
        if (post.event != null) {
            trackEventCommented(postReply, post, raft)
        } else {
            trackPostCommented(postReply, post, raft)
        }
        addCommentWidget?.clearPost()
        callbackAddedComment?.invoke()
    }

    private fun onDeleteCommentSuccess(commentPk: String) {
        // commentPk is converted with toLong, so a pk that is not a decimal number throws here.
        bus.post(PostRepositoryRefreshEvent(commentPk.toLong()))
        callbackRemovedComment?.invoke()
    }

    /**
     * Each full fetch replaces the adapter, so replies shown earlier and other adapter state are
     * dropped. The raft is set before the list so the rows are bound with it.
     */
    private fun onFetchComments(comments: List<PostReply>, hasNext: Boolean, commentCount: Int) {
        createCommentsListAdapter()

        getViewModel().currentRaft?.also {
            commentsListAdapter?.setRaft(it)
        }

        commentsListAdapter?.updateList(comments)

        fetchFirstReplies(comments)
        setViewMoreComments(hasNext, commentCount)
    }

    /**
     * Requests the first page of replies for every comment whose repliesCount is above 0. A null
     * repliesCount throws at the !! operator.
     */
    private fun fetchFirstReplies(comments: List<PostReply>) {
        for (comment in comments) {
            if (comment.repliesCount!! > 0) {
                getViewModel().fetchCommentReplies(comment.pk!!, 1, 2)
            }
        }

        // Covers the case where no request was started, such as an empty list or comments without
        // replies. Then loading finishes at once instead of waiting for onFetchCommentReplies.
        if (getViewModel().repliesFetching == 0) {
            finishedLoadingData()
        }
    }

    private fun finishedLoadingData() {
        if (addComment) {
            binding.addCommentWidget.postComment.requestFocus()
            ViewUtils.showKeyboard(activity)
        }
        callbackCommentsShowed?.invoke()
    }

    /**
     * The label shows the remaining count, capped at the view model's page limit. Example:
     * commentsCount 37, 10 adapter items and a limit of 20 give 27, capped to 20. With
     * commentsCount 15 and 10 items, the label shows 5.
     */
    private fun setViewMoreComments(hasNext: Boolean, commentCount: Int) {
        binding.tvLoadMoreComments.visibility = if (hasNext) View.VISIBLE else View.GONE
        binding.viewMoreLine.visibility = if (hasNext) View.VISIBLE else View.GONE
        var moreComments= commentCount - (commentsListAdapter?.itemCount ?: 0)
        if (moreComments > getViewModel().commentsLimit()) {
            moreComments = getViewModel().commentsLimit()
        }
        binding.tvLoadMoreComments.text = resources.getQuantityString(R.plurals.view_more_comments,
            moreComments, moreComments)
    }

    /**
     * Unlike onFetchComments, this keeps the current adapter and passes the new page to
     * updateList. It then notifies the host 500 ms later on the main looper.
     */
    private fun onFetchMoreComments(comments: List<PostReply>, hasNext: Boolean, commentCount: Int) {
        commentsListAdapter?.updateList(comments)
        setViewMoreComments(hasNext, commentCount)

        Handler(Looper.getMainLooper()).postDelayed({
            callbackMoreCommentsReceived?.invoke()
        }, 500)
    }

    /**
     * A restricted raft shows the restricted message and hides the input, but the comments are
     * still fetched in both cases.
     */
    private fun onFetchRaft(raft: Raft) {
        if (raft.isRestricted) {
            binding.restrictedMessage.visibility = View.VISIBLE
            binding.addCommentWidget?.also {
                it.visibility = View.GONE
            }
            hideLoading()
        }
        getViewModel().fetchComments()
    }

    /**
     * The host activity must be a MainActivity or the cast throws. Loading shows the base loader,
     * OnIdle hides it, and other states are ignored.
     */
    private fun observeLoadingState() {
        getViewModel().loadingState.observe(viewLifecycleOwner) { state ->
            if (state is LoadingState.Loading) {
                (requireActivity() as MainActivity).showBaseLoading()
                return@observe
            }
            if (state is LoadingState.OnIdle) {
                (requireActivity() as MainActivity).hideBaseLoading()
            }
        }
    }

    /**
     * Runs only when the widget exists, which is outside post view. It wires the tokenizer,
     * mention queries, suggestion visibility, the media button and the send handler to this
     * fragment.
     */
    private fun setAddCommentWidget() {
        addCommentWidget?.also { widget ->
            val avatar: String = getProfile().profileImage.url
            widget.init(avatar)
            widget.postComment.setTokenizer(WordTokenizer(tokenizerConfig))
            widget.postComment.setQueryTokenReceiver(this@CommentsListFragment)
            widget.postComment.setSuggestionsVisibilityManager(this@CommentsListFragment)
            widget.addLocalMediaCallback { showAddMediaDialog() }
            widget.sendComment(sendCommentHandler(widget, this))
        }
    }

    /**
     * Each option checks its permission before it acts. Pexels needs the same gallery permissions
     * as the gallery but has its own launcher, so a grant resumes the Pexels flow rather than the
     * gallery. GIF search starts GiphyLibrary directly without a permission check.
     */
    private fun showAddMediaDialog() {
        val fragment = AddMediaBottomSheetFragment(
            callbackAddLocalMedia = {
                if (Permissions.hasGalleryPermissions(requireContext())) {
                    openGallery()
                } else {
                    requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
                }},
            callbackTakePhoto = {
                if (Permissions.hasCameraPermission(requireContext())) {
                    openCamera()
                } else {
                    requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
                }},
            callbackPexels = {
                if (Permissions.hasGalleryPermissions(requireContext())) {
                    openPexels()
                } else {
                    requestPexelsPermissionLauncher.launch(Permissions.galleryPermissions)
                }},
            callbackSearchGif = {
                GiphyLibrary().start(giphyLibraryListener(), "YOUR_GIPHY_API_KEY", parentFragmentManager) },
            callbackRemoveMedia = {}
        )
        fragment.show(parentFragmentManager, fragment.tag)
    }

    /**
     * Replaces any earlier adapter and attaches the new one to the recycler. In onReply, a reply
     * to a reply targets the parent comment: a comment with pk 10 and replyId 4 sets the reply
     * target to "4". The author is then inserted as a mention and recorded as a tag. "View more
     * replies" asks for the next page from getRepliesPageForComment.
     */
    private fun createCommentsListAdapter() {
        commentsListAdapter = CommentsListAdapter(
                0,
                sharedPreferences = sharedPreferences,
                onReply = { comment ->
                    val replyId = if (comment.replyId != null) comment.replyId else comment.pk
                    getViewModel().setCommentIdReply(replyId.toString())
                    addCommentWidget?.clearPost()

                    addCommentWidget?.postComment?.insertMentionWithoutToken(comment.author)

                    addCommentWidget?.addSpace()
                    addUserTag(comment.author!!)

                    onShowKeyboard()
                },
                onShowOptions = {
                    url,
                    comment ->
                    showBottomSheet(url!!, comment)
                },
                onViewMoreReplies = { pk ->
                    val page = getRepliesPageForComment(pk)
                    getViewModel().fetchCommentReplies(pk, page)
                },
                onHideReplies = { commentId ->
                    commentsListAdapter?.hideCommentReplies(commentId)
                },
                addReaction = { comment,
                                reaction -> onAddReaction(comment, reaction)
                },
                removeReaction = { comment, group ->
                    onRemoveReaction(comment, group)
                },
                showDetailedReactions = { comment ->
                    onShowDetailedReactions(comment)
                }
        )

        binding.commentRepliesRecycler.adapter = commentsListAdapter
    }

    /**
     * Only members of the post's raft, checked against the profile's myRafts, can react.
     * Non-members trigger a NotRaftMemberEvent on the bus instead. The keyboard is hidden before
     * the reaction is sent.
     */
    private fun onAddReaction(comment: PostReply, reaction: String) {
        val profile = getSharedPreferences().getOwnProfile()
        val post = getViewModel().post
        if (EntityUtils.containsRaft(profile.myRafts, post.raft)) {
            if (post.event != null) {
                trackEventCommentReacted(comment, post, reaction)
            } else {
                trackPostCommentReacted(comment, post, reaction)
            }
            ViewUtils.hideKeyboard(activity)

            getViewModel().sendReaction(comment, reaction)
        } else {
            BusProvider.getInstance().post(NotRaftMemberEvent(post.raft))
        }
    }

    /**
     * Uses the same membership check as onAddReaction but records no analytics event.
     */
    private fun onRemoveReaction(comment: PostReply, group: String) {
        val profile = getSharedPreferences().getOwnProfile()
        val post = getViewModel().post
        if (EntityUtils.containsRaft(profile.myRafts, post.raft)) {
            getViewModel().removeReaction(comment, group)
        } else {
            BusProvider.getInstance().post(NotRaftMemberEvent(post.raft))
        }
    }

    /**
     * Tracks the view before it opens the sheet. Follow changes made in the sheet go back through
     * setFollowForUser to the view model.
     */
    private fun onShowDetailedReactions(comment: PostReply) {
        if (getViewModel().post.event != null) {
            trackEventCommentReactionsViewed(comment, getViewModel().post)
        } else {
            trackPostCommentReactionsViewed(comment, getViewModel().post)
        }
        val fragment = ReactionsBottomSheetFragment(
                comment = comment,
                followForUserModel = { profile, follow ->
                    setFollowForUser(profile, follow)
                })
        fragment.show(parentFragmentManager, fragment.tag)
    }

    private fun setFollowForUser(profile: Profile, follow: Boolean) {
        if (follow) {
            getViewModel().followUser(profile)
        } else {
            getViewModel().unfollowUser(profile)
        }
    }

    // Advances and stores the replies page for the given comment.
    private fun getRepliesPageForComment(pk: Int): Int {
        // Example: the first call for pk 7 stores and returns 1, and the next call returns 2.
        // Entries are kept for the whole life of the fragment, including when the adapter is
        // rebuilt.
        val currentPage = if (repliesPages.contains(pk)) repliesPages[pk]!! + 1 else 1
        repliesPages[pk] = currentPage
        return currentPage
    }

    /**
     * Synchronized on this fragment, so concurrent calls run one at a time. While the fragment is
     * not visible the file is ignored. A null file shows an error dialog, an image goes to square
     * cropping, and any other file goes to video compression.
     */
    @Synchronized fun copyFileAndAddToMessage(nameAndContent: Pair<out String?, out File?>) {
        if (!isVisible) {
            return
        }

        if (nameAndContent.second == null) {
            ViewUtils.makeAlertDialog(requireContext(), R.string.oops_title,
                R.string.oops_default_message, R.string.ok,
                { dialogInterface, _ -> dialogInterface.dismiss() }).show()
        } else {
            val uri: Uri = Uri.fromFile(nameAndContent.second)
            if (FileUtils.isImage(requireContext(), uri)) {
                launchCropActivity(uri)
            } else {
                checkSizeForCompression(uri)
            }
        }
    }

    /**
     * Crops with a square ratio. The result comes back through cropActivityResult.
     */
    private fun launchCropActivity(uri: Uri) {
        val intent = Intent(activity, CropPhotoActivity::class.java).apply {
            putExtra("media_uri", uri)
            putExtra("crop_mode", "square ratio")
        }
        cropActivityResult.launch(intent)
    }

    internal fun checkSizeForCompression(fileUri: Uri) {
        // A false result means no compression runs, so loading is hidden here. Otherwise onSuccess
        // or onFailure hides it.
        val isCompressed = FileUtils.performVideoCompression(requireContext(), fileUri, compressListener)
        if (!isCompressed) {
            hideLoading()
        }
    }

    /**
     * Started by FileUtils.performVideoCompression. onStart opens the progress dialog, and both
     * onSuccess and onFailure hide the loader and close the dialog. Only a successful, non-empty
     * output path is attached to the comment, and a cancellation does nothing.
     */
    private val compressListener = object : CompressionListener {
        override fun onStart(index: Int) {
            showCompressionProgressDialog()
        }

        override fun onFailure(index: Int, failureMessage: String) {
            hideLoading()
            dismissCompressionDialog()
            ViewUtils.showErrorDialog(activity, getString(R.string.oops_default_message))
        }

        override fun onSuccess(index: Int, size: Long, path: String?) {
            hideLoading()
            dismissCompressionDialog()
            if (!path.isNullOrEmpty()) {
                val uri = Uri.parse(path)
                addCommentWidget?.addMediaToMessage(uri)
            }
        }

        override fun onProgress(index: Int, percent: Float) {
            // The percent is truncated, so 99.9 shows as 99. compressionDialog is nullable here,
            // so the extension takes a nullable receiver.
            compressionDialog.updateCompressionProgress(percent.toInt())
        }

        override fun onCancelled(index: Int) {

        }
    }

    private fun showCompressionProgressDialog() {
        // getCompressionProgressDialog may return null, for example without an activity. Then
        // nothing is shown and later progress updates receive null.
        compressionDialog = ViewUtils.getCompressionProgressDialog(activity).also { it?.show() }
    }

    /**
     * Dismisses the dialog but keeps the reference. The next onStart replaces it.
     */
    private fun dismissCompressionDialog() {
        compressionDialog?.also {
            it.dismiss()
        }
    }

    /**
     * A video posted on the bus as uncompressed is attached as it is, without going through the
     * compression listener.
     */
    @Subscribe fun onUploadVideoUncompressed(event: UploadVideoUncompressedEvent) {
        addCommentWidget?.addMediaToMessage(event.uri)
    }

    /**
     * Membership in the post's raft is checked again before posting. Callers pass at most one
     * media id: images and GIFs use imageId, and videos use videoId.
     */
    internal fun postComment(
        message: String,
        imageId: Int? = null,
        videoId: Int? = null
    ) {
        val profile = getProfile()
        val post = getViewModel().post
        if (EntityUtils.containsRaft(profile.myRafts, post.raft)) {
            getViewModel().postComment(message, imageId, videoId)
        } else {
            BusProvider.getInstance().post(NotRaftMemberEvent(getViewModel().post.raft))
        }
    }

    /**
     * The image file is created before the intent, and its path is stored in currentPhotoPath so
     * the camera result can find it. If the file does not exist or creating it throws an
     * IOException, an error dialog appears and no camera starts.
     */
    internal fun openCamera() {
        try {
            val imageFile = ImagePicker.createImageFile(requireContext())
            if (!imageFile.exists()) {
                ViewUtils.showErrorDialog(activity, getString(R.string.oops_default_message))
                return
            }
            currentPhotoPath = imageFile.absolutePath
            val cameraIntent = ImagePicker.createTakePhotoOrVideoIntent(requireContext(), imageFile)
            cameraActivityResult.launch(cameraIntent)
        } catch (e: IOException) {
            e.printStackTrace()
            ViewUtils.showErrorDialog(activity, getString(R.string.oops_default_message))
        }
    }

    fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, ImagePicker.SUPPORTED_MEDIA_TYPES)
        }

        galleryActivityResult.launch(intent)
    }

    /**
     * A photo chosen from Pexels goes straight into square cropping, like a local image.
     */
    internal fun openPexels() {
        val fragment = PexelsBottomSheetFragment { uri ->
            launchCropActivity(uri)
        }
        fragment.show(parentFragmentManager, fragment.tag)
    }

    /**
     * The first value from the adapter's options callback arrives as postPk. Unlike the other
     * sheets, this one is shown on the activity's supportFragmentManager, and only while an
     * activity is attached.
     */
    private fun showBottomSheet(
        postPk: String,
        comment: PostReply
    ) {
        CommentBottomSheetFragment(postPk, comment).also { fragment ->
            activity?.also { activity ->
                activity.supportFragmentManager?.also { manager ->
                    fragment.show(manager, fragment.tag)
                }
            }
        }
    }

    /**
     * Asks for confirmation first. The deletion result comes back as OnDeleteCommentSuccess.
     */
    @Subscribe fun onDeleteComment(event: DeleteCommentEvent) {
        ViewUtils.makeAlertDialog(getActivity(), R.string.delete_comment,
            R.string.delete_comment_confirmation_message, R.string.yes_delete,
            { _, _ -> getViewModel().deleteComment(event.commentPk) },
            R.string.cancel,
            { dialogInterface, _ -> dialogInterface!!.dismiss() }).show()
    }

    /**
     * Stores the pk of the comment being edited in the view model, fills the input with its text,
     * image and video, and opens the keyboard.
     */
    @Subscribe fun onEditComment(event: EditCommentEvent) {
        getViewModel().editingCommentPk = (event.pk)
        addCommentWidget?.also {
            it.setComment(event.text)
            it.setImage(event.image)
            it.setVideo(event.video)
        }
        onShowKeyboard()
    }

    /**
     * The mention is inserted first, then the tag is recorded and the suggestion list is closed.
     */
    @Subscribe fun onTagUser(event: TagUserEvent) {
        addCommentWidget?.postComment?.insertMention(event.profile)
        addUserTag(event.profile)
    }

    private fun clearCommentReply() {
        // onReply sets this to a comment pk, and it is reset to the empty string whenever a view
        // is created.
        getViewModel().setCommentIdReply("")
    }

    /**
     * Tags are keyed by display name. A user named "ab" with pk 12 is stored as "[[ab]]<<12>>",
     * and a second user with the same name overwrites the first.
     */
    private fun addUserTag(user: Profile) {
        getViewModel().tags.put(user.name, "[[${user.name}]]<<${user.pk}>>")
        if (::usersList.isInitialized) {
            // Swapping in an empty adapter clears the old suggestions before the list is hidden.
            usersList.swapAdapter(TagProfilesAdapter(activity, ArrayList()), true)
            displaySuggestions(false)
        }
        addCommentWidget?.requestFocus()
    }

    /**
     * Re-crops already attached local media with a free ratio. The recorded position identifies
     * which attachment the result replaces.
     */
    @Subscribe fun onEditCropUri(event: EditCropUriEvent) {
        croppedImagePosition = event.position
        startCrop(event.uri)
    }

    /**
     * Crops without a fixed ratio. The result goes to editCropActivityResult, which is separate
     * from the first crop.
     */
    private fun startCrop(uri: Uri) {
        val intent = Intent(activity, CropPhotoActivity::class.java).apply {
            putExtra("media_uri", uri)
            putExtra("crop_mode", "no ratio")
        }
        editCropActivityResult.launch(intent)
    }

    /**
     * Remote media is first loaded as a bitmap, written to a local file by
     * FileUtils.downloadCropFile, and then cropped from that file with startCrop.
     */
    @Subscribe fun onEditCropUrl(event: EditCropUrlEvent) {
        croppedImagePosition = event.position

        Glide.with(requireContext())
            .asBitmap()
            .load(event.uri)
            .into(object: CustomTarget<Bitmap?>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    val file: File? = FileUtils.downloadCropFile(requireContext(), resource)
                    val downloadedUri = Uri.fromFile(file)
                    startCrop(downloadedUri)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    override fun onStart() {
        super.onStart()
        BusProvider.register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.unregister(this)
    }

    /**
     * Only '@' queries with at least one character start a search. Setting usersAdapter to null
     * makes showUsers build a new list instead of appending to the old results. The search is
     * limited to the post's raft and the active community. The method returns an empty list in
     * every case.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String?> {
        if (queryToken.explicitChar == '@') {
            if (queryToken.keywords.length > 0) {
                usersAdapter = null
                usersList.layoutManager?.scrollToPosition(0)
                usersScrollListener?.resetState()
                getViewModel().searchUsers(queryToken.keywords, getViewModel().raft, getProfile().activeCommunity.pk)
            }
        }

        return ArrayList()
    }

    /**
     * Results are appended to an existing adapter, which after onQueryReceived happens only for
     * later pages of the same search. Otherwise a new adapter is created. The list is shown in
     * both cases.
     */
    private fun showUsers(users: List<Profile>) {
        if (usersAdapter != null) {
            usersAdapter!!.addUsers(users)
        } else {
            usersAdapter = TagProfilesAdapter(activity, users)
            usersList.adapter = usersAdapter
        }

        usersList.visibility = View.VISIBLE
    }

    /**
     * Suggestion visibility is the same as usersList visibility, so this and
     * isDisplayingSuggestions stay consistent.
     */
    override fun displaySuggestions(display: Boolean) {
        usersList.visibility = if (display) View.VISIBLE else View.GONE
    }

    override fun isDisplayingSuggestions(): Boolean {
        return usersList.visibility == View.VISIBLE
    }

    /**
     * The view model is shared with the activity, so its pagination is reset here to keep the next
     * comments screen from starting mid-list. Both sockets leave the room and lose this fragment's
     * listeners, but they are not disconnected here.
     */
    override fun onDestroy() {
        super.onDestroy()
        getViewModel().resetPagination()
        commentsListAdapter = null
        socket?.also {
            if (!TextUtils.isEmpty(socketRoom)) {
                it.emit("unsubscribe", socketRoom)
            }
            it.off("update", updateCommentListener)
            it.off("create", createCommentListener)
        }
        privateSocket?.also {
            if (!TextUtils.isEmpty(socketRoom)) {
                it.emit("unsubscribe", socketRoom)
            }
            it.off("private_message", updateCommentReactionListener)
        }
    }

    /**
     * registerForActivityResult must be called before the fragment is created, so every launcher
     * is registered in a property initializer. Each permission launcher resumes its own flow
     * through its own callback.
     */
    private val requestGalleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            Permissions.checkPermissions(permissions, galleryPermissionCallback())
        }

    private val requestPexelsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            Permissions.checkPermissions(permissions, pexelsPermissionCallback())
        }

    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            Permissions.checkPermissions(permissions, cameraPermissionCallback())
        }

    /**
     * Camera, gallery, crop and edit-crop results each go through ActivityResults.checkResult with
     * a dedicated callback.
     */
    private val cameraActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result, cameraResultCallback())
    }

    private val galleryActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result, galleryResultCallback())
    }

    internal val cropActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result, cropResultCallback())
    }

    private val editCropActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result, editCropResultCallback())
    }

    /**
     * The event variant passes null and the reply, while trackPostCommented sends only the
     * profile, post and raft.
     */
    private fun trackEventCommented(
        postReply: PostReply,
        post: Post,
        raft: Raft
    ) {
        Analytics.with(requireContext()).track(
            TrackEvents.onEventCommented(
                getProfile(),
                post,
                null,
                raft,
                "Event Create",
                postReply
            )
        )
    }

    private fun trackPostCommented(
        postReply: PostReply,
        post: Post,
        raft: Raft
    ) {
        Analytics.with(requireContext()).track(
            TrackPosts.onPostCommented(
                getProfile(),
                post,
                raft,
                "Post Create"
            )
        )
    }

    private fun trackPostCommentReacted(postReply: PostReply, post: Post, reaction: String) {
        Analytics.with(requireContext()).track(
                TrackPosts.onPostCommentReacted(
                        getProfile(),
                        post,
                        postReply,
                        reaction,
                        "Post Create",
                        requireContext()
                )

        )
    }

    private fun trackEventCommentReacted(postReply: PostReply, post: Post, reaction: String) {
        Analytics.with(requireContext()).track(
                TrackEvents.onEventCommentReacted(
                        getProfile(),
                        post,
                        postReply,
                        reaction,
                        "Event Create",
                        requireContext()
                )
        )
    }

    private fun trackPostCommentReactionsViewed(postReply: PostReply, post: Post) {
        Analytics.with(requireContext()).track(
            TrackPosts.onPostCommentReactionsViewed(
                getProfile(),
                post,
                postReply,
                "Post Create",
                requireContext()
            )
        )
    }

    private fun trackEventCommentReactionsViewed(postReply: PostReply, post: Post) {
        Analytics.with(requireContext()).track(
            TrackEvents.onEventCommentReactionsViewed(
                getProfile(),
                post,
                postReply,
                "Event Create",
                requireContext()
            )
        )
    }

    /**
     * Closing the keyboard also clears focus from the comment input.
     */
    private fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        if (!isVisible) {
            addCommentWidget?.postComment?.clearFocus()
        }
    }

    /**
     * The literal keys "post" and "add_comment" must match the ones read in onViewCreated.
     */
    companion object {
        private const val IS_POST_VIEW = "is_post_view"
        private const val POSTREPLY_ID = "postreply_id"

        /**
         * Packs the post and both flags into the arguments, so the fragment can read them again
         * after recreation.
         */
        fun newInstance(post: Post, isPostView: Boolean = false, addComment: Boolean = false): CommentsListFragment {
            return CommentsListFragment().also {
                it.arguments = Bundle().apply {
                    putSerializable("post", post)
                    putBoolean(IS_POST_VIEW, isPostView)
                    putBoolean("add_comment", addComment)
                }
            }
        }
    }
}
