/*
 * Tracks checked topics as a set of pk strings, seeded from selected and kept apart from the topic
 * list, so checks survive scrolling and rebinding. Each check box writes into that set and then
 * reports whether any listed topic is checked. selectedIds and filterName are computed afresh from
 * the set each time they are read.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.databinding.ItemTextRowBinding

/**
 * Topics with a check box each. [onSelectionChanged] hears whether any topic is checked;
 * [selectedIds] and [filterName] (the one topic's name, or how many) describe the choice.
 */
class CheckableBigTopicAdapter(
    private val context: Context,
    topics: List<Topic>,
    private val onSelectionChanged: (Boolean) -> Unit,
    selected: List<String>? = null,
) : RecyclerView.Adapter<CheckableBigTopicAdapter.TopicViewHolder>() {
    private val topics = topics.toMutableList()
    private val checked = selected.orEmpty().toMutableSet()

    val selectedIds: List<String>
        get() = topics.map { it.pk.toString() }.filter { it in checked }

    val filterName: String
        get() {
            val chosen = topics.filter { it.pk.toString() in checked }
            // Exactly one chosen topic gives its name; zero or several give the count string, so
            // both 0 and 3 go through the format.
            return if (chosen.size == 1) chosen[0].name.orEmpty()
            else context.getString(R.string.topics_selected_count, chosen.size)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TopicViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val topic = topics[position]
        val id = topic.pk.toString()
        with(holder.binding) {
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            // Emoji and name are joined by a space; a missing one is left out.
            title.text = listOfNotNull(topic.iconEmoji, topic.name).joinToString(" ")
            // The old listener is removed first, so setting isChecked on a recycled row does not
            // fire it and change another topic's check.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = id in checked
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checked.add(id) else checked.remove(id)
                onSelectionChanged(selectedIds.isNotEmpty())
            }
            // Toggling the box fires its listener, so a tap on the row updates the set too.
            root.setOnClickListener { checkbox.toggle() }
        }
    }

    override fun getItemCount() = topics.size

    fun addTopics(more: List<Topic>) {
        val start = topics.size
        topics.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    class TopicViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
