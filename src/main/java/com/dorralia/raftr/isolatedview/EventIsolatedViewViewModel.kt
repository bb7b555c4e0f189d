/*
 * Each action launches a coroutine in viewModelScope, calls the event or user repository through
 * raftrCall and reports the outcome as an EventViewState on one channel; loading and errors go
 * through the base class. The screen must set post before calling anything that reads the event pk
 * or the socket room, and must also set profile before a check-in or check-out. A socket opened by
 * initCheckInSocket stays open until closeCheckInSocket or onCleared closes it.
 */
package com.dorralia.raftr.isolatedview

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.event.EventRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.utils.getPrivateSocketClient
import io.socket.client.Socket
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * An event post: registration, the user's own check-in and check-out, the admin's attendance
 * counts, feedback and the wallet pass whose token is shown for QR check-in.
 */
class EventIsolatedViewViewModel(
    private val eventRepository: EventRepository,
    private val userRepository: UserRepository
) : BaseViewModel() {

    /**
     * The channel has default capacity, so each send suspends until the collecting screen takes
     * the state, and each state reaches only one collector.
     */
    private val stateChannel = Channel<EventViewState>()
    val eventViewState = stateChannel.receiveAsFlow()

    lateinit var post: Post
    var profile: Profile? = null
    private var passToken: String? = null
    private var checkInSocket: Socket? = null

    private val eventPk: Int get() = post.event.pk

    fun getPassToken(): String? = passToken

    fun setIdle() = handleLoading(LoadingState.OnIdle)

    /**
     * On failure the token keeps its earlier value, which is null if it was never fetched.
     */
    fun fetchGoogleWalletPass() {
        viewModelScope.launch {
            (raftrCall { userRepository.fetchGoogleWalletPass() } as? RaftrResponse.Success)?.let { passToken = it.data.token }
        }
    }

    /** The user's own check-in; [justCompleted] when a check-in or check-out of theirs just happened. */
    fun getMyEventCheckIn(justCompleted: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // A success leaves Loading on; only the failure branch here returns to OnIdle, and
            // setIdle is there for the rest.
            when (val response = raftrCall { eventRepository.getMyCheckIn(eventPk) }) {
                is RaftrResponse.Success -> stateChannel.send(
                    if (justCompleted) EventViewState.OnSelfCheckInReceived(response.data)
                    else EventViewState.OnMyCheckInReceived(response.data)
                )
                else -> {
                    handleLoading(LoadingState.OnIdle)
                    stateChannel.send(EventViewState.OnFetchMyCheckInFailed)
                }
            }
        }
    }

    fun checkInMember(method: Event.CheckInMethod) = checkInOrOut(method) { eventRepository.checkIn(eventPk, it) }

    fun checkOutMember(method: Event.CheckInMethod) = checkInOrOut(method) { eventRepository.checkOut(eventPk, it) }

    /**
     * Sends a body naming only the signed-in user with the chosen method, then looks for that user
     * in the returned profiles. Without a profile, nothing is sent. A failed call, or a list
     * without the user, goes to handleError.
     */
    private fun checkInOrOut(method: Event.CheckInMethod, request: suspend (EventCheckInBody) -> Response<List<Profile>>) {
        val userPk = profile?.pk ?: return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { request(EventCheckInBody(method, listOf(userPk))) }
            val me = (response as? RaftrResponse.Success)?.data?.firstOrNull { it.pk == userPk }
            if (me != null) stateChannel.send(EventViewState.OnSelfCheckInReceived(me)) else handleError(response)
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Asks for page 1 with a limit of 1, as only the paged count of the result is read.
     */
    fun fetchEventCheckedInUsers(eventPk: Int) = sendCount({ eventRepository.getEventCheckedInUsers(eventPk, null, true, 1, 1) }) {
        EventViewState.OnCheckedInMembersReceived(it)
    }

    fun fetchEventCheckedOutUsersCount(eventPk: Int) = sendCount({ eventRepository.getEventCheckedOutUsers(eventPk, null, 1, 1) }) {
        EventViewState.OnCheckedOutMembersCountReceived(it)
    }

    /**
     * A failed call sends no state and changes no loading state.
     */
    private fun sendCount(request: suspend () -> Response<PagedResult<Profile>>, toState: (Int) -> EventViewState) {
        viewModelScope.launch {
            (raftrCall(request) as? RaftrResponse.Success)?.let { stateChannel.send(toState(it.data.count)) }
        }
    }

    fun registerToEvent() = changeRegistration(true)

    fun unregisterFromEvent() = changeRegistration(false)

    private fun changeRegistration(register: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall {
                if (register) eventRepository.registerToEvent(eventPk) else eventRepository.unregisterFromEvent(eventPk)
            }
            // An empty body counts as success too, so either Success or EmptySuccess sends the
            // registered or unregistered state.
            if (response is RaftrResponse.Success || response is RaftrResponse.EmptySuccess) {
                stateChannel.send(if (register) EventViewState.OnRegisteredToEvent else EventViewState.OnUnregisteredFromEvent)
            } else {
                handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun sendEventFeedback(rating: Int?, text: String?) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { eventRepository.sendEventFeedback(eventPk, rating, text) }
            if (response is RaftrResponse.Success || response is RaftrResponse.EmptySuccess) {
                stateChannel.send(EventViewState.OnEventFeedbackSent)
            } else {
                handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** Listens, while the attendee's check-in sheet is open, for an admin checking them in. */
    fun initCheckInSocket() {
        // Closing first means that calling this twice leaves only one socket subscribed and
        // listening.
        closeCheckInSocket()
        // An admin's check_in message refetches the user's check-in with justCompleted set, which
        // sends OnSelfCheckInReceived. The room is joined only after connect has been called.
        checkInSocket = getPrivateSocketClient().also { socket ->
            socket.on("check_in") { getMyEventCheckIn(true) }
            socket.connect()
            socket.emit("subscribe", post.socketRoom)
        }
    }

    fun closeCheckInSocket() {
        checkInSocket?.let {
            // Leaves the room and drops the listener before disconnecting.
            it.emit("unsubscribe", post.socketRoom)
            it.off("check_in")
            it.disconnect()
        }
        checkInSocket = null
    }

    /**
     * Closes any open socket before the view model is cleared.
     */
    override fun onCleared() {
        closeCheckInSocket()
        super.onCleared()
    }
}
