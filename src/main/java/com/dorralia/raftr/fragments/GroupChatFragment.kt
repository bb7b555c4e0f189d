/*
 * Runs one chat screen. It pages messages from getChatMessages into ChatMessagesAdapter and sends
 * text, images, videos, GIF links, reactions, votes and deletions, mostly through call, which
 * subscribes on the io scheduler and handles the result on the main thread. After any change the
 * server confirms, reloadNewest drops the list and loads page 1 again, and loadGeneration makes
 * late results of older loads get dropped. Adding media goes through AddMediaDialog and bus
 * events, heard only between onStart and onStop and checked by isForThisChat, then through the
 * permission and activity-result launchers held in fields. Reply and edit state live in
 * GroupChatViewModel, and the input bar's send callback chooses between a new message and saving
 * an edit.
 */
package com.dorralia.raftr.fragments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.GroupMessage
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.adapters.ChatMessagesAdapter
import com.dorralia.raftr.adapters.MessagesEventsListener
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.chat.polls.ChatPollVotesBottomSheetFragment
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.composer.PollComposerActivity
import com.dorralia.raftr.databinding.FragmentGroupChatBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.chat.AddMessageAttachmentEvent
import com.dorralia.raftr.events.chat.AddPexelsToMessageEvent
import com.dorralia.raftr.events.messages.CreateChatPollEvent
import com.dorralia.raftr.events.newpost.EditPost
import com.dorralia.raftr.events.messages.CreateChatPostEvent
import com.dorralia.raftr.events.messages.SelectChooseGifForMessageEvent
import com.dorralia.raftr.events.messages.SelectMediaFromGalleryEvent
import com.dorralia.raftr.events.messages.SelectTakePhotoForMessageEvent
import com.dorralia.raftr.giphy.GiphyLibrary
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.activities.ReportActivity
import com.dorralia.raftr.api.GsonSelectableForceNull
import com.dorralia.raftr.viewmodel.GroupChatStatus
import com.dorralia.raftr.viewmodel.GroupChatViewModel
import com.dorralia.raftr.viewmodel.sendEditedMessage
import com.dorralia.raftr.views.ChatOptionsBottomSheetFragment
import com.dorralia.raftr.widgets.AddMediaDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import com.dorralia.raftr.repository.videos.VideosRepository
import com.dorralia.raftr.utils.FileUtils
import timber.log.Timber
import com.squareup.otto.Subscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

/**
 * A conversation: the messages of a channel (`room` true, room_pk the channel) or the direct
 * messages with a user (room_pk the user), newest at the bottom, with a bar to write text and to
 * add a photo, a GIF, a Pexels image, an attachment, an event or a poll.
 */
class GroupChatFragment : BaseFragment(), MessagesEventsListener, ChatOptionsBottomSheetFragment.MessageOptionsMenuListener {

    private var binding: FragmentGroupChatBinding? = null
    override val viewModel: BaseViewModel? = null
    /**
     * Holds every request started through call; onDestroyView clears it.
     */
    private val disposables = CompositeDisposable()
    /** The quoted and the edited message, and the edit's upload and save. */
    private val chatViewModel: GroupChatViewModel by viewModel()
    private val videosRepository: VideosRepository by inject()
    private var adapter: ChatMessagesAdapter? = null
    /**
     * Taken from the "channel" argument or fetched by loadRoom. It stays null for a direct
     * message.
     */
    private var room: Room? = null
    /**
     * The next page to request; page 1 holds the newest messages.
     */
    private var page = 1
    /**
     * Becomes false once a response has no next link.
     */
    private var hasMore = true
    /**
     * Prevents a second page request while one is in flight.
     */
    private var loading = false
    /**
     * Incremented by reloadNewest. A load started under an older value discards its result.
     */
    private var loadGeneration = 0
    /**
     * Set by openCamera before the camera starts, and read when its result returns.
     */
    private var currentPhotoPath: String? = null

