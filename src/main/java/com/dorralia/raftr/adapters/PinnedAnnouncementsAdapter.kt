/*
 * Lists pinned announcements by their text and handles a tap in two steps. First the constructor
 * callback receives the announcement, then an OpenPostDetailEvent carrying the announcement's post
 * pk is posted on the shared bus. The adapter grows its backing list only through
 * addAnnouncements.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.databinding.ItemExploreAnnouncementBinding
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.utils.BusProvider

class PinnedAnnouncementsAdapter(
    private val announcements: MutableList<Announcement>,
    val callbackPinnedAnnouncementsClicked: (announcement: Announcement) -> Unit
) : RecyclerView.Adapter<PinnedAnnouncementsAdapter.PinnedAnnouncementViewHolder>() {

    class PinnedAnnouncementViewHolder(val binding: ItemExploreAnnouncementBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinnedAnnouncementViewHolder {
        val binding = ItemExploreAnnouncementBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return PinnedAnnouncementViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PinnedAnnouncementViewHolder, position: Int) {

        val announcement = announcements[position]

        holder.binding.text.text = announcement.text

        holder.binding.root.setOnClickListener {
            callbackPinnedAnnouncementsClicked.invoke(announcement)
            BusProvider.getInstance().post(OpenPostDetailEvent(announcement.post.pk.toString()))
        }

    }

    override fun getItemCount(): Int {
        return announcements.size
    }

    /**
     * Appends the new items to the end and notifies only the inserted range. The parameter shadows
     * the field, so on the last line announcements.size is the count of new items. For example,
     * with 3 rows shown and 2 added, rows 3 and 4 are inserted.
     */
    fun addAnnouncements(announcements: List<Announcement>) {
        val prevSize = this.announcements.size
        this.announcements.addAll(announcements)
        notifyItemRangeInserted(prevSize, announcements.size)
    }

}
