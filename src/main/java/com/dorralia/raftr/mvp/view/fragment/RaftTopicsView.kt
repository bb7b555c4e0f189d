/*
 * Appends one tappable text row per topic to the topics container. Each row's listener captures
 * its own topic and posts it on the bus. onScrollHintEvent only shows a short toast.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.events.topics.SelectedTopicEvent

/** The raft topics to choose from; the preselected one is shown in bold. A tap posts the topic. */
class RaftTopicsView(fragment: BaseFragment, rootView: View) : BaseFragmentView(fragment, rootView) {

    private val topicsList: LinearLayout = rootView.findViewById(R.id.topics_list)

    /**
     * Rows are appended, not replaced, so a second call adds a second set below the first. With
     * selectedTopicPk null, no row is bold.
     */
    fun addTopics(topics: List<Topic>, selectedTopicPk: Int?) {
        topics.forEach { topic ->
            val row = TextView(activity)
            row.text = topic.name
            // The padding values are raw pixels, not density-scaled units.
            row.setPadding(32, 24, 32, 24)
            if (topic.pk == selectedTopicPk) row.setTypeface(row.typeface, Typeface.BOLD)
            row.setOnClickListener { bus.post(SelectedTopicEvent(topic)) }
            topicsList.addView(row)
        }
    }

    fun onScrollHintEvent() {
        Toast.makeText(activity, R.string.scroll_for_more_topics, Toast.LENGTH_SHORT).show()
    }
}
