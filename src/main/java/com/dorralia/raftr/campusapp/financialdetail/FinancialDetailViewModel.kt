/*
 * Fetches the financial widget for an app id through the repository and hands each emitted value
 * to the screen as a one-off state. The shared loading indicator is switched on for the whole
 * fetch.
 */
package com.dorralia.raftr.campusapp.financialdetail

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

class FinancialDetailViewModel(private val repository: CampusAppRepository) : BaseViewModel() {

    /**
     * A rendezvous channel. send waits until the screen's collector takes the state, and each
     * state reaches only one collector.
     */
    private val stateChannel = Channel<FinancialDetailState>()
    val financialDetailState: Flow<FinancialDetailState> = stateChannel.receiveAsFlow()

    fun getFinWidget(appId: String, force: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            repository.fetchFinWidgetWithCache(force, appId).catch { Timber.e(it) }
                .collect { stateChannel.send(FinancialDetailState.FinancialDetailWidgetLoaded(it)) }
            // Reached after the flow completes, or after catch has logged and swallowed an error.
            // Cancelling the scope skips it.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
