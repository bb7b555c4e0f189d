package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.databinding.ItemTextRowBinding

/**
 * The topics a raft can be filed under; one is chosen at a time and handed to [onTopicSelected].
 * When [isOptional], tapping the chosen topic again leaves the raft without one (reported as the
 * same topic, for the screen to clear).
 */
class RaftTopicsAdapter(
    private val isOptional: Boolean,
    private val topics: MutableList<Topic>,
    private var selectedTopicId: Int,
    private val onTopicSelected: (Topic) -> Unit,
) : RecyclerView.Adapter<RaftTopicsAdapter.TopicViewHolder>() {

    fun addTopics(more: List<Topic>) {
        val start = topics.size
        topics.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TopicViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val topic = topics[position]
        with(holder.binding) {
            icon.visibility = View.GONE
            actionIcon.visibility = View.GONE
            title.text = listOfNotNull(topic.iconEmoji, topic.name).joinToString(" ")
            subtitle.visibility = if (topic.categories.isEmpty()) View.GONE else View.VISIBLE
            subtitle.text = topic.categories.mapNotNull { it.name }.joinToString(", ")
            checkbox.isClickable = false
            checkbox.isChecked = topic.pk == selectedTopicId
            root.setOnClickListener {
                selectedTopicId = if (isOptional && selectedTopicId == topic.pk) 0 else topic.pk
                notifyDataSetChanged()
                onTopicSelected(topic)
            }
        }
    }

    override fun getItemCount() = topics.size

    class TopicViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
