/*
 * Runs each notification settings request in viewModelScope through one request helper. The helper
 * shows loading, unwraps raftrCall, passes errors to handleError and posts a successful result as
 * a NotificationSettingsState on one LiveData. The four custom-settings lists page through
 * loadPage, and each has its own Pager holding the next page, whether more exist, a busy flag and
 * a generation. resetPagination bumps the generation, so a response that arrives afterwards is
 * dropped and cannot overwrite the restarted list. Screens are expected to call setIdle after
 * handling a state.
 */
package com.dorralia.raftr.notificationSettings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.RaftPreference
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * The notification settings screens: categories and their preferences, editing and muting a
 * preference, and the paged lists of rafts, channels, PMGs and DMs with their own settings.
 */
class NotificationSettingsViewModel(private val repository: NotificationSettingsRepository) : BaseViewModel() {

    /**
     * Starts as Idle so observers get a defined value at once.
     */
    private val _state = MutableLiveData<NotificationSettingsState>(NotificationSettingsState.Idle)
    val notificationSettingsState: LiveData<NotificationSettingsState>
        /**
         * Without the JvmName, this getter would compile to getNotificationSettingsState and clash
         * with the function of that name below.
         */
        @JvmName("notificationSettingsStateData") get() = _state

    fun getNotificationSettingsState(): LiveData<NotificationSettingsState> = _state

    /** Next page to load and whether one exists, per list. */
    private class Pager(var page: Int = 1, var hasMore: Boolean = true, var loading: Boolean = false, var generation: Int = 0)

    /**
     * One Pager per list, so paging one list never moves another.
     */
    private val raftsPager = Pager()
    private val channelsPager = Pager()
    private val pmgsPager = Pager()
    private val dmsPager = Pager()

    fun setIdle() {
        _state.value = NotificationSettingsState.Idle
    }

    /**
     * it.result is the list inside the PagedResult; only this first page is used.
     */
    fun gePreferenceCategories() = request({ repository.getPreferenceCategories() }) {
        _state.value = NotificationSettingsState.OnCategoriesReceived(it.result)
    }

    fun gePreferenceCategory(categoryPk: String) = request({ repository.getPreferenceCategory(categoryPk) }) {
        _state.value = NotificationSettingsState.OnCategoryReceived(it)
    }

    fun getNotificationPreference(category: PreferencesCategory) =
        request({ repository.getNotificationPreferences(category) }) {
            _state.value = NotificationSettingsState.OnPreferenceReceived(category, it)
        }

    fun setNotificationsPreference(preferencePk: Int, value: Int) =
        request({ repository.editNotificationPreference(preferencePk, value) }) {
            _state.value = NotificationSettingsState.OnEditPreferenceSuccess
        }

    /**
     * Same endpoint as setNotificationsPreference, but it also sends mutedUntil; both post
     * OnEditPreferenceSuccess.
     */
    fun muteNotifications(notificationSettingsPk: Int, value: Int, mutedUntil: String) =
        request({ repository.editNotificationPreference(notificationSettingsPk, value, mutedUntil) }) {
            _state.value = NotificationSettingsState.OnEditPreferenceSuccess
        }

    /** Shows the two settings tooltips the user has not seen yet. */
    fun fetchTooltips(profile: Profile) {
        // A null list counts as empty, so no tooltip is fetched.
        val unviewed = profile.unviewedTooltips.orEmpty()
        if (TooltipData.YOUR_NOTIFICATIONS.pk in unviewed) {
            // Tooltips load without the loading indicator; when both are unseen, the two requests
            // run in parallel and may post in either order.
            request({ repository.fetchTooltip(TooltipData.YOUR_NOTIFICATIONS.pk) }, showLoading = false) {
                _state.value = NotificationSettingsState.OnYourNotificationsTooltipReceived(it)
            }
        }
        if (TooltipData.DELIVERY_SETTINGS.pk in unviewed) {
            request({ repository.fetchTooltip(TooltipData.DELIVERY_SETTINGS.pk) }, showLoading = false) {
                _state.value = NotificationSettingsState.OnDeliverySettingsTooltipReceived(it)
            }
        }
    }

