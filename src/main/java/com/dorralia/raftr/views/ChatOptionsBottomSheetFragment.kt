/*
 * A bottom sheet that lists the actions for a single chat message. A caller creates it with
 * newInstance, passing four lambdas, then fills the arguments bundle with "room", "chat_message",
 * "user_pk" and the optional "show_permission" and "show_remove" flags. The caller must also call
 * setListener before the sheet is shown. onViewCreated reads those arguments and shows or hides
 * each row based on ownership, poll or post content, and the flags. Every action then either
 * invokes a lambda or the listener and dismisses the sheet.
 */
package com.dorralia.raftr.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.chat.TrackChat
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentChatOptionsBottomSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

class ChatOptionsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentChatOptionsBottomSheetBinding
    /**
     * Set only through setListener. Reply, flag, edit, delete and remove clicks read it directly,
     * so a click before setListener throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: MessageOptionsMenuListener
    /**
     * Assigned in onViewCreated from the "chat_message" argument; every click handler reads it
     * afterwards.
     */
    private lateinit var messageDetail: MessageDetail
    /**
     * getInt falls back to 0 when "user_pk" is absent from the arguments.
     */
    private var ownPk: Int = 0
    /**
     * May stay null; it is passed as-is to onReportMessage and to the seen-by analytics event.
     */
    private var room: Room? = null
    /**
     * These callbacks live in fields rather than the bundle, and each is invoked with a safe call,
     * so a null callback makes its click only dismiss the sheet.
     */
    private var callbackBookmarkMessage: ((messageDetail: MessageDetail, isBookmarked: Boolean) -> Unit)? = null
    private var callbackReaction: ((messageDetail: MessageDetail, reaction: String) -> Unit)? = null
    private var callbackOpenEmojiSelector: ((message: MessageDetail) -> Unit)? =  null
    private var callbackMessageUser: ((message: MessageDetail) -> Unit)? = null


    companion object {
        fun newInstance(
            callbackBookmarkMessage: (messageDetail: MessageDetail, isBookmarked: Boolean) -> Unit,
            callbackReaction: (messageDetail: MessageDetail, reaction: String) -> Unit,
            callbackOpenEmojiSelector: (messageDetail: MessageDetail) -> Unit,
            callbackMessageUser: (messageDetail: MessageDetail) -> Unit
        ): ChatOptionsBottomSheetFragment {
            // The bundle starts empty; onViewCreated later calls requireArguments and casts
            // "chat_message" to a non-null MessageDetail, so the caller must add that key before
            // the view is created.
            val args = Bundle()
            val fragment = ChatOptionsBottomSheetFragment()
            fragment.arguments = args
            fragment.callbackBookmarkMessage = callbackBookmarkMessage
            fragment.callbackReaction = callbackReaction
            fragment.callbackOpenEmojiSelector = callbackOpenEmojiSelector
            fragment.callbackMessageUser = callbackMessageUser
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChatOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Room is cast as nullable, so a missing "room" key leaves the field null instead of
        // throwing.
        room = requireArguments().getSerializable("room") as Room?
        messageDetail = requireArguments().getSerializable("chat_message") as MessageDetail
        ownPk = requireArguments().getInt("user_pk")

        val bind = binding

        setThemeColors(bind)

        // The bookmark row is hidden only when the caller sets "show_permission" to true; when the
        // key is missing it defaults to false and the row shows.
        if (requireArguments().getBoolean("show_permission", false)) {
            bind.chatOptionsBookmarkContainer.visibility = View.GONE
        } else {
            bind.chatOptionsBookmarkContainer.visibility = View.VISIBLE

            // The title reflects the current state, and onBookmarkClicked sends the opposite. For
            // example, an already bookmarked message shows "remove bookmark" and sends false.
            if (messageDetail.bookmark) bind.chatOptionsBookmarkTitle.text = getString(R.string.remove_bookmark)
            else bind.chatOptionsBookmarkTitle.text = getString(R.string.bookmark)
        }

        // A null author puts an empty string into the message_user format, so the row keeps a
        // label without a name.
        bind.chatOptionsMessageTitle.text = getString(R.string.message_user, messageDetail.author?.firstName ?: "")
        // Messaging the author is offered only on other people's messages.
        bind.chatOptionsMessageContainer.visibility = if (!messageDetail.isMine) View.VISIBLE else View.GONE

        // Own messages can be edited and deleted but not flagged; other people's messages can only
        // be flagged.
        if (messageDetail.isMine) {
            bind.chatOptionsFlagContainer.visibility = View.GONE
            // Own messages and posts can be edited; a poll hides the edit row.
            bind.chatOptionsEditContainer.visibility =
                if (messageDetail.poll != null) View.GONE else View.VISIBLE
            bind.chatOptionsDeleteContainer.visibility = View.VISIBLE
        } else {
            bind.chatOptionsFlagContainer.visibility = View.VISIBLE
            bind.chatOptionsEditContainer.visibility = View.GONE
            bind.chatOptionsDeleteContainer.visibility = View.GONE
        }

        val hasPoll = messageDetail.poll != null
        val hasPost = messageDetail.post != null

        // Copy reads messageDetail.text, so it is offered only for plain messages without a poll
        // or post.
        bind.chatOptionsCopyContainer.visibility = if (hasPoll || hasPost) View.GONE else View.VISIBLE
        bind.chatOptionsRemoveContainer.visibility =
            if (requireArguments().getBoolean("show_remove", false)) View.VISIBLE else View.GONE

        // Quick reactions follow the same rule as copy and are hidden for polls and posts.
        bind.quickReactions.visibility = if (hasPoll || hasPost) View.GONE else View.VISIBLE

        setupClickListeners(bind)
    }

    /**
     * This sheet uses no view model, so the base class receives null.
     */
    override fun getViewModel(): BaseViewModel? {
        return null
    }

    private fun setupClickListeners(bind: FragmentChatOptionsBottomSheetBinding) {
        bind.chatOptionsBookmarkContainer.setOnClickListener {
            onBookmarkClicked()
        }

        bind.chatOptionsCopyContainer.setOnClickListener {
            onCopyClicked()
        }

        bind.chatOptionsFlagContainer.setOnClickListener {
            onFlagClicked()
        }

        bind.chatOptionsReplyContainer.setOnClickListener {
            onReplyClicked()
        }

        bind.seenByContainer.setOnClickListener {
            onSeenByClicked()
        }

        bind.chatOptionsEditContainer.setOnClickListener {
            onEditClicked()
        }

        bind.chatOptionsDeleteContainer.setOnClickListener {
            onDeleteClicked()
        }

        bind.chatOptionsRemoveContainer.setOnClickListener {
            onRemoveClicked()
        }

        bind.chatOptionsMessageContainer.setOnClickListener {
            onMessageUserClicked()
        }

        // The reaction string sent is the button's displayed text, so the layout text is also the
        // value passed to callbackReaction.
        bind.reactionHeart.setOnClickListener {
            callbackReaction?.invoke(messageDetail, "${bind.reactionHeart.text}")
            dismiss()
        }

        bind.reactionLaugh.setOnClickListener {
            callbackReaction?.invoke(messageDetail, "${bind.reactionLaugh.text}")
            dismiss()
        }

        bind.reactionCry.setOnClickListener {
            callbackReaction?.invoke(messageDetail, "${bind.reactionCry.text}")
            dismiss()
        }

        bind.reactionThinking.setOnClickListener {
            callbackReaction?.invoke(messageDetail, "${bind.reactionThinking.text}")
            dismiss()
        }

        bind.reactionThumbsUp.setOnClickListener {
            callbackReaction?.invoke(messageDetail, "${bind.reactionThumbsUp.text}")
            dismiss()
        }

        // Opens the full emoji selector through the callback; this sheet closes right away and
        // does not wait for a choice.
        bind.addReaction.setOnClickListener {
            callbackOpenEmojiSelector?.invoke(messageDetail)
            dismiss()
        }
    }

    private fun onReplyClicked() {
        listener.onReplyMessage(messageDetail)
        dismiss()
    }

    private fun onCopyClicked() {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies only the message text as plain text, under a fixed label.
        val clip: ClipData = ClipData.newPlainText("raft_url", messageDetail.text)

        clipboard.setPrimaryClip(clip)
        Toast.makeText(activity, getString(R.string.copied_message), Toast.LENGTH_SHORT).show()

        dismiss()
    }

    private fun onBookmarkClicked() {
        // Sends the inverted flag: bookmark true sends false, and false sends true.
        callbackBookmarkMessage?.invoke(messageDetail, !messageDetail.bookmark)
        dismiss()
    }

    private fun onFlagClicked() {
        listener.onReportMessage(room, messageDetail)
        dismiss()
    }

    private fun onEditClicked() {
        // A message carrying a post is edited through onEditPost; any other message goes to
        // onEditMessage.
        if (messageDetail.post != null) listener.onEditPost(messageDetail.post)
        else listener.onEditMessage(messageDetail)

        dismiss()
    }

    private fun onDeleteClicked() {
        // Captured so both dialog button handlers can close this sheet as well as the dialog.
        val fragment = this

        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.delete_post_confirmation,
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
                // Cancel closes the sheet without notifying the listener.
                fragment.dismiss()
            },
            R.string.delete,
            { dialog, _ ->
                dialog.dismiss()
                // Deletion reaches the listener only after the user confirms in the dialog.
                listener.onDeleteMessage(messageDetail)
                fragment.dismiss()
            }
        ).show()
    }

    private fun onRemoveClicked() {
        listener.onRemoveMessage(messageDetail)
        dismiss()
    }

    private fun onSeenByClicked() {
        // The analytics event is sent before the next sheet opens.
        trackChatMessageSeenBy()

        // Opened on the parent fragment manager so it stays visible after this sheet is dismissed.
        SeenByBottomSheetFragment(messageDetail).show(parentFragmentManager, "SeenByBottomSheetFragment")
        dismiss()
    }

    fun setListener(listener: MessageOptionsMenuListener) {
        this.listener = listener
    }

    private fun onMessageUserClicked() {
        callbackMessageUser?.invoke(messageDetail)
        dismiss()
    }

    /**
     * Each action icon is tinted with ColorHelper's background color so it matches the current
     * theme.
     */
    private fun setThemeColors(bind: FragmentChatOptionsBottomSheetBinding) {
        ThemeUtils.setImageTintColor(bind.chatOptionsReplyIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(bind.chatOptionsBookmarkIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(bind.chatOptionsCopyIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(bind.chatOptionsMessageIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(bind.chatOptionsFlagIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(bind.chatOptionsSeenIcon, ColorHelper.getBackgroundColor())
    }

    private fun trackChatMessageSeenBy() {
        // Records which message and room the seen-by list was opened for, together with
        // getProfile().
        Analytics
            .with(requireContext())
            .track(
                TrackChat.onChatMessageSeenBy(
                    profile = getProfile(),
                    room = room,
                    message = messageDetail
                )
            )
    }

    /**
     * The host implements this to carry out reply, report, edit, delete and remove. Bookmark
     * clicks in this sheet go through callbackBookmarkMessage instead of onBookmarkMessage.
     */
    interface MessageOptionsMenuListener {
        fun onBookmarkMessage(messagePk: Int, bookmark: Boolean, room: Room? = null, messageDetail: MessageDetail? = null)
        fun onDeleteMessage(chatMessage: MessageDetail)
        fun onEditMessage(chatMessage: MessageDetail)
        fun onEditPost(post: Post?)
        fun onReportMessage(room: Room?, message: MessageDetail)
        fun onRemoveMessage(chatMessage: MessageDetail)
        fun onReplyMessage(chatMessage: MessageDetail)
    }
}