    /**
     * The channel pk in a channel, the other user's pk in a direct message, and 0 when there are
     * no arguments.
     */
    private val roomPk: Int get() = arguments?.getInt("room_pk") ?: 0
    private val isRoom: Boolean get() = arguments?.getBoolean("room") == true

    /**
     * Each permission result is passed to a handler object built with this fragment.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        GroupChatCameraPermissionHandler(this).invoke(it)
    }
    private val galleryPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        GroupChatGalleryPermissionHandler(this).invoke(it)
    }
    private val pexelsPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        GroupChatPexelsPermissionHandler(this).invoke(it)
    }
    private val cameraResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only a successful capture is sent, read from the file path saved in openCamera.
        ActivityResults.checkResult(it) { ok, _ -> if (ok) currentPhotoPath?.let { path -> sendImage(Uri.fromFile(java.io.File(path))) } }
    }
    private val galleryResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only a successful pick with a content Uri is sent.
        ActivityResults.checkResult(it) { ok, data -> if (ok) data?.data?.let(::sendImage) }
    }
    /** A picked video goes up as the message's video, anything else as an image. */
    private val attachmentResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A type that cannot be resolved counts as an image.
        ActivityResults.checkResult(it) { ok, data ->
            if (ok) data?.data?.let { uri -> if (requireContext().contentResolver.getType(uri)?.startsWith("video/") == true) sendVideo(uri) else sendImage(uri) }
        }
    }
    /** An event or poll posted from the composer shows in the chat at once. */
    private val composerResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it) { ok, _ -> if (ok) reloadNewest() }
    }

    override fun getPageName(): String = if (isRoom) "Channel Chat" else "Direct Message"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new binding is inflated for each view and released in onDestroyView.
        binding = FragmentGroupChatBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        room = arguments?.getSerializableCompat("channel", Room::class.java)
        // The title bar shows only when hide_nav_bar is not true and no channel was passed, that
        // is, when this is not embedded in a raft or channel screen.
        binding.titleBar.isVisible = arguments?.getBoolean("hide_nav_bar") != true && room == null
        binding.title.text = arguments?.getString("room_name")
        binding.backButton.setOnClickListener { findNavController().popBackStack() }
        binding.infoButton.setOnClickListener { room?.let(::navigateToChannelInfo) }
        // The adapter reports bookmark toggles and poll-vote taps back to this fragment, and gets
        // the user's profile to tell own messages apart.
        adapter = ChatMessagesAdapter(requireContext(), this, false, { message, bookmark -> onBookmarkMessage(message.pk, bookmark) },
            callbackVotesClick = { message -> ChatPollVotesBottomSheetFragment.newInstance(message).show(childFragmentManager, "poll_votes") })
            .apply { ownProfile = profile }
        // stackFromEnd keeps the newest messages at the bottom, next to the input.
        binding.messagesRecycler.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        binding.messagesRecycler.adapter = adapter
        with(binding.bottomLayout) {
            callbackSend = { sendText() }
            callbackCancelEdit = { showEdit(null) }
            callbackCancelReply = { showReply(null) }
            findViewById<View>(R.id.chat_add_button).setOnClickListener {
                // The dialog is given whether this is not a channel, whether an edit is in
                // progress, and the room.
                AddMediaDialog.newInstance(!isRoom, chatViewModel.editedMessage != null, false, null, room)
                    .show(childFragmentManager, "add_media")
            }
            findViewById<View>(R.id.chat_add_media_button).setOnClickListener { onInsertMedia() }
            findViewById<View>(R.id.chat_add_gif_button).setOnClickListener { onInsertGiphy() }
            findViewById<View>(R.id.chat_take_photo_button).setOnClickListener { onTakePhotoClicked() }
        }
        // A saved edit reloads the newest page so the edited text shows.
        chatViewModel.liveData.observe(viewLifecycleOwner) { if (it is GroupChatStatus.SuccessEditSaved) reloadNewest() }
        // A channel opened without its Room object fetches it first; otherwise the room, null for
        // a direct message, goes to the input bar.
        if (isRoom && room == null) loadRoom() else binding.bottomLayout.room = room
        // Paging is reset because these fields outlive the view when it is created again.
        page = 1
        hasMore = true
        loadMessages()
        // The shared image is removed from the arguments before it is sent, so a recreated view
        // does not send it twice.
        arguments?.getParcelable<Uri>("media_uri")?.let {
            arguments?.remove("media_uri")
            sendImage(it)
        }
        trackPageViewed()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    /**
     * handle runs only when the source emits; each subscription is added to disposables so
     * onDestroyView cancels it.
     */
    private fun <T : Any> call(source: Observable<T>, handle: (T) -> Unit) {
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(t: T) = handle(t)
            }))
    }

    /**
     * The fetched name only fills the title when no room_name was given.
     */
    private fun loadRoom() = call(RaftrApiService.getInstance().getChatRoom(roomPk.toString())) {
        room = it
        binding?.bottomLayout?.room = it
        if (binding?.title?.text.isNullOrEmpty()) binding?.title?.text = it.name
    }

    /**
     * Loads one page of history. A channel is queried by its pk in the first slot and a direct
     * message by the user's pk in the second. firstPage is captured before the request because
     * page can change while it is in flight.
     */
    private fun loadMessages() {
        if (!hasMore || loading) return
        loading = true
        val generation = loadGeneration
        val firstPage = page == 1
        call(RaftrApiService.getInstance().getChatMessages(
            if (isRoom) roomPk else null, if (isRoom) null else roomPk, page, LIMIT,
        ).observeOn(AndroidSchedulers.mainThread()).doFinally { if (generation == loadGeneration) loading = false }) { result: PagedResult<MessageDetail> ->
            if (generation != loadGeneration) return@call
            hasMore = result.links.next != null
            adapter?.hasMore = hasMore
            adapter?.addMessagesHistory(result.result)
            if (firstPage) {
                // A positive message_pk jumps to and highlights that message; otherwise the view
                // scrolls to the newest.
                val highlight = arguments?.getInt("message_pk") ?: 0
                if (highlight > 0) goToQuotedMessage(highlight) else scrollToBottom()
            }
        }
    }

    /**
     * Example: 25 items scroll to position 24, the last one; an empty list does not scroll.
     */
    private fun scrollToBottom() {
        val count = adapter?.itemCount ?: 0
        if (count > 0) binding?.messagesRecycler?.scrollToPosition(count - 1)
    }

    /**
     * The generation is bumped first so a load still in flight is ignored. loading is reset so the
     * new page-1 load is not blocked by it.
     */
    private fun reloadNewest() {
        loadGeneration++
        loading = false
        page = 1
        hasMore = true
        adapter?.clear()
        loadMessages()
    }

    /**
     * Builds one message addressed to the channel or to the user, carrying the quoted message id
     * if set. The reply bar is cleared before the request, and the response body is ignored in
     * favour of a full reload.
     */
    private fun send(images: List<Int?>? = null, text: String? = null, video: Int? = null) {
        val quote = chatViewModel.quoteMessageId?.let { GsonSelectableForceNull(it) }
        val clip = video?.let { GsonSelectableForceNull(it) }
        val message = if (isRoom) GroupMessage(groupId = roomPk, text = text, images = images, quoted_message_id = quote, video = clip)
        else GroupMessage(messageId = roomPk, text = text, images = images, quoted_message_id = quote, video = clip)
        showReply(null)
        call(RaftrApiService.getInstance().sendMessageObservable(message)) { _: ResponseBody -> reloadNewest() }
    }

    private fun sendText() {
        val input = binding?.messageInput ?: return
        // Text that is empty after trimming is not sent. The input is cleared before the request
        // starts.
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        input.setText("")
        val edited = chatViewModel.editedMessage
        // While editing, the edited message is copied with the new text and saved through the view
        // model, and edit mode ends after that call returns. The reload comes from the
        // SuccessEditSaved observer.
        if (edited != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                chatViewModel.sendEditedMessage(edited.copy(text = text), requireContext())
                showEdit(null)
            }
        } else send(text = text)
    }

    /** Shows the message being answered above the input, or hides the bar for null. */
    private fun showReply(message: MessageDetail?) {
        // Setting the quote id here is what makes the next send quote this message.
        chatViewModel.quoteMessageId = message?.pk
        binding?.replyLayout?.isVisible = message != null
        binding?.replyText?.text = message?.let { "${it.author?.name}: ${it.text}" }
    }

    /** Puts the message being edited into the input, or leaves editing for null. */
    private fun showEdit(message: MessageDetail?) {
        chatViewModel.editedMessage = message
        // Editing keeps the message's own quoted message as the quote id.
        chatViewModel.quoteMessageId = message?.quoteMessage?.pk
        binding?.editLayout?.isVisible = message != null
        binding?.messageInput?.setText(message?.text ?: "")
    }

    private fun sendImage(uri: Uri) {
        // The image is resized and compressed first, then uploaded as the "image" part. The
        // returned image pk is then sent as a message of its own.
        val file = ImageUtils.resizeAndCompressImage(requireContext(), uri)
        val part = MultipartBody.Part.createFormData("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        call(RaftrApiService.getInstance().uploadImage(part)) { image: ImageResponse -> send(images = listOf(image.pk)) }
    }

    private fun sendVideo(uri: Uri) {
        // The upload runs in the view's lifecycle scope. An exception is logged and nothing is
        // sent, and a null body also sends nothing.
        viewLifecycleOwner.lifecycleScope.launch {
            val video = try {
                videosRepository.uploadVideo(FileUtils.getVideoFromMemory(requireContext(), uri)).body()
            } catch (e: Exception) {
                Timber.e(e)
                null
            }
            video?.let { send(video = it.pk) }
        }
    }

    /**
     * True when the event has no room, when this is a direct message, or when the pks match.
     * Example: in channel 12, an event for room 12 passes and one for room 13 is ignored.
     */
    private fun isForThisChat(eventRoom: Room?) = eventRoom == null || !isRoom || eventRoom.pk.toInt() == roomPk

    /**
     * API 33 and later use READ_MEDIA_IMAGES; earlier versions use READ_EXTERNAL_STORAGE.
     */
    private fun mediaPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    fun openCamera() {
        // The file is created and its path saved before launching, because the result only reports
        // success.
        val file = ImagePicker.createImageFile(requireContext())
        currentPhotoPath = file.absolutePath
        cameraResult.launch(ImagePicker.createTakePhotoIntent(requireContext(), file))
    }

    fun openGallery() = galleryResult.launch(ImagePicker.createPickPhotoIntent())

    fun openPexels() {
        // A null Uri from the sheet sends nothing.
        PexelsBottomSheetFragment { uri -> uri?.let(::sendImage) }.show(childFragmentManager, "pexels")
    }

    @Subscribe
    fun onAddMediaFromGallery(event: SelectMediaFromGalleryEvent?) {
        if (isForThisChat(event?.room)) galleryPermission.launch(mediaPermission())
    }

    @Subscribe
    fun onSelectTakePhoto(event: SelectTakePhotoForMessageEvent?) {
        if (isForThisChat(event?.room)) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    /** A GIF from Giphy is sent as a message with its link. */
    @Subscribe
    fun onSelectChooseGif(event: SelectChooseGifForMessageEvent?) {
        if (!isForThisChat(event?.room)) return
        GiphyLibrary().start(object : GiphyLibrary.Listener {
            override fun onGiphySelected(url: String) {
                // An empty URL sends nothing; otherwise the GIF link goes out as the message text.
                if (url.isNotEmpty()) send(text = url)
            }
        }, "GIPHY_API_KEY_PLACEHOLDER", childFragmentManager)
    }

    @Subscribe
    fun onAddAttachment(event: AddMessageAttachmentEvent?) {
        if (!isForThisChat(event?.room)) return
        attachmentResult.launch(ImagePicker.createPickPhotoOrVideoIntent())
    }

    /** Pexels images need the gallery permission too. */
    @Subscribe
    fun onAddPexels(event: AddPexelsToMessageEvent?) {
        if (isForThisChat(event?.room)) pexelsPermission.launch(mediaPermission())
    }

    @Subscribe
    fun onCreateChatEvent(event: CreateChatPostEvent?) {
        if (!isForThisChat(event?.room)) return
        // The room extra comes from the event, or else from this chat; it is omitted when both are
        // null.
        composerResult.launch(Intent(requireContext(), EventComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_event_post")
            (event?.room ?: room)?.let { putExtra("room", it) }
        })
    }

    @Subscribe
    fun onCreateChatPoll(event: CreateChatPollEvent?) {
        if (!isForThisChat(event?.room)) return
        composerResult.launch(Intent(requireContext(), PollComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_poll_post")
            (event?.room ?: room)?.let { putExtra("room", it) }
        })
    }

    fun navigateToRaftSettings(raft: Raft?) {
        findNavController().navigate(R.id.raftSettingsFragment, Bundle().apply { putSerializable("raft", raft) })
    }

    fun navigateToChannelInfo(room: Room?) {
        findNavController().navigate(R.id.raftChannelInfoFragment, Bundle().apply { putSerializable("room", room) })
    }

    fun navigateToChatRoomPolls() {
        val room = room ?: return
        findNavController().navigate(R.id.chatRoomPollsFragment, Bundle().apply { putSerializable("room", room) })
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The user's own pk opens their own profile instead of a user profile.
        if (event.pk == profile.pk.toString()) {
            findNavController().navigate(R.id.myProfileFragment)
            return
        }
        // A pk that is not numeric, or not positive, is ignored.
        val pk = event.pk.toIntOrNull() ?: return
        if (pk > 0) findNavController().navigate(R.id.userProfileFragment, Bundle().apply {
            putInt("user_pk", pk)
            putInt("home_community_pk", profile.activeCommunity.pk)
        })
    }

    /**
     * Wraps the author as a ProfileClicked so both entry points share one navigation path.
     */
    override fun onUserProfileClicked(author: Profile) =
        navigateToProfileFragment(ProfileClicked(author.pk.toString(), author.name, author.profileImage?.url))

    override fun onOpenPostDetail(post: Post) {
        findNavController().navigate(R.id.isolatedViewFragment, Bundle().apply { putString("post_id", post.pk.toString()) })
    }

    /** A double tap likes the message, or takes the like back. */
    override fun onDoubleClickMessage(message: MessageDetail) {
        val api = RaftrApiService.getInstance()
        // Toggles the like: a message already holding the default reaction has it removed,
        // otherwise it is liked.
        val source = if (message.hasDefaultReaction) api.dislikeChatMessageObservable(message.pk.toString())
        else api.reactChatMessageObservable(message.pk.toString(), DEFAULT_REACTION)
        call(source) { _: ResponseBody -> reloadNewest() }
    }

    override fun onLoadMoreHistory() {
        // Guards again so a scroll during a load does not skip a page number.
        if (loading || !hasMore) return
        page += 1
        loadMessages()
    }

    /** Long press opens the message's actions. */
    override fun openMessageOptionsDialog(message: MessageDetail) {
        val api = RaftrApiService.getInstance()
        // The sheet's callbacks, in order, are: bookmark, react with the chosen reaction, react
        // with the default reaction, and open a direct message with the author.
        val sheet = ChatOptionsBottomSheetFragment.newInstance(
            { chatMessage, bookmark -> onBookmarkMessage(chatMessage.pk, bookmark) },
            { chatMessage, reaction -> call(api.reactChatMessageObservable(chatMessage.pk.toString(), reaction)) { _: ResponseBody -> reloadNewest() } },
            { chatMessage -> call(api.reactChatMessageObservable(chatMessage.pk.toString(), DEFAULT_REACTION)) { _: ResponseBody -> reloadNewest() } },
            { chatMessage -> chatMessage.author?.let(::openDirectMessage) },
        )
        // Relies on newInstance having set arguments, since requireArguments throws otherwise.
        sheet.requireArguments().apply {
            putSerializable("chat_message", message)
            putSerializable("room", room)
            putInt("user_pk", profile.pk)
            // The remove option is offered only to room admins, and only on messages that are not
            // their own.
            putBoolean("show_remove", room?.isAdmin == true && !message.isMine)
        }
        sheet.setListener(this)
        sheet.show(childFragmentManager, "chat_options")
    }

    private fun openDirectMessage(user: Profile) {
        // Opens a direct message: room_pk carries the user's pk and room is false.
        findNavController().navigate(R.id.raftChannelFragment, Bundle().apply {
            putInt("room_pk", user.pk)
            putString("room_name", user.name)
            putBoolean("room", false)
        })
    }

    /**
     * The room and message detail are not used. The adapter updates the bookmark in place without
     * a reload.
     */
    override fun onBookmarkMessage(messagePk: Int, bookmark: Boolean, room: Room?, messageDetail: MessageDetail?) {
        val api = RaftrApiService.getInstance()
        call(if (bookmark) api.bookmarkMessage(messagePk.toString()) else api.removeMessageBookmark(messagePk.toString())) { _: ResponseBody ->
            adapter?.updateMessageBookmark(messagePk, bookmark)
        }
    }

    override fun onDeleteMessage(chatMessage: MessageDetail) =
        call(RaftrApiService.getInstance().deleteMessage(chatMessage.pk)) { _: ResponseBody -> reloadNewest() }

    /**
     * Removing uses the same delete request and reload as deleting.
     */
    override fun onRemoveMessage(chatMessage: MessageDetail) = onDeleteMessage(chatMessage)

    override fun onEditMessage(chatMessage: MessageDetail) = showEdit(chatMessage)

    override fun onEditPost(post: Post?) {
        // A null post is ignored; otherwise editing is handed off through the bus.
        post?.let { BusProvider.getInstance().post(EditPost(it)) }
    }

    override fun onReplyMessage(chatMessage: MessageDetail) = showReply(chatMessage)

    override fun onReportMessage(room: Room?, message: MessageDetail) {
        startActivity(Intent(requireContext(), ReportActivity::class.java).apply {
            putExtra("report_type", "message")
            putExtra("content_id", message.pk.toString())
        })
    }

    override fun goToQuotedMessage(messagePk: Int) {
        // -1 means the message is not in the loaded pages, and then nothing happens.
        val index = adapter?.getIndexInDataList(messagePk) ?: -1
        if (index >= 0) {
            adapter?.setHighlightPk(messagePk)
            binding?.messagesRecycler?.scrollToPosition(index)
        }
    }

    override fun onShowEventLocation(event: Location) {
        startActivity(Intent(requireContext(), LocationMapActivity::class.java).apply {
            // return inside apply leaves onShowEventLocation, so without coordinates no activity
            // is started.
            putExtra("latitude", event.latitude ?: return)
            putExtra("longitude", event.longitude ?: return)
            putExtra("location_name", event.name)
        })
    }

    /**
     * A vote is followed by a reload so the new counts show.
     */
    override fun voteOnPollOption(pollOptionPk: Int) =
        call(RaftrApiService.getInstance().votePollOption(pollOptionPk)) { _: ResponseBody -> reloadNewest() }

    override fun removeMyVote(pollOptionPk: Long) =
        call(RaftrApiService.getInstance().removeMyVote(pollOptionPk)) { _: ResponseBody -> reloadNewest() }

    companion object {
        /**
         * Number of messages requested per page.
         */
        private const val LIMIT = 30
        private const val DEFAULT_REACTION = "like"

        /** The chat of a raft's [channel], shown inside the raft or channel screen. */
        fun newInstance(channel: Room?) = GroupChatFragment().apply {
            arguments = Bundle().apply {
                // A null channel gives pk 0, but room stays true, so the chat is still treated as
                // a channel.
                putInt("room_pk", channel?.pk?.toInt() ?: 0)
                putString("room_name", channel?.name)
                putBoolean("room", true)
                putSerializable("channel", channel)
            }
        }
    }
}
