/*
 * Each loader launches a coroutine in viewModelScope that marks loading, collects one widget's
 * cached flow from the repository and sends each emitted value into a channel as a state. The
 * screen reads these states from academicProfileState. A flow error is logged and ends that flow
 * without posting an error state.
 */
package com.dorralia.raftr.campusapp.academicprofile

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

/** Loads the four academic widgets (courses, advising, student info, tuition) of the profile. */
class AcademicProfileViewModel(private val repository: CampusAppRepository) : BaseViewModel() {

    private val stateChannel = Channel<AcademicProfileState>()
    /**
     * receiveAsFlow hands each state to a single collector. Because the channel has no buffer,
     * send suspends until the state is received, so a loader waits while no screen is collecting.
     */
    val academicProfileState: Flow<AcademicProfileState> = stateChannel.receiveAsFlow()

    fun getCourses(appId: String) = load {
        repository.fetchCoursesWithCache(appId = appId).catch { Timber.e(it) }
            .collect { stateChannel.send(AcademicProfileState.CoursesLoaded(it)) }
    }

    fun getAdvisorWidget(appId: String, force: Boolean) = load {
        repository.fetchAdvisorWidgetWithCache(force, appId).catch { Timber.e(it) }
            .collect { stateChannel.send(AcademicProfileState.AdvisorWidgetLoaded(it)) }
    }

    fun getSisWidget(appId: String, force: Boolean) = load {
        repository.fetchSisWidgetWithCache(force, appId).catch { Timber.e(it) }
            .collect { stateChannel.send(AcademicProfileState.SisWidgetLoaded(it)) }
    }

    fun getFinWidget(appId: String, force: Boolean) = load {
        repository.fetchFinWidgetWithCache(force, appId).catch { Timber.e(it) }
            .collect { stateChannel.send(AcademicProfileState.FinWidgetLoaded(it)) }
    }

    private fun load(block: suspend () -> Unit) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Every loader posts to the same loading state, so when several run at once the state
            // turns OnIdle as soon as the first one finishes.
            block()
            handleLoading(LoadingState.OnIdle)
        }
    }
}
