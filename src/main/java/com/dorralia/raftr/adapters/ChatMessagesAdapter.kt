/*
 * Feeds a RecyclerView with chat rows: text and media messages, polls and events (each sent or
 * received), date headers, an unread marker and an optional load-more row at the top. Raw messages
 * live in messagesList, and buildListWithDividers flattens them into messagesWithDividers, a list
 * of (row kind, payload) pairs whose payload is either a MessageDetail or a date string. When
 * hasMore is true, every adapter position is one ahead of its index in that row list, because
 * position 0 is the load-more row. The public add and update methods change messagesList first,
 * then rebuild or patch the row list and notify the RecyclerView. User actions leave through the
 * listener, the constructor callbacks, bus events or started activities.
 */
package com.dorralia.raftr.adapters

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.activities.Reaction
import com.dorralia.raftr.adapters.viewholders.ChatMessageViewHolder
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.chat.ChatReceivedEventViewHolder
import com.dorralia.raftr.chat.ChatReceivedPollViewHolder
import com.dorralia.raftr.chat.ChatSentEventViewHolder
import com.dorralia.raftr.chat.ChatSentPollViewHolder
import com.dorralia.raftr.databinding.ChatDateHeaderItemBinding
import com.dorralia.raftr.databinding.ChatDateHeaderUnreadItemBinding
import com.dorralia.raftr.databinding.ItemChatEventReceivedBinding
import com.dorralia.raftr.databinding.ItemChatEventSentBinding
import com.dorralia.raftr.databinding.ItemChatPollReceivedBinding
import com.dorralia.raftr.databinding.ItemChatPollSentBinding
import com.dorralia.raftr.databinding.LoadMoreItemBinding
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.reactions.ReactionsAdapter
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.UserPreferences
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.toPx
import com.dorralia.raftr.views.EditPollResponsesBottomSheetFragment
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The five optional callbacks may be null, and each use goes through ?.invoke, so a missing one
 * turns that action into a no-op. isShowingRequest hides the reactions list of every text message
 * while it is true.
 */
