/*
 * Holds the five views of a member row, looked up once at creation and exposed as plain Java
 * fields.
 */
package com.dorralia.raftr.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R

/** A raft or channel member row (channel_member_item): picture, online dot, name, rank, options. */
class ChannelMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * These fields are non-null, so a layout missing any of these ids fails when the holder is
     * built.
     */
    @JvmField val profileImage: ImageView = itemView.findViewById(R.id.profile_image)
    @JvmField val presence: View = itemView.findViewById(R.id.presence)
    @JvmField val name: TextView = itemView.findViewById(R.id.name)
    @JvmField val status: TextView = itemView.findViewById(R.id.status)
    @JvmField val options: View = itemView.findViewById(R.id.options)
}
