package com.dorralia.raftr.home.ui

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.main.ui.MainRepository
import com.dorralia.raftr.repository.post.PostRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * The home tab: timely content, the home and discover tooltips, the notifications counter and
 * the chat filter, shared by the home fragments of the activity.
 */
class HomeViewModel(
    private val postRepository: PostRepository,
    private val mainRepository: MainRepository
) : BaseViewModel() {

    /** The discover tooltips, shown one after the other in this order. */
    enum class DiscoverTooltips(val id: Int) {
        DISCOVER_RAFTS(9),
        DISCOVER_CHANNELS(10),
        DISCOVER_EVENTS(11),
        DISCOVER_POLLS(12),
        DISCOVER_PEOPLE(13)
    }

    private val statesChannel = Channel<HomeState>(Channel.UNLIMITED)
    val statesAsFlow: Flow<HomeState> = statesChannel.receiveAsFlow()

    /** The chat filter chosen on the home tab; null until one is picked. */
    var filterBy: Int? = null
        private set

    private var unviewedTooltips: List<Int> = emptyList()

    fun setFilterBy(filter: Int) {
        filterBy = filter
    }

    fun onIdle() {
        statesChannel.trySend(HomeState.OnIdle)
    }

    fun fetchTimelyContent() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            try {
                postRepository.fetchTimelyContentWithCache().collect {
                    statesChannel.send(HomeState.OnTimelyContentReceived(it ?: emptyList()))
                }
            } catch (e: Exception) {
                handleError(RaftrResponse.Error("No Internet", 0))
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** The chat tooltip comes first; once it is viewed, the discover tooltips follow. */
    fun fetchTooltip(profile: Profile) {
        unviewedTooltips = profile.unviewedTooltips ?: emptyList()
        val discover = DiscoverTooltips.values().map { it.id }
        when {
            TooltipData.CHAT_NUDGE.pk in unviewedTooltips -> loadTooltip(TooltipData.CHAT_NUDGE.pk, false)
            else -> unviewedTooltips.firstOrNull { it in discover }?.let { loadTooltip(it, true) }
        }
    }

    /** Marks the shown discover tooltip viewed and shows the next one, or offers more rafts. */
    fun fetchNextTooltip(pk: Int) {
        unviewedTooltips = unviewedTooltips - pk
        viewModelScope.launch { raftrCall { mainRepository.userRepository.markTooltipViewed(pk) } }
        val next = DiscoverTooltips.values().map { it.id }.firstOrNull { it in unviewedTooltips }
        if (next != null) loadTooltip(next, true) else statesChannel.trySend(HomeState.OnJoinMoreRafts)
    }

    private fun loadTooltip(pk: Int, discover: Boolean) {
        viewModelScope.launch {
            (raftrCall { mainRepository.userRepository.fetchTooltip(pk) } as? RaftrResponse.Success)?.let {
                statesChannel.send(
                    if (discover) HomeState.OnDiscoverTooltipReceived(it.data) else HomeState.OnTooltipReceived(it.data)
                )
            }
        }
    }

    fun fetchPendingInvites() {
        viewModelScope.launch {
            (raftrCall { mainRepository.api.getPendingInvites(1) } as? RaftrResponse.Success)?.let {
                statesChannel.send(HomeState.PendingInvitesReceived(it.data.count > 0))
            }
        }
    }

    fun fetchNotificationsCount() {
        viewModelScope.launch {
            try {
                mainRepository.notificationsRepository.getNotificationsCountWithCache().collect {
                    statesChannel.send(HomeState.NotificationsCountReceived(it))
                }
            } catch (e: Exception) {
                // The counter keeps its last value.
            }
        }
    }

    fun sendUserEvent(event: String) {
        viewModelScope.launch {
            (raftrCall { mainRepository.userEventRepository.sendUserEvent(event, null, null) } as? RaftrResponse.Success)?.let {
                statesChannel.send(HomeState.OnUserEventReceived(it.data))
            }
        }
    }
}
