/*
 * Shows a list of rafts as compact rows or as larger explore cards, and drives each raft's join,
 * member, request and frozen button. onBindViewHolder takes each Raft and picks its image, member
 * count and button state from its membership type, following flag, rank and frozen flag. Button
 * clicks post events on the Otto bus. A leave click also registers the adapter on the bus and
 * stores the row in indexToUpdate until a confirm or cancel event arrives, and then it
 * unregisters. Callers change the list afterwards through addRafts, updateRaft, updateRaftJoined
 * and updateRequestRaft.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.events.CancelLeaveRaftEvent
import com.dorralia.raftr.events.ConfirmLeaveRaftEvent
import com.dorralia.raftr.events.ShowLeaveRaftConfirmationEvent
import com.dorralia.raftr.events.explore.JoinByRequestRaftEvent
import com.dorralia.raftr.events.explore.JoinRaftEvent
import com.dorralia.raftr.events.explore.OpenExploreRaftEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.ThemeUtils

class RaftsInSectionAdapter(var context: Context, var rafts: MutableList<Raft>) :
        RecyclerView.Adapter<RaftsInSectionAdapter.RaftsInSectionViewHolder>() {
    /**
     * Position of the raft whose leave confirmation is pending, or -1 for none. The joined-button
     * clicks write it and onConfirmLeavingRaft reads it.
     */
    private var indexToUpdate = -1

    /**
     * Starts as true, so only the three-argument constructor with isExploreView true switches the
     * whole list to explore cards.
     */
    private var isSimpleView = true

    constructor(context: Context, rafts: MutableList<Raft>, isExploreView: Boolean) : this(context, rafts) {
        this.isSimpleView = if (isExploreView) false else true
    }

    /**
     * Every position returns the same type, so all rows in one adapter share a single layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isSimpleView) SIMPLE_VIEW else EXPLORE_VIEW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RaftsInSectionViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // The holder binds the same view ids whatever the type, so both layouts must supply name,
        // counter, image, description and join button views.
        val view: View = if (viewType == SIMPLE_VIEW) {
            inflater.inflate(R.layout.item_explore_all_rafts, parent, false)
        } else {
            inflater.inflate(R.layout.item_explore_rafts, parent, false)
        }

        return RaftsInSectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RaftsInSectionViewHolder, position: Int) {
        val raft = rafts[position]

        holder.name.text = raft.name
        // followersCount both picks the plural form and fills in the number, so 1 gives the
        // singular string and 3 the plural.
        holder.members.text = context.resources.getQuantityString(R.plurals.members_count, raft.followersCount, raft.followersCount)

        // Sources are tried in order: image, then the video cover thumbnail, then cover. A raft
        // with both a video cover and a cover therefore shows the video thumbnail.
        val imageUrl = when {
            raft.image != null -> raft.image?.url
            raft.videoCover != null -> raft.videoCover!!.thumbnail!!.url
            raft.cover != null -> raft.cover?.url
            else -> null
        }

        // A null or empty URL falls back to the default poster.
        if (!TextUtils.isEmpty(imageUrl)) {
            loadUsingSharp(imageUrl!!, holder.image, R.dimen.sharp_square_thumbnail_size, context)
        } else {
            holder.image.setImageResource(R.drawable.default_poster)
        }

        holder.itemView.setOnClickListener { BusProvider.getInstance().post(OpenExploreRaftEvent(raft)) }

        // Invite-only hides the button even when the user already follows the raft, because this
        // branch is checked before the following check.
        if (raft.membership == Raft.MembershipType.INVITE_ONLY) {
            holder.joinRaftButton?.visibility = View.GONE
        } else if ((raft.membership == Raft.MembershipType.OPEN) or raft.isFollowing) {
            holder.joinRaftButton.visibility = View.VISIBLE

            if (raft.isFollowing) {
                if (isSimpleView) {
                    // In the compact layout a leader's button is hidden, while the explore card
                    // still shows the member label.
                    holder.joinRaftButton.visibility = if (raft.myRank == Raft.UserRank.LEADER) View.GONE else View.VISIBLE
                    setJoinedIconButton(holder.joinRaftButton as ImageView, raft, position)
                } else {
                    setJoinedTextButton(holder.joinRaftButton as TextView, raft, position)
                }
            } else {
                if (isSimpleView) {
                    setJoinIconButton(holder.joinRaftButton as ImageView, raft, position)
                } else {
                    setJoinTextButton(holder.joinRaftButton as TextView, raft, position)
                }
            }
        } else {
            if (raft.membership == Raft.MembershipType.BY_REQUEST) {
                holder.joinRaftButton.visibility = View.VISIBLE

                if (!isSimpleView) {
                    // A non-empty requestId means a request is already pending. Either way, a
                    // click posts JoinByRequestRaftEvent with the position, so the handler can
                    // call updateRequestRaft for that row.
                    if (!TextUtils.isEmpty(raft.requestId)) {
                        //View request sent button
                        (holder.joinRaftButton as TextView).isAllCaps = false
                        (holder.joinRaftButton as TextView).setText(R.string.cancel_request)
                        ThemeUtils.setTextBackgroundColor(holder.joinRaftButton as TextView,
                                ContextCompat.getDrawable(context, R.drawable.rounded_turquoise_join_background),
                                "#1A" + ColorHelper.getPrimaryColor().split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1])
                        ThemeUtils.setTextColor(holder.joinRaftButton as TextView, ColorHelper.getPrimaryColor())
                    } else {
                        //View request button
                        setJoinTextButton(holder.joinRaftButton as TextView, raft, position)
                    }

                    holder.joinRaftButton.setOnClickListener { BusProvider.getInstance().post(JoinByRequestRaftEvent(raft, position)) }
                } else {
                    if (raft.isFollowing) {
                        setJoinedIconButton(holder.joinRaftButton as ImageView, raft, position)
                    } else {
                        holder.joinRaftButton?.visibility = View.GONE
                    }
                }
            }
        }

        // Runs after the membership branches, so it overrides their counter text and button look.
        // Empty click listeners stop any join or leave action while keeping the view clickable.
        if (raft.isFrozen) {
            holder.members.setText(R.string.frozen_by_the_admin)

            if (holder.joinRaftButton is ImageView) {
                (holder.joinRaftButton as ImageView).setBackgroundResource(R.drawable.circle_bg_solid)
                ThemeUtils.setBackgroundTintListColor(holder.joinRaftButton as ImageView, ColorHelper.getPrimaryColor())
                (holder.joinRaftButton as ImageView).setImageResource(R.drawable.ic_freeze_solid)
                (holder.joinRaftButton as ImageView).setColorFilter(ContextCompat.getColor((holder.joinRaftButton as ImageView).context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN)

                (holder.joinRaftButton as ImageView).setOnClickListener { }

            } else if (holder.joinRaftButton is TextView) {
                (holder.joinRaftButton as TextView).setOnClickListener { }
                (holder.joinRaftButton as TextView).text = context.getString(R.string.frozen_by_the_admin)
            }
        }

        // Only the explore card's description field is filled here.
        if (!isSimpleView) {
            holder.description.text = raft.description
        }
    }

    /**
     * Styles the button as a primary-coloured join button.
     */
    private fun setJoinTextButton(button: TextView, raft: Raft, position: Int) {
        button.setText(R.string.join)

        ThemeUtils.setTextBackgroundColor(button, ContextCompat.getDrawable(context, R.drawable.rounded_turquoise_join_background), ColorHelper.getPrimaryColor())

        button.setTextColor(ContextCompat.getColor(context, R.color.white))


        // The click switches the button to the member look before the join event is handled, so
        // the row changes at once.
        button.setOnClickListener {
            setJoinedTextButton(button, raft, position)
            BusProvider.getInstance().post(JoinRaftEvent(raft))
        }
    }

    /**
     * Gives the compact layout a grey plus icon. The click posts JoinRaftEvent and then swaps
     * straight to the joined check icon.
     */
    private fun setJoinIconButton(joinRaftButton: ImageView?, raft: Raft, position: Int) {
        if (joinRaftButton != null) {
            joinRaftButton.setBackgroundResource(R.drawable.circle_bg_solid)

            joinRaftButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(joinRaftButton.context, R.color.background_grey))
            joinRaftButton.setImageResource(R.drawable.ic_add_solid)
            joinRaftButton.clearColorFilter()
        }

        joinRaftButton?.setOnClickListener({
            BusProvider.getInstance().post(JoinRaftEvent(raft))
            setJoinedIconButton(joinRaftButton, raft, position)
        })
    }


    /**
     * Gives the compact layout a primary-coloured check icon. Leaders get no click listener, so
     * they cannot leave from here.
     */
    private fun setJoinedIconButton(joinRaftButton: ImageView?, raft: Raft, position: Int) {
        if (joinRaftButton != null) {
            joinRaftButton.setBackgroundResource(R.drawable.circle_bg_solid)

            ThemeUtils.setBackgroundTintListColor(joinRaftButton, ColorHelper.getPrimaryColor())
            joinRaftButton.setImageResource(R.drawable.ic_check)
            joinRaftButton.setColorFilter(ContextCompat.getColor(joinRaftButton.context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        if (raft.myRank == Raft.UserRank.LEADER) {
            joinRaftButton?.setOnClickListener(null)
        } else {
            // The click asks for confirmation and registers the adapter so its @Subscribe methods
            // receive the answer. It also records which row to update.
            joinRaftButton?.setOnClickListener({
                BusProvider.getInstance().post(ShowLeaveRaftConfirmationEvent(raft))
                BusProvider.getInstance().register(this)
                indexToUpdate = position
            })
        }
    }

    /**
     * Shows the explore card's grey member button. Its click starts the same leave-confirmation
     * flow as the icon version.
     */
    private fun setJoinedTextButton(button: TextView, raft: Raft, position: Int) {
        button.setText(R.string.member)

        button.setBackgroundResource(R.drawable.rounded_light_grey_border_background)
        button.setTextColor(ContextCompat.getColor(context, R.color.dark_grey))


        button.setOnClickListener({
            BusProvider.getInstance().post(ShowLeaveRaftConfirmationEvent(raft))
            BusProvider.getInstance().register(this)
            indexToUpdate = position
        })
    }

    /**
     * Marks the pending raft as not followed and rebinds that row so it shows join again. It then
     * unregisters, so later confirmations meant for other screens are not handled here.
     */
    @Subscribe
    fun onConfirmLeavingRaft(event: ConfirmLeaveRaftEvent) {
        if (indexToUpdate >= 0) {
            rafts[indexToUpdate].isFollowing = false
            notifyItemChanged(indexToUpdate)
        }

        BusProvider.getInstance().unregister(this)
    }

    /**
     * On cancel, the row stays unchanged and the adapter only stops listening.
     */
    @Subscribe
    fun onCancelLeavingRaft(event: CancelLeaveRaftEvent) {
        BusProvider.getInstance().unregister(this)
    }

    override fun getItemCount(): Int {
        return rafts.size
    }

    /**
     * The old size is read before appending, so the range starts at the old end. For example, 10
     * rows plus 5 new ones notifies positions 10 to 14. A null list throws at the !! check.
     */
    fun addRafts(rafts: List<Raft>?) {
        val initialIndex = this.rafts.size
        this.rafts.addAll(rafts!!)
        notifyItemRangeInserted(initialIndex, rafts.size)
    }

    /**
     * Replaces only the first raft with a matching pk and issues no notify, so a visible row keeps
     * its old content until it is bound again. If nothing matches, nothing happens.
     */
    fun updateRaft(raft: Raft) {
        val size = rafts.size
        for (i in 0 until size) {
            if (rafts[i].pk == raft.pk) {
                rafts[i] = raft
                return
            }
        }
    }

    /**
     * position must be a current index, otherwise the list access throws.
     */
    fun updateRaftJoined(position: Int) {
        rafts[position].isFollowing = true
        notifyItemChanged(position)
    }

    /**
     * Replaces the raft at position, for example one whose requestId changed, and rebinds that
     * row.
     */
    fun updateRequestRaft(raft: Raft, position: Int) {
        rafts[position] = raft
        notifyItemChanged(position)
    }

    /**
     * ButterKnife fills the fields when the holder is created. joinRaftButton is typed as View
     * because it is an ImageView in the compact layout and a TextView in the explore layout, and
     * the bind code casts it to match.
     */
    inner class RaftsInSectionViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        @BindView(R.id.raft_name)
        lateinit var name: TextView
        @BindView(R.id.raft_member_counter)
        lateinit var members: TextView
        @BindView(R.id.raft_image)
        lateinit var image: PorterShapeImageView
        @BindView(R.id.raft_description)
        lateinit var description: TextView
        @BindView(R.id.join_raft_button)
        lateinit var joinRaftButton: View

        init {
            ButterKnife.bind(this, this.itemView)
        }
    }

    /**
     * View-type values returned by getItemViewType and compared in onCreateViewHolder.
     */
    companion object {

        private val SIMPLE_VIEW = 0
        private val EXPLORE_VIEW = 1
    }
}
