package com.dorralia.raftr.requestToJoin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.user.UserRepository
import kotlinx.coroutines.launch

/** Sends a request to join a community to its admins. */
class RequestToJoinViewModel(private val userRepository: UserRepository) : BaseViewModel() {

    private val _requestSent = MutableLiveData(false)
    val requestSent: LiveData<Boolean> = _requestSent

    fun sendRequest(communityPk: Int, body: ExternalJoinRequestBody) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { userRepository.sendExternalJoinRequest(communityPk, body) }) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> _requestSent.value = true
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
