/*
 * Renders a poll's options as RecyclerView rows after the current user has voted. Each row shows
 * vote percentages, voter avatars, option images and the user's own choice highlighted. The row
 * list is the poll's options, then an extra row for the user's vote while that vote is unapproved,
 * then a pending-responses summary row when not in edit mode and pending responses exist.
 * getItemCount, getItemViewType and onBindViewHolder must agree on this layout. Taps post events
 * through BusProvider and then invoke the optional callbacks, in that order.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.databinding.ItemPostPollOtherOptionBinding
import com.dorralia.raftr.databinding.ItemPostVotedPollOptionBinding
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.post.ViewPollOptionVotesEvent
import com.dorralia.raftr.events.posts.PollOptionClickedEvent
import com.dorralia.raftr.events.posts.PollRemoveVoteClickedEvent
import com.dorralia.raftr.events.posts.SetPollEditModeEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Takes the poll and the current user's profile image url, which is shown as the avatar on the
 * user's own option when no voter preview is shown.
 */
class PostPollVotedOptionAdapter(
    private val poll: Poll,
    private val profileImage: String
): PollCustomResponseAdapter<RecyclerView.ViewHolder>() {

    /**
     * Both values are read once at construction, so row count and highlighting follow these
     * copies, while the remove-vote tap reads poll.myVote afresh.
     */
    private val showVoterNames: Boolean = poll.showVoterNames
    private val myVote: PollOptionRest? = poll.myVote

    /**
     * Optional hooks get the option pk converted to Int, or the option itself for
     * viewVotesCallback. The vote, remove-vote and view-votes hooks fire after their bus event.
     * deleteOptionCallback has no bus event. A null hook just skips the call.
     */
    var voteOptionCallback: ((Int) -> Unit)? = null
    var deleteOptionCallback: ((Int) -> Unit)? = null
    var removeVoteCallback: ((Int) -> Unit)? = null
    var viewVotesCallback: ((PollOptionRest) -> Unit)? = null

    init {
        // The inherited options list is seeded from the poll, and all index math below is relative
        // to its size.
        this.options = poll.options
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            DEFAULT_VIEW -> {
                val binding = ItemPostVotedPollOptionBinding.inflate(inflater, parent, false)
                PostPollOptionViewHolder(binding)
            }
            else -> {
                val binding = ItemPostPollOtherOptionBinding.inflate(inflater, parent, false)
                PendingPollOptionsViewHolder(binding)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The pending-summary row is the last row, shown only when not editing and responses are
        // pending, matching the extra count added in getItemCount.
        if (!editMode && !pendingResponses.isNullOrEmpty() && position == itemCount - 1) {
            return PENDING_VIEW
        }
        return DEFAULT_VIEW
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PostPollOptionViewHolder -> {
                // Position options.size exists only when the user's vote is unapproved (see
                // getItemCount), so that row binds myVote itself. For example, 3 options plus an
                // unapproved vote bind positions 0 to 2 from options and position 3 from myVote.
                val option = if (myVote != null && !myVote.isApproved && position == options.size) {
                    myVote
                } else {
                    options[position]
                }
                bindPollOptionItem(holder, option)
            }
            is PendingPollOptionsViewHolder -> {
                bindPendingPollOptionItem(holder)
            }
        }
    }

    // Render option row
    private fun bindPollOptionItem(
        holder: PostPollOptionViewHolder,
        option: PollOptionRest
    ) {
        // Use option data to update all components in the ui
        // Set color, and percentage

        holder.binding.apply {
            val ctx = root.context

            // Recycled rows keep the visibility from their last binding, so all three avatars are
            // hidden first and re-shown only as voters are found.
            votersAvatars.likeFirstProfilePic.visibility = View.GONE
            votersAvatars.likeSecondProfilePic.visibility = View.GONE
            votersAvatars.likeThirdProfilePic.visibility = View.GONE

            // At most the first three entries of votersPreview are shown, one per avatar slot,
            // however many votes the option has.
            if (showVoterNames && option.votes.count > 0) {
                if (option.votersPreview.isNotEmpty()) {
                    loadUsingSharp(option.votersPreview[0].profileImage.url, votersAvatars.likeFirstProfilePic,R.dimen.sharp_square_thumbnail_size, ctx)
                    votersAvatars.likeFirstProfilePic.visibility = View.VISIBLE
                }

                if (option.votersPreview.size > 1) {
                    loadUsingSharp(option.votersPreview[1].profileImage.url, votersAvatars.likeSecondProfilePic,R.dimen.sharp_square_thumbnail_size, ctx)
                    votersAvatars.likeSecondProfilePic.visibility = View.VISIBLE
                }

                if (option.votersPreview.size > 2) {
                    loadUsingSharp(option.votersPreview[2].profileImage.url, votersAvatars.likeThirdProfilePic,R.dimen.sharp_square_thumbnail_size, ctx)
                    votersAvatars.likeThirdProfilePic.visibility = View.VISIBLE
                }

                votersAvatars.root.visibility = View.VISIBLE
            } else if (myVote?.pk == option.pk) {
                loadUsingSharp(profileImage, votersAvatars.likeFirstProfilePic,R.dimen.sharp_square_thumbnail_size, ctx)
                votersAvatars.likeFirstProfilePic.visibility = View.VISIBLE
                votersAvatars.root.visibility = View.VISIBLE
            } else {
                votersAvatars.root.visibility = View.GONE
            }

            if (option.image != null) {
                loadUsingSharp(option.image!!.url, optionImage, R.dimen.sharp_square_thumbnail_size, ctx)

                // Posts the image url with the fixed type string image/png, whatever the image's
                // actual format.
                optionImage.setOnClickListener {
                    BusProvider.getInstance().post(
                        OnImageClicked(
                            option.image.url,
                            "image/png"
                        )
                    )
                }

                UIBuilder.setSaveImageListener(ctx, optionImage, option.image.url)

                optionImage.visibility = View.VISIBLE
            } else {
                optionImage.visibility = View.GONE
            }

            optionText.text = option.text
            val percentage: String = ctx.getString(
                R.string.percentage,
                option.votes.percentage
            )

            optionPercentage.text = percentage

            // Computed once per bind and captured by the selector listener, so a tap acts on the
            // state at bind time.
            val isMyChoice: Boolean = myVote != null && option.pk == myVote!!.pk

            if (isMyChoice) {
                selector.setImageResource(R.drawable.selected_poll_option_check)
                root.setBackgroundResource(R.drawable.poll_my_vote_option_background)
            } else {
                selector.setImageResource(R.drawable.poll_option_selector_circle)
                root.setBackgroundResource(R.drawable.poll_option_background)
            }

            progressbar.progress = option.votes.percentage
            // Unapproved options, including the extra row for the user's pending vote, show the
            // pending label.
            pendingLabel.visibility = if (!option.isApproved) View.VISIBLE else View.GONE

            deleteOptionButton.visibility = if (editMode) View.VISIBLE else View.GONE

            root.setOnClickListener {
                // The isApproved check also keeps the lookup in range. The extra row at
                // options.size holds the unapproved myVote, so it never reaches options. The
                // option is re-read by current adapter position, not taken from the bound value.
                if (showVoterNames && option.isApproved) {
                    val optionRest = options[holder.bindingAdapterPosition]
                    BusProvider.getInstance().post(ViewPollOptionVotesEvent(optionRest))
                    viewVotesCallback?.invoke(optionRest)
                }
            }

            selector.setOnClickListener {
                // Tapping the option already chosen removes the vote using poll.myVote. Tapping
                // any other option posts a vote for it along with the adapter's message.
                if (isMyChoice) {
                    BusProvider.getInstance().post(
                        PollRemoveVoteClickedEvent(
                            poll.pk,
                            poll.myVote
                        )
                    )
                    removeVoteCallback?.invoke(poll.myVote!!.pk.toInt())
                } else {
                    BusProvider.getInstance().post(
                        PollOptionClickedEvent(
                            option,
                            null,
                            poll,
                            message
                        )
                    )
                    voteOptionCallback?.invoke(option.pk.toInt())
                }
            }

            deleteOptionButton.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                // The extra myVote row sits past the end of options, so it falls back to the bound
                // option. With 3 options, position 3 deletes myVote.
                val target = if (pos < options.size) options[pos] else option
                deleteOptionCallback?.invoke(target.pk.toInt())
            }
        }
    }

    private fun bindPendingPollOptionItem(
        holder: PendingPollOptionsViewHolder
    ) {
        holder.binding.apply {
            val ctx = root.context
            // Shows how many pending responses exist. Tapping posts a request for edit mode, and
            // getItemCount drops this row whenever editMode is true.
            optionText.text = ctx.getString(R.string.pending_count, pendingResponses.size)
            root.setOnClickListener {
                BusProvider.getInstance().post(SetPollEditModeEvent(
                    true,
                    message
                ))
            }
        }
    }

    /**
     * Example: 3 options, an unapproved myVote, not editing and 2 pending responses give 5 rows,
     * with myVote at position 3 and the pending summary at position 4. An approved myVote adds no
     * row.
     */
    override fun getItemCount(): Int {
        var size: Int = options.size
        if (myVote != null && !myVote.isApproved) {
            size++
        }
        if (!editMode && !pendingResponses.isNullOrEmpty()) {
            size++
        }
        return size
    }

    // Poll Option View Holder
    inner class PostPollOptionViewHolder(val binding: ItemPostVotedPollOptionBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Holds the pending-responses summary row, created for any view type other than DEFAULT_VIEW.
     */
    inner class PendingPollOptionsViewHolder(val binding: ItemPostPollOtherOptionBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * View type ids returned by getItemViewType. onCreateViewHolder treats every value other than
     * DEFAULT_VIEW as the pending row.
     */
    companion object {
        private const val DEFAULT_VIEW = 0
        private const val PENDING_VIEW = 1
    }
}