    /** Marks the tooltip seen, then hands back the refreshed own profile. */
    fun markTooltipAsRead(tooltipPk: Int) = request({ repository.markTooltipViewed(tooltipPk) }, showLoading = false) {
        // onSuccess is suspend so the profile refresh can run here; a null profile posts nothing.
        repository.refreshProfile()?.let { profile -> _state.value = NotificationSettingsState.OnUpdatedProfile(profile) }
    }

    /** The lists below start again from their first page. */
    fun resetPagination() {
        // After a reset, the next load asks for page 1 again, and the busy flag is cleared so that
        // load starts at once. The generation bump makes any response still in flight be ignored.
        listOf(raftsPager, channelsPager, pmgsPager, dmsPager).forEach {
            it.page = 1
            it.hasMore = true
            it.loading = false
            it.generation++
        }
    }

    fun getRaftsWithCustomSettings() = loadPage(raftsPager, { page -> repository.getRaftsWithCustomSettings(page, PAGE_SIZE) }) { items, hasMore ->
        NotificationSettingsState.OnCustomRaftsReceived(items, hasMore)
    }

    fun getChannelsWithCustomSettings() = loadPage(channelsPager, { page -> repository.getChannelsWithCustomSettings(page, PAGE_SIZE) }) { items, hasMore ->
        NotificationSettingsState.OnCustomChannelsReceived(items, hasMore)
    }

    fun getPMGsWithCustomSettings() = loadPage(pmgsPager, { page -> repository.getPMGsWithCustomSettings(page, PAGE_SIZE) }) { items, hasMore ->
        NotificationSettingsState.OnCustomPMGsReceived(items, hasMore)
    }

    fun getMutedDms() = loadPage(dmsPager, { page -> repository.getMutedDms(page, PAGE_SIZE) }) { items, hasMore ->
        NotificationSettingsState.OnMutedDMsReceived(items, hasMore)
    }

    /** The raft of a custom setting, fetched fresh, to open its own settings. */
    fun getRaft(raftPreference: RaftPreference) {
        // Returns without a request if the raft or the preference is missing.
        val raftPk = raftPreference.raft?.pk ?: return
        val preference = raftPreference.preference ?: return
        request({ repository.getRaft(raftPk) }) {
            _state.value = NotificationSettingsState.OnRaftReceived(it, preference)
        }
    }

    fun getChatRoom(roomId: String) = request({ repository.getChatRoom(roomId) }) {
        _state.value = NotificationSettingsState.OnChatRoomReceived(it)
    }

    private fun <T> loadPage(
        pager: Pager,
        call: suspend (Int) -> Response<PagedResult<T>>,
        toState: (List<T>, Boolean) -> NotificationSettingsState
    ) {
        // A list with no more pages, or with a load already running, ignores the call, so fast
        // repeated scroll triggers send only one request.
        if (!pager.hasMore || pager.loading) return
        pager.loading = true
        val page = pager.page
        val generation = pager.generation
        // The page and generation are captured before the call, because the Pager can change while
        // it runs. Loading shows only for page 1. onDone clears the busy flag only if no reset
        // came in between; otherwise the busy flag now belongs to the restarted list.
        request({ call(page) }, showLoading = page == 1, onDone = { if (pager.generation == generation) pager.loading = false }) {
            // A response from before resetPagination is dropped.
            if (pager.generation != generation) return@request
            pager.page = page + 1
            // Another page exists only while the server gives a next link. For example, page 1
            // with a next link leaves page 2 and hasMore true, while a last page with no link sets
            // hasMore false, and later calls stop at the guard.
            pager.hasMore = it.links.next != null
            _state.value = toState(it.result, pager.hasMore)
        }
    }

    private fun <T> request(
        call: suspend () -> Response<T>,
        showLoading: Boolean = true,
        onDone: () -> Unit = {},
        onSuccess: suspend (T) -> Unit
    ) {
        viewModelScope.launch {
            if (showLoading) handleLoading(LoadingState.Loading)
            // Any response that is not Success goes to handleError, and onSuccess is skipped.
            when (val response = raftrCall { call() }) {
                is RaftrResponse.Success -> onSuccess(response.data)
                else -> handleError(response)
            }
            // Runs after success and after error alike, so loadPage can clear its busy flag either
            // way.
            onDone()
            if (showLoading) handleLoading(LoadingState.OnIdle)
        }
    }

    companion object {
        /**
         * Items asked for per page, for all four lists.
         */
        private const val PAGE_SIZE = 20
    }
}