class ChatMessagesAdapter(
    private val mContext: Context,
    private val listener: MessagesEventsListener,
    var isShowingRequest: Boolean,
    val callbackBookmarkMessage: ((MessageDetail, Boolean) -> Unit)? = null,
    val callbackAddReaction: ((MessageDetail, String) -> Unit)? = null,
    val callbackRemoveReaction: ((MessageDetail, String) -> Unit)? = null,
    val callbackMoreReactions: ((MessageDetail) -> Unit)? = null,
    private val callbackVotesClick: ((MessageDetail) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row kinds. Values 0 to 6 are what getItemViewType returns for message and load-more rows.
     * Values 10 and 13 tag header rows and are returned unchanged. Value 11 tags message entries
     * only inside messagesWithDividers and is mapped to one of the message kinds before the
     * RecyclerView sees it.
     */
    companion object {
        private const val RECEIVED = 0
        private const val SENT = 1
        private const val LOAD_MORE = 2
        private const val RECEIVED_POLL = 3
        private const val SENT_POLL = 4
        private const val RECEIVED_EVENT = 5
        private const val SENT_EVENT = 6
        private const val VIEW_TYPE_HEADER = 10
        private const val VIEW_TYPE_ITEM = 11
        private const val VIEW_TYPE_HEADER_UNREAD = 13
        /**
         * Header rows store their date in this pattern, and getHeaderLabel parses it back with the
         * same pattern, so the two must stay in step.
         */
        private const val DIVIDER_DATE_AND_TIME_FORMAT = "yyyy-MM-dd HH:mm"
        private const val DIVIDER_DATE_FORMAT = "yyyy-MM-dd"
    }

    /**
     * Holds the views for the quote block and the attached media that message holders share. Every
     * field is nullable; code here reaches them through ?. or !!, and a !! use fails if the layout
     * lacks that view.
     */
    open class BaseMessageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        // Quoted message
        @BindView(R.id.quote) @JvmField var quoteContainer: ConstraintLayout? = null
        @BindView(R.id.quote_message) @JvmField var quoteMessage: TextView? = null
        @BindView(R.id.quote_user_name) @JvmField var quoteUserName: TextView? = null
        @BindView(R.id.quote_user_image) @JvmField var quoteUserImage: ImageView? = null
        @BindView(R.id.quote_single_media_container) @JvmField var quoteSingleMediaContainer: View? = null
        @BindView(R.id.quote_single_media_thumbnail) @JvmField var quoteSingleMediaThumbnail: ImageView? = null
        @BindView(R.id.quote_play_icon) @JvmField var quotePlayIcon: View? = null
        @BindView(R.id.quote_media_list) @JvmField var quoteMediaList: RecyclerView? = null
        @BindView(R.id.quote_only_media_thumbnail) @JvmField var quoteOnlyMediaThumbnail: ImageView? = null
        @BindView(R.id.quote_only_media_play_icon) @JvmField var quoteOnlyMediaPlayIcon: View? = null
        @BindView(R.id.quote_message_container) @JvmField var quoteMessageContainer: View? = null
        @BindView(R.id.reply_attachments) @JvmField var quoteAttachmentsView: View? = null
        @BindView(R.id.reply_files) @JvmField var quoteFiles: TextView? = null
        @BindView(R.id.reply_bar_received) @JvmField var replyBarReceived: View? = null
        @BindView(R.id.reply_bar_sent) @JvmField var replyBarSent: View? = null


        // Media
        @BindView(R.id.attached_media_container) @JvmField var attachedMediaContainer: View? = null
        @BindView(R.id.thumbnail) @JvmField var thumbnail: ImageView? = null
        @BindView(R.id.thumbnail_play_icon) @JvmField var thumbnailPlayIcon: View? = null

        /**
         * Set Sharp outline to all media views
         */
        fun initReplyViews() {
            // clipToOutline makes the thumbnails draw only inside their view outline. It is set
            // again on every quote bind.
            quoteSingleMediaThumbnail?.apply {
                clipToOutline = true
            }

            quoteOnlyMediaThumbnail?.apply {
                clipToOutline = true
            }
        }
    }

    /**
     * Shared by reference with every event holder made in onCreateViewHolder; this adapter only
     * passes it on and never reads it.
     */
    private val backgroundColorHashMap = hashMapOf<Int, String>()
    /**
     * Raw messages in display order: history pages go to the front, newer messages to the end.
     * Every rebuild of messagesWithDividers starts from this list.
     */
    private var messagesList: ArrayList<MessageDetail> = arrayListOf()

    /**
     * Formats the time label of each text message with the 'h:mm a' pattern in the default locale,
     * for example 3:07 PM.
     */
    private val timeFormat = SimpleDateFormat("h:mm a")
    /**
     * Row list behind the RecyclerView. Each pair holds a row kind and either a header date string
     * or a MessageDetail. It stays null until the first build, and getItemCount reports 0 while it
     * is null.
     */
    private var messagesWithDividers: MutableList<Pair<Int, *>>? = null
    /**
     * Last own message with isRead true found by buildListWithDividers; only that message gets the
     * seen mark. It is only ever reassigned, never cleared.
     */
    private var lastSeenMessage: MessageDetail? = null
    /**
     * Primary key of the message to animate on its next bind. Zero means none, and
     * animateHighlight resets it to 0 once the animation starts.
     */
    private var highlightPk: Int = 0
    /**
     * When set, buildListWithDividers puts an unread header right before the message with the same
     * pk.
     */
    private var firstUnreadMessage: MessageDetail? = null
    /**
     * A new adapter replaces this on every text-message bind, so it only refers to the reactions
     * of the row bound most recently.
     */
    private var reactionsAdapter: ReactionsAdapter? = null

    /**
     * When true, long clicks on the row itself do nothing; the message body keeps its own
     * long-click handler.
     */
    var hideMessageOptions: Boolean = false
    /**
     * When true, history and newer messages are listed without any header rows. addMessage ignores
     * this flag and always builds headers.
     */
    var hideDates: Boolean = false
    /**
     * Must be set before any event row is created, since onCreateViewHolder passes it with !!.
     */
    var ownProfile: Profile? = null
    /**
     * True adds the load-more row at position 0 and shifts every other row down by one.
     */
    var hasMore: Boolean = false
    /**
     * In search mode, tapping a text message opens its chat, and history is appended instead of
     * prepended. Holders read it when they are created, so holders made earlier keep the old value
     * after recycling.
     */
    var searchMode = false

    /**
     * Builds a holder for each row kind that getItemViewType reports. Poll and event holders get
     * lambdas that route votes, long clicks, media taps and quote taps back into this adapter, the
     * listener or the constructor callbacks. Any unknown kind falls back to the sent text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            RECEIVED -> {
                val itemView = inflater.inflate(R.layout.chat_message_received_room, parent, false)
                ChatMessageViewHolder(itemView)
            }
            SENT -> {
                val itemView = inflater.inflate(R.layout.chat_message_sent_room, parent, false)
                ChatMessageViewHolder(itemView)
            }
            RECEIVED_POLL -> {
                // Received and sent poll holders get the same routing, except that only the
                // received one can open a user profile. A video tap needs the message's video to
                // be non-null because of the !!, and an image tap with no images passes an empty
                // list.
                val itemViewReceivedPoll = ItemChatPollReceivedBinding.inflate(inflater, parent, false)
                ChatReceivedPollViewHolder(
                    itemViewReceivedPoll,
                    searchMode,
                    callbackClickUser = { user -> listener.onUserProfileClicked(user) },
                    callBackVoteOption = { messageDetail, poll: PollOptionRest ->
                        votePollOption(messageDetail, poll)
                    },
                    callBackRemoveVote = { _, poll: PollOptionRest ->
                        listener.removeMyVote(poll.pk)
                    },
                    callbackLongClick = { messageDetail -> onMessageLongClicked(messageDetail) },
                    callbackVotesClick = {messageDetail -> callbackVotesClick?.invoke(messageDetail)},
                    callbackOpenImage = {
                        messageDetail -> openImageFullScreen(messageDetail.images ?: listOf())
                    },
                    callbackOpenVideo = { message -> openVideoFullScreen(message.video!!) },
                    callbackQuotedMessageClick = { messageDetail ->
                        listener.goToQuotedMessage(messageDetail.pk)
                    }
                )
            }
            SENT_POLL -> {
                val itemViewSentPoll = ItemChatPollSentBinding.inflate(inflater, parent, false)
                ChatSentPollViewHolder(
                    itemViewSentPoll,
                    searchMode,
                    callBackVoteOption = { messageDetail, poll: PollOptionRest ->
                        votePollOption(messageDetail, poll)
                    },
                    callBackRemoveVote = { _, poll: PollOptionRest ->
                        listener.removeMyVote(poll.pk)
                    },
                    callbackLongClick = { messageDetail -> onMessageLongClicked(messageDetail) },
                    callbackVotesClick = {messageDetail -> callbackVotesClick?.invoke(messageDetail)},
                    callbackOpenImage = {
                        messageDetail -> openImageFullScreen(messageDetail.images ?: listOf())
                    },
                    callbackOpenVideo = { message -> openVideoFullScreen(message.video!!) },
                    callbackQuotedMessageClick = { messageDetail ->
                        listener.goToQuotedMessage(messageDetail.pk)
                    }
                )
            }
            RECEIVED_EVENT -> {
                // Event holders need ownProfile; an event row created before ownProfile is set
                // throws at the !!.
                val itemViewReceivedEvent = ItemChatEventReceivedBinding.inflate(inflater, parent, false)
                ChatReceivedEventViewHolder(
                    itemViewReceivedEvent,
                    ownProfile!!,
                    backgroundColorHashMap,
                    searchMode,
                    callbackClickUser = { user -> listener.onUserProfileClicked(user) },
                    callbackLongClick = { messageDetail -> onMessageLongClicked(messageDetail) }
                )
            }
            SENT_EVENT -> {
                val itemViewSentEvent = ItemChatEventSentBinding.inflate(inflater, parent, false)
                ChatSentEventViewHolder(
                    itemViewSentEvent,
                    ownProfile!!,
                    backgroundColorHashMap,
                    searchMode,
                    callbackLongClick = { messageDetail -> onMessageLongClicked(messageDetail) }
                )
            }
            LOAD_MORE -> {
                val itemFootBinding = LoadMoreItemBinding.inflate(inflater, parent, false)
                LoadMoreViewHolder(itemFootBinding)
            }
            VIEW_TYPE_HEADER_UNREAD -> {
                val itemHeaderUnreadBinding = ChatDateHeaderUnreadItemBinding.inflate(inflater, parent, false)
                DateHeaderUnreadViewHolder(itemHeaderUnreadBinding)
            }
            VIEW_TYPE_HEADER -> {
                val itemHeaderBinding = ChatDateHeaderItemBinding.inflate(inflater, parent, false)
                DateHeaderViewHolder(itemHeaderBinding)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.chat_message_sent_room, parent, false)
                ChatMessageViewHolder(itemView)
            }
        }
    }

    /**
     * Only the option's pk is used, narrowed to Int; the message argument is ignored.
     */
    private fun votePollOption(messageDetail: MessageDetail, poll: PollOptionRest) {
        listener.voteOnPollOption(poll.pk.toInt())
    }

    /**
     * Single path by which poll and event holders open the message options dialog.
     */
    private fun onMessageLongClicked(messageDetail: MessageDetail) {
        listener.openMessageOptionsDialog(messageDetail)
    }

    /**
     * Binds one adapter position. Header and unread-header rows are handled first, then the
     * load-more row, then the message kinds. Poll and event rows are delegated to their holders;
     * everything else is laid out here. Each visibility is set on both branches because holders
     * are recycled and would otherwise keep the state of an earlier message.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == VIEW_TYPE_HEADER) {
            val dateLabel = (holder as DateHeaderViewHolder).binding.dateLabel
            // Converts the adapter position to a row index: with hasMore, position 5 reads row 4.
            // Header payloads are the date strings built in buildListWithDividers.
            val messageDate = messagesWithDividers!![if (hasMore) position - 1 else position].second as String

            dateLabel.text = getHeaderLabel(messageDate)
            return
        }else if (viewType == VIEW_TYPE_HEADER_UNREAD) {
            return
        }
        // getItemViewType returns LOAD_MORE for this position, so the header checks above never
        // catch it.
        if (hasMore && position == 0) {
            val viewHolder = holder as LoadMoreViewHolder
            // Each tap asks the listener for older history; the listener is set again on every
            // bind.
            viewHolder.binding.root.setOnClickListener {
                listener.onLoadMoreHistory()
            }
            return
        }

        val chatMessage =
            messagesWithDividers!![if (hasMore) position - 1 else position].second as MessageDetail
        // True only for the message recorded as last seen. Sent polls, sent events and text
        // messages use it for the seen mark.
        val lastSeen = (lastSeenMessage?.pk == chatMessage.pk)


        when (viewType) {
            RECEIVED_POLL -> {
                val viewHolder = holder as ChatReceivedPollViewHolder
                viewHolder.bind(chatMessage)
            }
            SENT_POLL -> {
                val viewHolder = holder as ChatSentPollViewHolder
                viewHolder.bind(chatMessage, lastSeen)
            }
            RECEIVED_EVENT -> {
                val viewHolder = holder as ChatReceivedEventViewHolder
                viewHolder.bind(chatMessage)
            }
            SENT_EVENT -> {
                val viewHolder = holder as ChatSentEventViewHolder
                viewHolder.bind(chatMessage, lastSeen)
            }
            else -> {
                val viewHolder = holder as ChatMessageViewHolder
                // The bubble is tinted with the secondary color on every bind. setUpBookmark later
                // adds a color filter to the same background on both sides.
                ThemeUtils.setBackgroundTintListColor(
                    viewHolder.messageBodyContainer,
                    ColorHelper.secondaryColor
                )
                val hasImages = !chatMessage.images.isNullOrEmpty()
                val hasVideo = chatMessage.video != null
                // True when the text is null or blank, so !isTextBlank below means there is text to
                // show. The same holds for the flag in setQuotedMessageLayout.
                val isTextBlank = chatMessage.text.isNullOrBlank()

                // LinkMovementMethod makes the link spans in the body respond to taps.
                viewHolder.mMessageBody?.apply {
                    movementMethod = LinkMovementMethod.getInstance()
                }


                // The seen mark needs both the read flag and being the last seen message, so older
                // read messages stay without it.
                viewHolder.seen?.visibility = if (chatMessage.isRead == true && lastSeen) View.VISIBLE else View.GONE

                if (!isTextBlank) {
                    // Own messages use white text and others tag_color. Short URLs are expanded
                    // from chatMessage.urls before the spans are marked.
                    val textColor =
                        if (chatMessage.isMine) R.color.white else R.color.tag_color
                    val markedSpannable =
                        UIBuilder.getMarkedSpanned(
                            mContext,
                            BusProvider.getInstance(),
                            UIBuilder.replaceShortUrls(chatMessage.text, chatMessage.urls),
                            textColor
                        )

                    // The cast needs getMarkedSpanned to return a SpannableStringBuilder for
                    // deleted messages; any other type throws ClassCastException here.
                    if (chatMessage.deleted)
                        (markedSpannable as SpannableStringBuilder).append(" ")


                    viewHolder.mMessageBody!!.text = markedSpannable
                    viewHolder.mMessageBody!!.visibility = View.VISIBLE
                } else {
                    viewHolder.mMessageBody!!.visibility = View.GONE
                }

                // A non-null attachedMedia takes precedence over server images and video;
                // showLocalMessage shows its Uris instead.
                if (chatMessage.attachedMedia != null) {
                    showLocalMessage(viewHolder, chatMessage)
                } else {
                    if (hasImages) {
                        viewHolder.attachedMediaContainer?.visibility = View.VISIBLE
                        // Clears any click handler left from an earlier bind; only the
                        // single-image case sets a new one below.
                        viewHolder.attachedMediaContainer!!.setOnClickListener(null)
                        val images = chatMessage.images!!
                        // One image is shown alone, two or three in a horizontal strip, four or
                        // more in a two-column grid. hasImages guarantees the list is not empty
                        // here.
                        when (images.size) {
                            1 -> {
                                val image = images.first()
                                viewHolder.imagesGrid?.visibility = View.GONE
                                viewHolder.thumbnail?.apply {
                                    visibility = View.VISIBLE
                                }
                                viewHolder.thumbnailPlayIcon?.visibility = View.GONE
                                //Apply Sharp outline
                                viewHolder.thumbnail?.clipToOutline = true

                                // Example: on a screen 1080 px wide, maxWidth is 756. An image
                                // whose toPx width is 600 keeps 600, and one at 900 is narrowed to
                                // 756. The height in the layout params is left as it is.
                                viewHolder.thumbnail?.layoutParams?.let {
                                    //Get the maximum width for the image in order to make it look good
                                    val maxWidth =
                                        (Resources.getSystem().displayMetrics.widthPixels * 0.7f).toInt()
                                    //Get the image width in pixels for the current screen
                                    val imageWidth = image.width.toPx.toInt()
                                    //If the image width is smaller to the max width we show the image with its original size
                                    //if the image is bigger to the max width we only display it with the maximum width allowed in order to not
                                    //squish the view.
                                    it.width = if (imageWidth <= maxWidth) imageWidth else maxWidth
                                    viewHolder.thumbnail?.requestLayout()
                                }
                                // Glide loads into the reused thumbnail view, so a recycled holder
                                // gets the new image.
                                Glide
                                    .with(mContext)
                                    .load(image.url)
                                    .into(viewHolder.thumbnail!!)

                                viewHolder.attachedMediaContainer?.setOnClickListener {
                                    openImageFullScreen(chatMessage.images!!)
                                }

                                // Returns true, so the long click on the media counts as handled.
                                viewHolder.attachedMediaContainer?.setOnLongClickListener {
                                    listener.openMessageOptionsDialog(chatMessage)
                                    true
                                }

                            }
                            in 2..3 -> {
                                viewHolder.imagesGrid?.visibility = View.VISIBLE
                                viewHolder.thumbnail?.apply {
                                    visibility = View.GONE
                                }
                                viewHolder.thumbnailPlayIcon?.visibility = View.GONE
                                // A new layout manager and adapter are set on every bind,
                                // replacing those of the recycled holder.
                                viewHolder.imagesGrid?.layoutManager =
                                    LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                                viewHolder.imagesGrid?.adapter =
                                    MessageImagesAdapter(mContext, images)

                            }
                            else -> {
                                viewHolder.imagesGrid?.visibility = View.VISIBLE
                                viewHolder.thumbnail?.apply {
                                    visibility = View.GONE
                                }
                                viewHolder.thumbnailPlayIcon?.visibility = View.GONE
                                viewHolder.imagesGrid?.layoutManager =
                                    GridLayoutManager(mContext, 2)
                                viewHolder.imagesGrid?.adapter =
                                    MessageImagesAdapter(mContext, images)

                            }
                        }
                    } else if (hasVideo) {
                        // Video shows its thumbnail with a play icon. Glide loads only when the
                        // video has a thumbnail.
                        viewHolder.attachedMediaContainer?.visibility = View.VISIBLE
                        viewHolder.imagesGrid?.visibility = View.GONE
                        viewHolder.thumbnail?.apply {
                            visibility = View.VISIBLE
                        }
                        viewHolder.thumbnailPlayIcon?.visibility = View.VISIBLE
                        chatMessage.video?.thumbnail?.let {
                            //Apply Sharp outline
                            viewHolder.thumbnail?.clipToOutline = true

                            Glide
                                .with(mContext)
                                .load(it.url)
                                .into(viewHolder.thumbnail!!)
                        }
                        viewHolder.attachedMediaContainer?.apply {
                            setOnClickListener {
                                // hasVideo confirmed the video at bind time; the listener reads it
                                // again when tapped.
                                openVideoFullScreen(chatMessage.video!!)
                            }
                            setOnLongClickListener {
                                listener.openMessageOptionsDialog(chatMessage)
                                true
                            }
                        }
                    } else {
                        //No media to show then we hide
                        viewHolder.attachedMediaContainer?.apply {
                            visibility = View.GONE
                        }
                    }
                }

                //Date layout
                val date = DataUtils.getTimestampDate(chatMessage.timestamp)
                // getTimestampDate turns the message timestamp into the Date shown as its time.
                viewHolder.timestamp?.apply {
                    // Own replies, meaning a quote with pk above 0, wrap the time in the 'you
                    // replied' string.
                    text = if (chatMessage.isMine && (chatMessage.quoteMessage?.pk ?: 0) > 0) {
                        mContext.getString(R.string.you_replied_time, timeFormat.format(date))
                    } else {
                        timeFormat.format(date)
                    }
                }

                setProfileInformation(chatMessage, viewHolder.profileImage, viewHolder.profileName)

                // Let the message body open the options dialog on long click and react to double taps
                if (!chatMessage.deleted) {
                    viewHolder.mMessageBody!!.setOnLongClickListener {
                        listener.openMessageOptionsDialog(chatMessage)
                        true
                    }
                    // A new GestureDetector is made on every bind and set as the body's touch
                    // listener, replacing the earlier one.
                    setUpDoubleClickView(viewHolder.mMessageBody, chatMessage)
                } else {
                    // Deleted messages hide the image grid even if the media code above made it
                    // visible.
                    viewHolder.imagesGrid?.visibility = View.GONE
                }
                if (hideMessageOptions || chatMessage.deleted) {
                    viewHolder.itemView.setOnLongClickListener(null)
                } else {
                    // Returns false, so the long click on the row is reported as not handled.
                    viewHolder.itemView.setOnLongClickListener {
                        listener.openMessageOptionsDialog(chatMessage)
                        false
                    }
                }
                setUpReactionsLayout(viewHolder, chatMessage)
                setUpBookmark(viewHolder, chatMessage)
                // Edited label
                if (chatMessage.edited && !chatMessage.deleted) {
                    // Deleted messages never show the edited label, even when edited is true.
                    viewHolder.editedLabel!!.visibility = View.VISIBLE
                } else {
                    viewHolder.editedLabel!!.visibility = View.GONE
                }

                // Reactions are hidden while isShowingRequest is set and for deleted messages.
                if (isShowingRequest || chatMessage.deleted) {
                    viewHolder.reactionsList!!.visibility = View.GONE
                } else {
                    viewHolder.reactionsList!!.visibility = View.VISIBLE
                }


                // In search mode a tap on the row opens the message's chat. A non-empty chatRoomPk
                // opens a group chat and must parse as an Int. Otherwise a direct chat opens with
                // the recipient, who must not be null.
                if (searchMode) {
                    if (!TextUtils.isEmpty(chatMessage.chatRoomPk)) {
                        viewHolder.itemView.setOnClickListener {
                            BusProvider.getInstance().post(
                                StartGroupChatScreenEvent(
                                    chatMessage.chatRoomPk.toString().toInt(),
                                    "",
                                    true,
                                    null
                                )
                            )
                        }

                    } else {
                        viewHolder.itemView.setOnClickListener {
                            BusProvider.getInstance().post(
                                StartGroupChatScreenEvent(
                                    chatMessage.recipient!!.pk,
                                    chatMessage.recipient!!.name,
                                    false,
                                    null
                                )
                            )
                        }
                    }
                }

                //Quoted message
                if (!chatMessage.deleted && chatMessage.quoteMessage != null && chatMessage.quoteMessage!!.pk > 0) {
                    // Deleted messages never show a quote, and a quote pk of 0 or less counts as
                    // no quote.
                    setQuotedMessageLayout(viewHolder, chatMessage)
                } else {
                    viewHolder.quoteContainer!!.visibility = View.GONE
                }

                //Animates the view if this is the item to highlight
                if (highlightPk > 0 && highlightPk == chatMessage.pk) {
                    // messageBodyContainer must not be null for the highlighted message; the
                    // profile image may be null.
                    animateHighlight(chatMessage, viewHolder.profileImage, viewHolder.messageBodyContainer!!)
                }


                // With file attachments, the bubble is hidden when there is no text, so only the
                // files list shows. Without attachments the bubble is always shown, even for a
                // message with only media.
                if (!chatMessage.attachments.isNullOrEmpty()) {
                    viewHolder.attachmentsList?.apply {
                        visibility = View.VISIBLE
                    }
                    viewHolder.attachmentsList?.adapter =
                        MessageAttachmentsAdapter(mContext, chatMessage.attachments!!)

                    viewHolder.messageBodyContainer?.apply {
                        visibility = if (isTextBlank) View.GONE else View.VISIBLE
                    }
                } else {
                    viewHolder.attachmentsList?.visibility = View.GONE
                    viewHolder.messageBodyContainer?.apply {
                        visibility = View.VISIBLE
                    }
                }

            }
        }

    }

    /**
     * Routes a double tap on the view to listener.onDoubleClickMessage. The touch listener returns
     * the detector's result, so the view's own touch handling runs only for events the detector
     * does not report as handled.
     */
    private fun setUpDoubleClickView(view: View?, message: MessageDetail) {
        val gesture = GestureDetector(
            mContext,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    listener.onDoubleClickMessage(message)
                    return true
                }
            })
        view?.setOnTouchListener { _, event ->
            gesture.onTouchEvent(event)
        }
    }

    /**
     * Shows media from attachedMedia, whose pairs hold a Uri as their first value. The count picks
     * the layout as for server images, and an empty list falls through to the grid branch. Any
     * earlier tap handler is cleared, and none is set.
     */
    private fun showLocalMessage(viewHolder: ChatMessageViewHolder, chatMessage: MessageDetail) {
        viewHolder.attachedMediaContainer?.apply {
            visibility = View.VISIBLE
        }
        viewHolder.attachedMediaContainer!!.setOnClickListener(null)

        when (chatMessage.attachedMedia!!.size) {
            1 -> {
                val mediaUri = chatMessage.attachedMedia!!.first().first
                viewHolder.imagesGrid?.visibility = View.GONE
                viewHolder.thumbnail?.apply {
                    visibility = View.VISIBLE
                }
                viewHolder.thumbnailPlayIcon?.visibility = View.GONE
                //Apply Sharp outline
                viewHolder.thumbnail?.clipToOutline = true
                val loadedImage = if (mediaUri.scheme == null) mediaUri.path else mediaUri // Without a scheme, load the plain path
                Glide
                    .with(mContext)
                    .load(loadedImage)
                    .into(viewHolder.thumbnail!!)
            }
            in 2..3 -> {
                viewHolder.imagesGrid?.visibility = View.VISIBLE
                viewHolder.thumbnail?.apply {
                    visibility = View.GONE
                }
                viewHolder.thumbnailPlayIcon?.visibility = View.GONE
                viewHolder.imagesGrid?.layoutManager =
                    LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                // The images adapter gets only the count here, not the Uris.
                viewHolder.imagesGrid?.adapter =
                    MessageImagesAdapter(mContext, chatMessage.attachedMedia!!.size)

            }
            else -> {
                viewHolder.imagesGrid?.visibility = View.VISIBLE
                viewHolder.thumbnail?.apply {
                    visibility = View.GONE
                }
                viewHolder.thumbnailPlayIcon?.visibility = View.GONE
                viewHolder.imagesGrid?.layoutManager =
                    GridLayoutManager(mContext, 2)
                viewHolder.imagesGrid?.adapter =
                    MessageImagesAdapter(mContext, chatMessage.attachedMedia!!.size)
            }
        }
    }

    /**
     * Starts the full-screen video activity with the video as a Serializable extra under the key
     * 'video'.
     */
    private fun openVideoFullScreen(video: VideoResponse) {
        val videoActivity = Intent(mContext, FullScreenVideoActivity::class.java)
        videoActivity.putExtra("video", video as Serializable)
        mContext.startActivity(videoActivity)
    }

    /**
     * Flashes the bubble of the highlighted message and pulses its avatar. From 0 to 500 ms the
     * tint moves to twenty_percent_blue, the avatar grows to 1.3x and the bubble to 1.1x. At 1000
     * ms the tint and both scales head back and reach their start values at 1500 ms.
     */
    private fun animateHighlight(
        chatMessage: MessageDetail, profileImage: View?,
        messageBodyContainer: View
    ) {
        //Check if the message is a sent event, received event or a poll
        val isEventOrPoll = (chatMessage.poll != null) ||
                (chatMessage.post != null && chatMessage.post!!.event != null)

        val oldBackgroundColor =
            if (isEventOrPoll) {
                //If is event or poll the old background color must be white
                ContextCompat.getColor(mContext, R.color.white)
            } else {
                //Get background color for sent/received message
                if (chatMessage.isMine) {
                    //Sent message
                    Color.parseColor(ColorHelper.secondaryColor)
                } else {
                    //Received message
                    ContextCompat.getColor(mContext, R.color.background_grey)
                }
            }

        val newBackgroundColor =
            ContextCompat.getColor(mContext, R.color.twenty_percent_blue)

        // ArgbEvaluator blends the two colors channel by channel, and each frame sets the bubble's
        // tint list.
        val highlightColorAnim = ValueAnimator.ofObject(
            ArgbEvaluator(), oldBackgroundColor,
            newBackgroundColor
        )
        highlightColorAnim.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Int
            messageBodyContainer.backgroundTintList =
                ColorStateList.valueOf(animatedValue)
        }
        highlightColorAnim.duration = 500

        //Tint back to the original color
        val tintBackToNormalColor = ValueAnimator.ofObject(
            ArgbEvaluator(), newBackgroundColor,
            oldBackgroundColor
        )

        tintBackToNormalColor.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Int
            messageBodyContainer.backgroundTintList =
                ColorStateList.valueOf(animatedValue)
        }
        tintBackToNormalColor.duration = 500

        val growX = ObjectAnimator.ofFloat(profileImage, "scaleX", 1.3f)
        val growY = ObjectAnimator.ofFloat(profileImage, "scaleY", 1.3f)
        growX.duration = 500
        growY.duration = 500

        val backToNormalX = ObjectAnimator.ofFloat(profileImage, "scaleX", 1.0f)
        val backToNormalY = ObjectAnimator.ofFloat(profileImage, "scaleY", 1.0f)
        backToNormalX.duration = 500
        backToNormalY.duration = 500

        //Send the message bubble to grow up
        val messageGrowX = ObjectAnimator.ofFloat(messageBodyContainer, "scaleX", 1.1f)
        val messageGrowY = ObjectAnimator.ofFloat(messageBodyContainer, "scaleY", 1.1f)
        messageGrowX.duration = 500
        messageGrowY.duration = 500

        //Send the message bubble to back to normal
        val messageBackToNormalX = ObjectAnimator.ofFloat(messageBodyContainer, "scaleX", 1.0f)
        val messageBackToNormalY = ObjectAnimator.ofFloat(messageBodyContainer, "scaleY", 1.0f)
        messageBackToNormalX.duration = 500
        messageBackToNormalY.duration = 500

        val animatorSet = AnimatorSet()


        animatorSet.play(highlightColorAnim)
        animatorSet.play(growX).with(growY)
        // after(1000) starts these animations 1000 ms after the set begins, leaving a 500 ms hold
        // at full size.
        animatorSet.play(backToNormalX).with(backToNormalY).after(1000)

        animatorSet.play(messageGrowX).with(messageGrowY)
        animatorSet.play(messageBackToNormalX).with(messageBackToNormalY).after(1000)

        animatorSet.play(tintBackToNormalColor).after(1000)
        animatorSet.start()
        // The end listener is added after start and still runs, because the set finishes later on
        // the animation clock. For events and polls, the tint is cleared at the end instead of
        // being left at the start color.
        animatorSet.doOnEnd {
            if (isEventOrPoll) {
                messageBodyContainer.backgroundTintList = null
            }
        }

        // Reset right away, so the highlight plays once and a later rebind of the same message
        // does not repeat it.
        highlightPk = 0
    }

    /**
     * Fills the quote block of a reply: the reply bar on the sender's side, the author's avatar
     * and name, the quoted text, at most one media preview and a files line. All media views are
     * hidden first, so a recycled holder shows only what this quote has.
     */
    private fun setQuotedMessageLayout(
        viewHolder: BaseMessageViewHolder,
        chatMessage: MessageDetail
    ) {
        viewHolder.initReplyViews()
        viewHolder.quoteContainer!!.visibility = View.VISIBLE

        viewHolder.replyBarReceived?.apply {
            visibility = if (!chatMessage.isMine) View.VISIBLE else View.GONE
        }

        viewHolder.replyBarSent?.apply {
            visibility = if (chatMessage.isMine) View.VISIBLE else View.GONE
        }

        // twinRule places the media-only thumbnail next to a reply bar: ending at the start of the
        // sent bar for own messages, starting at the end of the received bar otherwise. The other
        // anchor is unset so both never apply together.
        val twinRule = (viewHolder.quoteOnlyMediaThumbnail!!.layoutParams as ConstraintLayout.LayoutParams)
        if (chatMessage.isMine) {
            twinRule.startToEnd = ConstraintLayout.LayoutParams.UNSET
            twinRule.endToStart = R.id.reply_bar_sent

        } else {
            twinRule.endToStart = ConstraintLayout.LayoutParams.UNSET
            twinRule.startToEnd = R.id.reply_bar_received
        }

        // The caller has already checked that the quote is non-null with pk above 0. Its author
        // must also be non-null for the avatar and name below.
        val quoteMessage = chatMessage.quoteMessage as MessageDetail

        viewHolder.quoteContainer!!.setOnClickListener {
            listener.goToQuotedMessage(quoteMessage.pk)
        }

        loadUsingSharp(
            quoteMessage.author!!.profileImage.url,
            viewHolder.quoteUserImage!!,
            R.dimen.sharp_square_profile_size,
            mContext
        )

        // Quoted text gets the same span marking as message bodies, but without short-URL
        // expansion or a text color.
        viewHolder.quoteMessage!!.text =
            UIBuilder.getMarkedSpanned(
                mContext,
                BusProvider.getInstance(),
                quoteMessage.text
            )

        val hasAttachments = !quoteMessage.attachments.isNullOrEmpty()
        val quoteHasMultipleImages = (quoteMessage.images?.size ?: 0) > 1
        val isTextBlank = quoteMessage.text.isNullOrBlank()

        viewHolder.quoteMessage!!.visibility =
            if (!isTextBlank) View.VISIBLE else View.GONE

        // The text container is hidden only when the quote has no text, no files and at most one
        // image. Example: a quote with one image and no text hides it and shows only the small
        // thumbnail.
        viewHolder.quoteMessageContainer!!.visibility =
            if (isTextBlank && !hasAttachments && !quoteHasMultipleImages) View.GONE else View.VISIBLE

        viewHolder.quoteUserName!!.text = quoteMessage.author!!.firstName

        viewHolder.quoteOnlyMediaThumbnail?.visibility = View.GONE
        viewHolder.quoteOnlyMediaPlayIcon?.visibility = View.GONE
        viewHolder.quoteMediaList?.visibility = View.GONE
        viewHolder.quoteSingleMediaContainer?.visibility = View.GONE
        viewHolder.quotePlayIcon?.visibility = View.GONE

        // Images take precedence; the video preview is used only when the quote has no images.
        if (!quoteMessage.images.isNullOrEmpty()) {
            val images = quoteMessage.images

            images?.let {
                when (images.size) {
                    1 -> {
                        val imageUrl = images.first().url
                        // A single image in a quote without text uses the small thumbnail at
                        // quote_image size. With text it uses the larger single-media
                        // container.
                        if (isTextBlank) {
                            viewHolder.quoteOnlyMediaThumbnail?.visibility = View.VISIBLE

                            // The layout size is set from the quote_image dimensions and a layout
                            // is requested, so the view is measured at that size.
                            twinRule.width =
                                mContext.resources.getDimension(R.dimen.quote_image_width).toInt()
                            twinRule.height =
                                mContext.resources.getDimension(R.dimen.quote_image_height).toInt()
                            viewHolder.quoteOnlyMediaThumbnail?.requestLayout()

                            loadUsingSharp(
                                imageUrl!!,
                                viewHolder.quoteOnlyMediaThumbnail!!,
                                R.dimen.quote_image_width,
                                R.dimen.quote_image_height,
                                mContext
                            )

                            viewHolder.quoteOnlyMediaThumbnail?.apply {
                                setOnClickListener {
                                    openImageFullScreen(quoteMessage.images ?: listOf())
                                }
                            }
                        } else {
                            viewHolder.quoteSingleMediaContainer?.visibility =
                                View.VISIBLE

                            loadUsingSharp(
                                imageUrl!!,
                                viewHolder.quoteSingleMediaThumbnail!!,
                                R.dimen.sharp_square_thumbnail_size,
                                R.dimen.sharp_quote_media_height,
                                mContext
                            )
                            viewHolder.quoteSingleMediaContainer?.apply {
                                setOnClickListener {
                                    openImageFullScreen(quoteMessage.images ?: listOf())
                                }
                            }
                        }
                    }
                    else -> {
                        // Two or more images go to MessageImagesAdapter with true as its third
                        // argument.
                        viewHolder.quoteMediaList?.visibility = View.VISIBLE
                        viewHolder.quoteMediaList?.adapter =
                            MessageImagesAdapter(mContext, images, true)
                    }
                }
            }

        } else if (quoteMessage.video != null && quoteMessage.video!!.thumbnail != null) {
            // A video counts only when it has a thumbnail; without one, no preview is shown. As
            // with images, no text means the small thumbnail and text means the larger container.
            if (isTextBlank) {

                viewHolder.quoteOnlyMediaThumbnail?.visibility = View.VISIBLE
                viewHolder.quoteOnlyMediaPlayIcon?.visibility = View.VISIBLE
                // The view is sized with the quote_video dimensions, while the image is loaded
                // with the quote_image dimensions.
                twinRule.width =
                    mContext.resources.getDimension(R.dimen.quote_video_width).toInt()
                twinRule.height =
                    mContext.resources.getDimension(R.dimen.quote_video_height).toInt()
                viewHolder.quoteOnlyMediaThumbnail?.requestLayout()
                loadUsingSharp(
                    quoteMessage.video!!.thumbnail!!.url,
                    viewHolder.quoteOnlyMediaThumbnail!!,
                    R.dimen.quote_image_width,
                    R.dimen.quote_image_height,
                    mContext
                )

                viewHolder.quoteOnlyMediaThumbnail?.apply {
                    setOnClickListener {
                        openVideoFullScreen(quoteMessage.video!!)
                    }
                }

            } else {
                viewHolder.quoteSingleMediaContainer?.visibility =
                    View.VISIBLE

                loadUsingSharp(
                    quoteMessage.video!!.thumbnail!!.url,
                    viewHolder.quoteSingleMediaThumbnail!!,
                    R.dimen.sharp_square_thumbnail_size,
                    R.dimen.sharp_quote_media_height,
                    mContext
                )
                viewHolder.quoteSingleMediaContainer?.setOnClickListener {
                    openVideoFullScreen(quoteMessage.video!!)
                }
            }
        }

        // A single file shows its name; several show a count string chosen by quantity from
        // R.plurals.file_count.
        if (!quoteMessage.attachments.isNullOrEmpty()) {
            viewHolder.quoteAttachmentsView!!.visibility = View.VISIBLE
            if (quoteMessage.attachments!!.size == 1) {
                viewHolder.quoteFiles!!.text = quoteMessage.attachments!![0].name
            } else {
                viewHolder.quoteFiles!!.text = mContext.resources.getQuantityString(
                    R.plurals.file_count,
                    quoteMessage.attachments!!.size, quoteMessage.attachments!!.size
                )
            }
        } else {
            viewHolder.quoteAttachmentsView!!.visibility = View.GONE
        }
    }

    /**
     * Posts an OnImageClicked event on the bus with the whole list, starting at index 0 and always
     * labelled image/png.
     */
    private fun openImageFullScreen(images: List<ImageResponse>) {
        val event = OnImageClicked(
            images = images, position = 0, mimeType = "image/png")
        BusProvider.getInstance().post(event)
    }

    /** Calculates the correct label to show on each date header */
    private fun getHeaderLabel(dateString: String): String {
        // Compares day strings rather than times, so any time on the current calendar day gives
        // the today string. Example: a header for yesterday at 23:50 matches previousDay and gives
        // the yesterday string.
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        val outputFormat = SimpleDateFormat(DIVIDER_DATE_FORMAT, Locale.getDefault())
        val dateFormat = SimpleDateFormat(
            DIVIDER_DATE_AND_TIME_FORMAT, Locale.getDefault()
        )
        // dateString must match the yyyy-MM-dd HH:mm pattern, which the header strings from
        // buildListWithDividers do.
        val date = dateFormat.parse(dateString)
        val messageDay = outputFormat.format(date)
        val currentDay = outputFormat.format(today.time)
        val previousDay = outputFormat.format(yesterday.time)
        val dateTimeFormat =
            if (UserPreferences.getInstance().dateFormat == "eu") {
                SimpleDateFormat("EEE, d MMM, yyyy", Locale.getDefault())
            } else {
                SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault())
            }
        return if (currentDay == messageDay) {
            mContext.getString(R.string.today)
        } else if (previousDay == messageDay) {
            mContext.getString(R.string.yesterday)
        } else {
            dateTimeFormat.format(date)
        }
    }

    /**
     * Sets the author's name, loads the avatar and opens the profile when the avatar is tapped.
     * author must be non-null.
     */
    private fun setProfileInformation(
        chatMessage: MessageDetail, profileImage: ImageView?,
        profileName: TextView?
    ) {
        val user = chatMessage.author!!
        val userName = user.firstName

        // Only a message with no poll and no post that quotes one with pk above 0 gets the 'user
        // replied' wording.
        if (chatMessage.poll == null && chatMessage.post == null && chatMessage.quoteMessage != null && chatMessage.quoteMessage!!.pk > 0) {
            profileName?.apply {
                text = mContext.getString(R.string.user_replied, userName)
            }
        } else {
            profileName?.apply {
                text = userName
            }
        }


        profileImage?.apply {
            loadUsingSharp(
                user.profileImage.url,
                this,
                R.dimen.sharp_square_thumbnail_size,
                mContext
            )
        }

        profileImage?.apply {
            setOnClickListener {
                listener.onUserProfileClicked(user)
            }
        }
    }

    /**
     * mContext must be an AppCompatActivity; the cast throws otherwise.
     */
    fun openEditPollDialog(chatMessage: MessageDetail) {
        val editPollResponsesBottomSheetFragment = EditPollResponsesBottomSheetFragment(chatMessage)
        editPollResponsesBottomSheetFragment.show(
            (mContext as AppCompatActivity).supportFragmentManager,
            editPollResponsesBottomSheetFragment.tag
        )
    }

    /**
     * Adds one row for the load-more entry when hasMore is true.
     */
    override fun getItemCount(): Int {
        if (messagesWithDividers == null) return 0

        return if (hasMore) {
            messagesWithDividers!!.size + 1
        } else {
            messagesWithDividers!!.size
        }
    }

    /**
     * Maps an adapter position to a row kind. Header rows return their own kind. Message rows are
     * split by side and then by content, and a poll wins over a post. Example: an own message with
     * both a poll and a post gives SENT_POLL.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasMore && position == 0) {
            return LOAD_MORE
        }

        val pair = messagesWithDividers!![if (hasMore) position - 1 else position]
        val viewType = pair.first
        val messageData = pair.second

        if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_HEADER_UNREAD) {
            return viewType
        }

        val message = messageData as MessageDetail

        return if (!message.isMine) {
            when {
                message.poll != null -> RECEIVED_POLL
                message.post != null -> RECEIVED_EVENT
                else -> RECEIVED
            }
        } else {
            when {
                message.poll != null -> SENT_POLL
                message.post != null -> SENT_EVENT
                else -> SENT
            }
        }
    }



    /**
     * Keeps the bound layout so onBindViewHolder can set the row's click handler.
     */
    inner class LoadMoreViewHolder(val binding: LoadMoreItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Keeps the bound layout so onBindViewHolder can set its date label.
     */
    inner class DateHeaderViewHolder(val binding: ChatDateHeaderItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    inner class DateHeaderUnreadViewHolder(val binding: ChatDateHeaderUnreadItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Builds a new ReactionsAdapter for the row and pairs it with a wrapping row layout, aligned
     * to the end for own messages and to the start otherwise. maxWidth is twice the usable width:
     * on a 1080 px screen with a 40 px margin it is (1080 - 40) × 2 = 2080.
     */
    private fun setUpReactionsLayout(holder: ChatMessageViewHolder, chatMessage: MessageDetail) {
        holder.reactionsList?.let { reactionsList ->
            val application = RaftrApplication.getRaftrApplication().applicationContext
            val displayWidth = application.resources.displayMetrics.widthPixels
            val reactionsMargin = application.resources.getDimensionPixelSize(R.dimen.reactions_margin_start)


            // Each callback wraps the matching constructor callback with this message; the
            // trailing lambda given to ReactionsAdapter is empty.
            reactionsAdapter = ReactionsAdapter(
                maxWidth = (displayWidth - reactionsMargin) * 2,
                groupCount = chatMessage.reactionsGroupCount,
                defaultReaction = chatMessage.hasDefaultReaction,
                isMine = chatMessage.isMine,
                callbackAddReaction = {emoji -> callbackAddReaction?.invoke(chatMessage, emoji) },
                callbackRemoveReaction = { emoji -> callbackRemoveReaction?.invoke(chatMessage, emoji)},
                callbackMoreReactions = { callbackMoreReactions?.invoke(chatMessage) }) {}

            reactionsAdapter!!.updateList(chatMessage.reactions)

            val layoutManager = FlexboxLayoutManager(mContext)

            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.justifyContent = if (chatMessage.isMine) JustifyContent.FLEX_END else JustifyContent.FLEX_START
            reactionsList.layoutManager = layoutManager
            reactionsList.adapter = reactionsAdapter
        }
    }

    /**
     * Each tap on the bookmark icon calls the callback with false. The icon is shown only for
     * bookmarked messages. Own messages get the backgroundColor filter in both states; received
     * ones switch between bookmarked_background and background_grey.
     */
    private fun setUpBookmark(viewHolder: ChatMessageViewHolder, chatMessage: MessageDetail) {
        viewHolder.bookmarkImage!!.setOnClickListener {
            callbackBookmarkMessage?.invoke(chatMessage, false)
        }

        if (chatMessage.bookmark) {
            viewHolder.bookmarkImage?.visibility = View.VISIBLE
            if (chatMessage.isMine) {
                // SRC_ATOP paints the color only over the drawable's opaque pixels, so the bubble
                // keeps its shape while its fill changes.
                viewHolder.messageBodyContainer!!.background.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        Color.parseColor(ColorHelper.backgroundColor), BlendModeCompat.SRC_ATOP
                    )
            } else {
                viewHolder.messageBodyContainer!!.background.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(mContext, R.color.bookmarked_background),
                        BlendModeCompat.SRC_ATOP
                    )
            }
        } else {
            viewHolder.bookmarkImage?.visibility = View.GONE
            if (chatMessage.isMine) {
                viewHolder.messageBodyContainer!!.background.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        Color.parseColor(ColorHelper.backgroundColor), BlendModeCompat.SRC_ATOP
                    )
            } else {
                viewHolder.messageBodyContainer!!.background.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(mContext, R.color.background_grey),
                        BlendModeCompat.SRC_ATOP
                    )
            }
        }
    }

    /**
     * Appends the message and rebuilds the rows with headers whatever hideDates says; no notify
     * call is made here.
     */
    fun addMessage(message: MessageDetail) {
        messagesList.add(message)
        buildListWithDividers()
    }

    /**
     * Adds a page of history. Outside search mode, each message is inserted at index 0 in turn, so
     * [a, b, c] ends up as c, b, a ahead of the older content. In search mode the messages are
     * appended in the order given.
     */
    fun addMessagesHistory(messages: List<MessageDetail>) {
        val wasEmpty = messagesList.isEmpty()
        // Row count before the change, needed to work out how many rows the rebuild added.
        val oldRowCount = messagesWithDividers?.size ?: 0

        if (searchMode) {
            messages.forEach { message ->
                messagesList.add(message)
            }
        } else{
            messages.forEach { message ->
                messagesList.add(0, message)
            }
        }


        // With hideDates, rows are rebuilt as plain message rows with no headers, and
        // lastSeenMessage is left as it was.
        if (!hideDates) {
            buildListWithDividers()
        }else {
            messagesWithDividers = arrayListOf()
            messagesList.forEach { messageDetail: MessageDetail ->
                messagesWithDividers!!.add(Pair.create(
                    VIEW_TYPE_ITEM, messageDetail))
            }
        }

        // A full refresh is done when the list was empty or there is no load-more row. Otherwise
        // the load-more row is refreshed and the new rows are reported as inserted below it.
        if (wasEmpty || !hasMore) {
            notifyDataSetChanged()
        } else {
            // Example: 10 rows before and 14 after gives addedRows 4. Positions 1 to 4 are
            // inserted, and position 5, the old first row, is refreshed because its header may now
            // differ. Position 0 is the load-more row.
            val addedRows = messagesWithDividers!!.size - oldRowCount
            notifyItemChanged(0)
            notifyItemRangeInserted(1, addedRows)
            notifyItemChanged(1 + addedRows)
        }
    }

    /**
     * Appends newer messages and refreshes everything, since headers anywhere in the list may
     * change.
     */
    fun addNewerMessages(messages: List<MessageDetail>) {
        messagesList.addAll(messages)

        if (!hideDates) {
            buildListWithDividers()
        }else {
            messagesWithDividers = arrayListOf()
            messagesList.forEach { messageDetail: MessageDetail ->
                messagesWithDividers!!.add(Pair.create(
                    VIEW_TYPE_ITEM, messageDetail))
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Rebuilds the row list from messagesList in order. A date header goes before the first
     * message and wherever the day changes. Before firstUnreadMessage, an unread header and a date
     * header are added even when the day is unchanged. Example: messages on days A, A, B with the
     * second one unread give header A, msg, unread, header A, msg, header B, msg.
     */
    private fun buildListWithDividers() {
        messagesWithDividers = arrayListOf()

        if (messagesList.isNotEmpty()) {
            val outputFormat = SimpleDateFormat(DIVIDER_DATE_FORMAT, Locale.getDefault())
            val outputDateTimeFormat = SimpleDateFormat(
                DIVIDER_DATE_AND_TIME_FORMAT,
                Locale.getDefault()
            )
            var lastDay: String? = null

            for (i in messagesList.indices) {
                val message = messagesList[i]
                val date = DataUtils.getTimestampDate(message.timestamp)
                val messageDay = outputFormat.format(date)

                // Setting lastDay here keeps the next message on the same day from adding a second
                // date header.
                if (firstUnreadMessage?.pk == message.pk) {
                    val headerDate = outputDateTimeFormat.format(date)

                    messagesWithDividers!!.add(Pair.create(VIEW_TYPE_HEADER_UNREAD, headerDate))
                    messagesWithDividers!!.add(Pair.create(VIEW_TYPE_HEADER, headerDate))

                    lastDay = messageDay
                } else if (lastDay == null || messageDay != lastDay) {
                    val dateHeader = outputDateTimeFormat.format(date)

                    messagesWithDividers!!.add(Pair.create(VIEW_TYPE_HEADER, dateHeader))

                    lastDay = messageDay
                }

                messagesWithDividers!!.add(Pair.create(VIEW_TYPE_ITEM, message))

                // Scanning in order leaves the last own read message in lastSeenMessage.
                if (message.isRead == true && message.isMine) {
                    lastSeenMessage = message
                }
            }
        }
    }

    /**
     * Replaces every entry with a matching pk in messagesList, then patches its row and notifies
     * it. A message with no row is changed only in the data.
     */
    fun updateMessage(messages: List<MessageDetail>) {
        messages.forEach { messageUpdated ->
            messagesList.forEachIndexed { index, messageDetail ->
                if (messageDetail.pk == messageUpdated.pk) {
                    messagesList[index] = messageUpdated
                }
            }
            updateViewForMessage(messageUpdated)
        }
    }

    /**
     * Swaps the row in place without a rebuild, so headers are not recomputed. It adds 1 to the
     * row index when the load-more row is shown.
     */
    private fun updateViewForMessage(message: MessageDetail) {
        val indexInDataList = getIndexInDataList(message.pk)

        if (indexInDataList >= 0) {
            messagesWithDividers!![indexInDataList] = Pair.create(VIEW_TYPE_ITEM, message)
            notifyItemChanged(if (hasMore) indexInDataList + 1 else indexInDataList)
        }
    }

    /**
     * Returns the row index, not the adapter position, of the message with this pk, or -1 if there
     * is none. The return inside forEachIndexed leaves the whole function because the lambda is
     * inline.
     */
    fun getIndexInDataList(pk: Int): Int {
        messagesWithDividers?.let { list ->
            list.forEachIndexed { index, pair ->
                if (pair.first == VIEW_TYPE_ITEM && (pair.second as MessageDetail).pk == pk) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Sets the flag on the stored MessageDetail, which the row holds as the same object after a
     * build, so a notify is enough. The row index is used without a -1 check, so the message must
     * already have a row.
     */
    fun updateMessageBookmark(messagePk: Int?, bookmark: Boolean) {
        messagesList.forEachIndexed { index, messageDetail ->
            if (messagePk != null && messageDetail.pk == messagePk) {
                messagesList[index].bookmark = bookmark
                val indexInDataList = getIndexInDataList(messageDetail.pk)
                notifyItemChanged(if (hasMore) indexInDataList + 1 else indexInDataList)
                return
            }
        }
    }

    /**
     * Flips the interest flag of the first message whose post pk, as a string, equals postId, and
     * returns the value before the flip. Returns false when nothing matches. No view is notified.
     */
    fun toggleEventInterest(postId: String): Boolean {
        messagesList.forEach { messageDetail ->
            if (messageDetail.post != null && messageDetail.post!!.pk.toString() == postId) {
                val currentValue = messageDetail.post!!.interest.isMyInterest
                messageDetail.post!!.interest.isMyInterest =
                    !messageDetail.post!!.interest.isMyInterest
                return currentValue
            }
        }
        return false
    }

    /**
     * Empties only messagesList; the row list and item count stay as they are until the next
     * rebuild.
     */
    fun clear() {
        messagesList.clear()
    }

    /**
     * Replaces the poll on the stored message and refreshes its row. As with bookmarks, the
     * message must already have a row.
     */
    fun updatePoll(messagePk: Int?, poll: Poll) {
        messagesList.forEachIndexed { index, messageDetail ->
            if (messagePk != null && messageDetail.pk == messagePk) {
                messagesList[index].poll = poll
                val indexInDataList = getIndexInDataList(messageDetail.pk)
                notifyItemChanged(if (hasMore) indexInDataList + 1 else indexInDataList)
                return
            }
        }
    }

    /**
     * Takes effect when that message is next bound; see animateHighlight.
     */
    fun setHighlightPk(messagePk: Int) {
        highlightPk = messagePk
    }

    /**
     * Replaces the entry whose pk equals localId with the given message in both lists. Only the
     * first match is handled.
     */
    fun updateLocalMessage(localId: Int, message: MessageDetail) {
        messagesList.forEachIndexed { index, messageDetail ->
            if (messageDetail.pk == localId) {
                messagesList[index] = message
                // The lookup uses the old pk, which the row still holds, so it must run before the
                // row is replaced.
                val indexInDataList = getIndexInDataList(messageDetail.pk)
                if (indexInDataList >= 0) {
                    messagesWithDividers!![indexInDataList] = Pair.create(VIEW_TYPE_ITEM, message)
                    notifyItemChanged(if (hasMore) indexInDataList + 1 else indexInDataList)
                }
                return
            }
        }
    }

    /**
     * Takes an adapter position and returns null for header, unread-header and load-more rows.
     */
    fun getMessageAtIndex(position: Int): MessageDetail? {
        if (getItemViewType(position) == VIEW_TYPE_HEADER ||
            getItemViewType(position) == LOAD_MORE ||
            getItemViewType(position) == VIEW_TYPE_HEADER_UNREAD
        )
            return null

        return messagesWithDividers!![if (hasMore) position - 1 else position].second as MessageDetail
    }

    /**
     * Only stores the marker; it appears after the next rebuild of the rows.
     */
    fun setNewMessage(message: MessageDetail?) {
        firstUnreadMessage = message
    }

    /**
     * Updates the reaction data on the stored message object and refreshes its row; only the first
     * match is changed.
     */
    fun updateReactionsForMessage(pk: Int, reactions: MutableList<Reaction>, reactionsGroupCount: Int, hasDefaultReaction: Boolean) {
        messagesList.forEach { messageDetail ->
            if (messageDetail.pk == pk) {
                messageDetail.reactions = reactions
                messageDetail.reactionsGroupCount = reactionsGroupCount
                messageDetail.hasDefaultReaction = hasDefaultReaction
                updateViewForMessage(messageDetail)
                return
            }
        }
    }
}
