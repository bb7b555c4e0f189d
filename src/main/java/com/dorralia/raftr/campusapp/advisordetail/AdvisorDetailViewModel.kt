/*
 * Loads the advisor widget for an app through the repository and sends each result to the screen
 * as an AdvisorWidgetLoaded state, between loading and idle signals.
 */
package com.dorralia.raftr.campusapp.advisordetail

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.CampusAppRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class AdvisorDetailViewModel(private val campusAppRepository: CampusAppRepository) : BaseViewModel() {
    /**
     * A default Channel has no buffer, so each send waits until the collector of
     * advisorDetailState takes the value.
     */
    private val advisorDetailStatesChannel = Channel<AdvisorDetailState>()
    val advisorDetailState: Flow<AdvisorDetailState> = advisorDetailStatesChannel.receiveAsFlow()

    fun getAdvisorWidget(appId: String, force: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            campusAppRepository.fetchAdvisorWidgetWithCache(force, appId).collect { data ->
                advisorDetailStatesChannel.send(AdvisorDetailState.AdvisorWidgetLoaded(data))
            }
            // Reached only after the repository flow completes, so idle follows the last state
            // sent.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
