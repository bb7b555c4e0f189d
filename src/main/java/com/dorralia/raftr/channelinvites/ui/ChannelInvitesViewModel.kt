package com.dorralia.raftr.channelinvites.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channelinvites.model.ChannelInvitesRepository
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

/** The user's pending channel invites; an answered invite leaves the list. */
class ChannelInvitesViewModel(private val channelInvitesRepository: ChannelInvitesRepository) : BaseViewModel() {

    private val _invites = MutableLiveData<List<Room>>(emptyList())
    val invites: LiveData<List<Room>> = _invites

    private var page = 1
    private var hasMore = true

    fun fetchInvites(reset: Boolean = false) {
        if (reset) {
            page = 1
            hasMore = true
        }
        if (!hasMore) return
        val requested = page
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { channelInvitesRepository.getPendingInvites(requested, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    hasMore = response.data.links.next != null
                    page = requested + 1
                    val current = if (requested == 1) emptyList() else _invites.value.orEmpty()
                    _invites.value = current + response.data.result
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun acceptInvite(room: Room) = answer(room) { channelInvitesRepository.acceptInvite(room.pk.toString()) }

    fun declineInvite(room: Room) = answer(room) { channelInvitesRepository.declineInvite(room.pk.toString()) }

    private fun answer(room: Room, call: suspend () -> Response<ResponseBody>) {
        viewModelScope.launch {
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess ->
                    _invites.value = _invites.value.orEmpty().filter { it.pk != room.pk }
                else -> handleError(response)
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
