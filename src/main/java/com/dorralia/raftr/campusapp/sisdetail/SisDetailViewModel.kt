/*
 * Fetches the student-information widget for an app id through the repository and turns each
 * emitted value into a one-off state for the screen. The shared loading indicator is switched on
 * for the whole fetch.
 */
package com.dorralia.raftr.campusapp.sisdetail

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.CampusAppRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class SisDetailViewModel(private val repository: CampusAppRepository) : BaseViewModel() {

    /**
     * Rendezvous channel, so send suspends until a collector receives. receiveAsFlow hands each
     * state to only one collector.
     */
    private val stateChannel = Channel<SisDetailState>()
    val sisDetailState: Flow<SisDetailState> = stateChannel.receiveAsFlow()

    fun getSisWidget(appId: String, forceRefresh: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            repository.fetchSisWidgetWithCache(forceRefresh, appId).catch { Timber.e(it) }
                .collect { stateChannel.send(SisDetailState.SisDetailWidgetLoaded(it)) }
            // Runs after normal completion or after catch has logged an error, so the indicator is
            // cleared on failure too.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
