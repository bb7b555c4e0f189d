/*
 * Fills each emitted Profile's myRafts from the repository, then sends OnUpdatedProfile and
 * OnChangeActiveCommunity on model.statesChannel, in that order.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.api.entities.Profile
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileCollector(
    private val model: MainViewModel,
) : FlowCollector<Profile> {
    override suspend fun emit(value: Profile) {
        value.myRafts = model.repository.getMyRaftsResponse()
            with(model.statesChannel) {
                send(MainState.OnUpdatedProfile(value))
                send(MainState.OnChangeActiveCommunity)
            }
    }
}
