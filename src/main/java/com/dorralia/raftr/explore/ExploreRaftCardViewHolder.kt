package com.dorralia.raftr.explore

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.SharpUtils
import com.dorralia.raftr.utils.loadUsingSharp
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * Handles setting up a raft card on explore page
 *
 * @param raft that should be displayed on the card
 * @param holder that holds the card views
 */
fun setUpRaftCard(raft: Raft, holder: ExploreRaftCardViewHolder) {
    // The context comes from the card's own root view and is used for strings, dimensions and
    // image loads.
    val context = holder.binding.root.context
    with(holder.binding) {
        loadUsingSharp(EntityUtils.getRaftImageUrl(raft), image, R.dimen.sharp_square_thumbnail_size, context)

        // Without a cover, the cover slot still shows the raft image, resized to profile size and
        // blurred with radius 15.
        if (raft.cover != null) {
            loadUsingSharp(raft.cover.url, cover, R.dimen.sharp_square_profile_size, context)
        } else {
            // load blurred raft image if entity does not have cover
            Glide.with(context)
                .load(SharpUtils.getSharpBody(
                    EntityUtils.getRaftImageUrl(raft),
                    SharpEdits(SharpEditResize(context.resources.getDimension(R.dimen.sharp_square_profile_size).toInt()))
                ))
                .apply(RequestOptions.bitmapTransform(BlurTransformation(15)))
                .into(cover)
        }

        name.text = raft.name

        // A null or empty welcome message becomes empty text, so a reused card never keeps the
        // previous raft's message.
        message.text = if (raft.welcomeMessage.isNullOrEmpty()) {
            ""
        } else raft.welcomeMessage

        // The member count shows only when leaderPk is set. GONE also frees the count's space.
        if (raft.leaderPk != null) {
            membersCount.visibility = View.VISIBLE
            membersCount.text = raft.followersCount.toString()
        } else {
            membersCount.visibility = View.GONE
        }

        moreButton.setOnClickListener { holder.onRaftOptionsClicked() }


        when {
            // Branches are checked in order and the first match wins: a followed hidden raft is
            // secret, membership beats a pending request, which beats open or private. Each branch
            // also sets the icon, or clears it with zeros, so a reused view never keeps an old one.
            raft.isFollowing && !raft.isVisibleSearchAndExplore -> {
                status.text = context.getString(R.string.secret)
                status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_anon_solid_16dp, 0, 0, 0)
            }
            raft.isFollowing -> {
                status.text = context.getString(R.string.member)
                status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_check_solid_16dp, 0, 0, 0)
            }
            !raft.requestId.isNullOrEmpty() -> {
                status.text = context.getString(R.string.requested)
                status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            raft.membership == Raft.MembershipType.OPEN -> {
                status.text = context.getString(R.string.create_channel_public)
                status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_public_solid_16dp, 0, 0, 0)
            }
            else -> {
                status.text = context.getString(R.string.create_channel_private)
                status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_privacy_secret_solid_16dp, 0, 0, 0)
            }
        }
    }
}
