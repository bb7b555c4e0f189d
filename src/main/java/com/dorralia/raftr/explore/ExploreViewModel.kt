/*
 * Holds the explore screen's subpage id and title, each read once from the repository at
 * construction, and exposes a channel of explore states as a flow for collectors.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.repository.explore.ExploreRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

class ExploreViewModel(repository: ExploreRepository) : BaseViewModel() {

    private val statesChannel = Channel<ExploreState>()
    val statesAsFlow = statesChannel.receiveAsFlow()

    var subpageId: Int = repository.getSubpageId()
    var subpageTitle: String = repository.getSubpageTitle()
}
