package com.dorralia.raftr.requestToJoin

import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.repository.user.UserRepository

/** View model of the request to join a community. */
class RequestToJoinViewModel(userRepository: UserRepository) : BaseViewModel()
