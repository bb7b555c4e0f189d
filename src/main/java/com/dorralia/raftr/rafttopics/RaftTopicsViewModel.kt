/*
 * Loads the raft topics through the repository and publishes each page as a RaftTopicsState. This
 * ViewModel sets the repository's hasMore flag from each response's next link. The chosen topic is
 * kept twice: as an id, which can be set before any topics load, and as the Topic object.
 * fetchRaftTopics fills in that object from the first page when the id appears there.
 */
package com.dorralia.raftr.rafttopics

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.launch

/** The topic picker: the topics, a page at a time, and the one chosen. */
class RaftTopicsViewModel(private val repository: RaftTopicsRepository) : BaseViewModel() {

    private val _raftTopicsState = MutableLiveData<RaftTopicsState>(RaftTopicsState.OnIdle)
    val raftTopicsState: LiveData<RaftTopicsState> = _raftTopicsState

    /**
     * Renames the generated setter so it does not clash on the JVM with the setNewSelectedTopic
     * method below.
     */
    @set:JvmName("assignNewSelectedTopic")
    lateinit var newSelectedTopic: Topic

    /**
     * Zero until a topic is chosen or an id is set.
     */
    private var selectedTopicId = 0

    fun setNewSelectedTopic(topic: Topic) {
        newSelectedTopic = topic
        selectedTopicId = topic.pk
    }

    fun getSelectedTopicId() = selectedTopicId

    fun setSelectedTopicId(topicId: Int) {
        selectedTopicId = topicId
    }

    fun setIdle() {
        _raftTopicsState.value = RaftTopicsState.OnIdle
    }

    fun fetchRaftTopics() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getRaftTopics() }) {
                is RaftrResponse.Success -> {
                    repository.hasMore = response.data.links.next != null
                    // Only the first page is searched. A selected id that sits on a later page
                    // leaves newSelectedTopic unchanged.
                    response.data.result.firstOrNull { it.pk == selectedTopicId }?.let { newSelectedTopic = it }
                    _raftTopicsState.value = RaftTopicsState.OnTopicsReceived(response.data.result.toMutableList())
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun fetchRaftTopicsNextPage() {
        // Stops once a page had no next link. Unlike the first page, no loading state is shown and
        // errors go straight to handleError.
        if (!repository.hasMore) return
        viewModelScope.launch {
            when (val response = raftrCall { repository.getRaftTopicsNextPage() }) {
                is RaftrResponse.Success -> {
                    repository.hasMore = response.data.links.next != null
                    _raftTopicsState.value = RaftTopicsState.OnTopicsNextPageReceived(response.data.result)
                }
                else -> handleError(response)
            }
        }
    }
}
