/*
 * Shows a poll's options in a RecyclerView list, optionally followed by an 'Other' row for
 * suggesting a custom answer and a row counting pending responses. Each row's kind follows from
 * its position: option rows come first, then 'Other', then the pending count. getItemViewType and
 * getItemCount must agree on that layout. Taps are reported in three ways: bus events, the
 * PollVoteListener, and the Int callbacks, which receive the option's pk. One constructor builds a
 * voting list and the other a pending-review list in edit mode; setOptions and
 * setPendingAddEnabled redraw every row.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemPostPollOptionBinding
import com.dorralia.raftr.databinding.ItemPostPollOtherOptionBinding
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.posts.PollOptionClickedEvent
import com.dorralia.raftr.events.posts.SetPollEditModeEvent
import com.dorralia.raftr.events.posts.VoteOtherOptionEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

class PostPollOptionAdapter : PollCustomResponseAdapter<RecyclerView.ViewHolder> {
    private lateinit var poll: Poll
    /**
     * Optional receiver told which row was voted, with the poll pk and option pk.
     */
    private var voteListener: PollVoteListener? = null
    /**
     * Passed along in vote and click events; it may stay null if setRaft is never called.
     */
    private var raft: Raft? = null
    var post: Post? = null

    /**
     * Decides whether the 'Other' row exists; it is fixed in the constructor.
     */
    private var showOtherOption = false
    /**
     * True only for the pending-review constructor. While it is true, taps on option rows and on
     * the 'Other' row send no votes.
     */
    private var pendingAdapter = false
    private var pendingAddEnabled = false
    private lateinit var author: Profile

    var callbackDeletePollOption: ((Int) -> Unit)? = null
    var callbackApprovePollOption: ((Int) -> Unit)? = null
    var voteOptionCallback: ((Int) -> Unit)? = null

    /**
     * Shows the poll's options for voting, with an 'Other' entry when custom options are allowed
     */
    constructor(
        author: Profile,
        isAuthorOrAlias: Boolean,
        poll: Poll,
    ) {
        this.poll = poll
        this.author = author
        options = poll.options
        // The 'Other' row needs three things: custom options allowed, a viewer who is not the
        // author or an alias, and fewer than 10 options. With 9 options it shows; with 10 it does
        // not.
        showOtherOption = poll.isAllowCustomOptions && !isAuthorOrAlias && poll.options.size < 10
    }

    /**
     * Shows the given pending options in edit mode, with approving enabled
     */
    constructor(
        author: Profile,
        poll: Poll,
        options: List<PollOptionRest>?,
    ) {
        this.poll = poll
        this.author = author
        this.options = options
        // editMode drops the pending-count row from getItemCount and shows delete buttons.
        // pendingAddEnabled starts out showing approve buttons.
        showOtherOption = false
        editMode = true
        pendingAdapter = true
        pendingAddEnabled = true
    }

    override fun getItemViewType(position: Int): Int {
        // The row right after the last option is the 'Other' row when shown. The pending-count row
        // follows it, or the last option, when pending responses exist. Both checks need options to be non-null.
        if (showOtherOption && position == options!!.size) {
            return TYPE_ADD_CUSTOM
        }
        // Example: 3 options, 'Other' shown and 2 pending responses. Positions 0 to 2 are options,
        // 3 is 'Other' and 4 is the pending count.
        return if (pendingResponses != null && !pendingResponses!!.isEmpty() &&
            position == options!!.size + (if (showOtherOption) 1 else 0)
        ) {
            TYPE_PENDING_OPTIONS
        } else TYPE_OPTION
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            TYPE_PENDING_OPTIONS -> {
                val pendingBinding =
                    ItemPostPollOtherOptionBinding.inflate(inflater, parent, false)
                return PostPollPendingOptionsViewHolder(pendingBinding)
            }
            TYPE_ADD_CUSTOM -> {
                val addCustomBinding =
                    ItemPostPollOtherOptionBinding.inflate(inflater, parent, false)
                return PostPollCustomOptionViewHolder(addCustomBinding)
            }
            else -> {
                val binding = ItemPostPollOptionBinding.inflate(inflater, parent, false)
                return PostPollOptionViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        if (holder is PostPollCustomOptionViewHolder) {
            bindCustomOption(holder)
        } else if (holder is PostPollPendingOptionsViewHolder) {
            bindPendingOptions(holder)
        } else if (holder is PostPollOptionViewHolder) {
            // Option rows sit at positions 0 to size-1, so the adapter position indexes options
            // directly. A null entry throws here.
            val pollOption = options!![position]!!
            bindPollOption(holder, pollOption)
        }
    }

    private fun bindPollOption(
        holder: PostPollOptionViewHolder,
        pollOption: PollOptionRest,
    ) {
        val binding: ItemPostPollOptionBinding = holder.binding
        val context = binding.root.context
        if (pollOption.image != null) {
            val image: ImageResponse = pollOption.image!!
            val optionImageUrl = image.url
            binding.optionImage.visibility = View.VISIBLE
            loadUsingSharp(
                optionImageUrl,
                binding.optionImage,
                R.dimen.sharp_square_thumbnail_size,
                context,
            )
            UIBuilder.setSaveImageListener(context, binding.optionImage, image.url)
            // The image click always reports the MIME type "image/png", whatever the URL points
            // to.
            binding.optionImage.setOnClickListener { BusProvider.getInstance().post(OnImageClicked(image.url, "image/png")) }
        } else {
            binding.optionImage.visibility = View.GONE
        }
        binding.optionText.text = pollOption.text
        binding.deleteOptionButton.visibility =
            if (editMode) View.VISIBLE else View.GONE
        // Approve buttons appear only in the pending-review list, and only while
        // setPendingAddEnabled has left approving on.
        binding.approveOptionButton.visibility =
            if (pendingAdapter && pendingAddEnabled) View.VISIBLE else View.GONE

        // Holders are recycled and a vote disables them, so each rebind turns voting back on.
        holder.voteEnabled = true
    }

    private fun bindPendingOptions(holder: PostPollPendingOptionsViewHolder?) {
        val binding: ItemPostPollOtherOptionBinding = holder!!.binding
        val context = binding.root.context
        binding.optionText.text =
            context.getString(R.string.pending_count, pendingResponses!!.size)
        // Outside the pending-review list, tapping the count posts an event that asks for edit
        // mode with the current message.
        binding.root.setOnClickListener {
            if (!pendingAdapter) {
                BusProvider.getInstance().post(SetPollEditModeEvent(true, message))
            }
        }
    }

    private fun bindCustomOption(holder: PostPollCustomOptionViewHolder?) {
        val binding: ItemPostPollOtherOptionBinding = holder!!.binding
        val context = binding.root.context
        binding.root.setOnClickListener {
            binding.optionText.text = context.getString(R.string.add_custom_option)

            if (!pendingAdapter) {
                // An 'Other' vote reaches the listener with option pk 0L. The event then carries
                // the message's pending responses when a message exists, and the adapter's own
                // pending responses otherwise.
                voteListener?.onPollOptionVoted(holder.bindingAdapterPosition, poll.pk, 0L)
                BusProvider.getInstance().post(
                    VoteOtherOptionEvent(
                        author,
                        poll,
                        if (message != null) message!!.pendingResponses else pendingResponses,
                        raft,
                    ),
                )
            }
        }
    }

    override fun getItemCount(): Int {
        var itemCount = if (options != null) options!!.size else 0

        // Add one for the 'Other' option if necessary
        if (showOtherOption) {
            itemCount++
        }
        // Example: 4 options, 'Other' shown and 2 pending outside edit mode gives 4 + 1 + 1 = 6
        // rows. In edit mode it gives 5.
        if (!editMode) {
            // Count the pending option if pending count > 0
            if (pendingResponses != null && !pendingResponses!!.isEmpty()) {
                itemCount++
            }
        }
        return itemCount
    }

    fun setPendingAddEnabled(enabled: Boolean) {
        pendingAddEnabled = enabled
        // A full refresh is needed because approve-button visibility is applied only during
        // binding.
        notifyDataSetChanged()
    }

    fun getOptions(): List<PollOptionRest>? {
        return options
    }

    fun setOptions(responses: List<PollOptionRest>?) {
        options = responses
        // The given list is stored as is and every row is rebound.
        notifyDataSetChanged()
    }

    fun setRaft(raft: Raft?) {
        this.raft = raft
    }

    fun setVoteListener(voteListener: PollVoteListener?) {
        this.voteListener = voteListener
    }

    inner class PostPollOptionViewHolder(val binding: ItemPostPollOptionBinding) : RecyclerView.ViewHolder(
        binding.root,
    ) {
        /**
         * Per-holder guard so that one row can send only one vote until it is rebound.
         */
        var voteEnabled = true

        init {
            binding.root.setOnClickListener { onOptionClicked() }
            binding.approveOptionButton.setOnClickListener { onApproveClicked() }
            binding.deleteOptionButton.setOnClickListener { onRemoveClicked() }
        }

        private fun onOptionClicked() {
            val position = bindingAdapterPosition

            // Taps on option rows in the pending-review list do nothing; only the approve and
            // delete buttons act there.
            if (!pendingAdapter && voteEnabled) {
                val pollOption = options!![position]

                voteListener?.onPollOptionVoted(position, poll.pk, pollOption!!.pk)
                val clickEvent = PollOptionClickedEvent(pollOption, raft, poll, message)
                clickEvent.setPost(post)
                BusProvider.getInstance().post(clickEvent)
                // The callback receives the option pk converted to Int, whereas the listener got
                // the full Long.
                voteOptionCallback?.invoke(pollOption!!.pk.toInt())
                // Stays false until onBindViewHolder sets it again.
                voteEnabled = false // Prevent clicking other options on this item
            }
        }

        private fun onApproveClicked() {
            val position = bindingAdapterPosition

            val pollOption = options!![position]
            // This handler does not check pendingAdapter. Only the button's visibility from
            // bindPollOption limits when it can fire.
            callbackApprovePollOption?.invoke(pollOption!!.pk.toInt())
        }

        private fun onRemoveClicked() {
            val position = bindingAdapterPosition

            val pollOption = options!![position]
            // Like approve, this relies on the delete button being visible only in edit mode.
            callbackDeletePollOption?.invoke(pollOption!!.pk.toInt())
        }
    }

    inner class PostPollPendingOptionsViewHolder(val binding: ItemPostPollOtherOptionBinding) : RecyclerView.ViewHolder(
        binding.root,
    )

    inner class PostPollCustomOptionViewHolder(val binding: ItemPostPollOtherOptionBinding) : RecyclerView.ViewHolder(
        binding.root,
    )

    companion object {
        /**
         * View type ids used by getItemViewType and onCreateViewHolder. Both pending and 'Other'
         * rows use the same layout, so only this id tells them apart.
         */
        private const val TYPE_OPTION = 0
        private const val TYPE_ADD_CUSTOM = 1
        private const val TYPE_PENDING_OPTIONS = 2
    }

    /**
     * Implemented by the host to learn of votes. For the 'Other' row, optionPk is 0.
     */
    interface PollVoteListener {
        fun onPollOptionVoted(
            position: Int,
            pollPk: Long,
            optionPk: Long,
        )
    }
}
