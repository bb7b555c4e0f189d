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
    private val advisorDetailStatesChannel = Channel<AdvisorDetailState>()
    val advisorDetailStatesAsFlow: Flow<AdvisorDetailState> = advisorDetailStatesChannel.receiveAsFlow()

    fun getAdvisorWidget(appId: String, force: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            campusAppRepository.fetchAdvisorWidgetWithCache(force, appId).collect { data ->
                when(data.status) {
                    Status.SUCCESS -> {
                        if (data.data != null) {
                            advisorDetailStatesChannel.send(AdvisorDetailState.Success(Event(data.data!!)))
                        } else {
                            advisorDetailStatesChannel.send(AdvisorDetailState.Failure(Event(null)))
                        }
                    }
                    else -> {
                        advisorDetailStatesChannel.send(AdvisorDetailState.Failure(Event(null)))
                    }
                }
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
