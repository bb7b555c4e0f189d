package com.dorralia.raftr.badges.isolated.earnedBadges

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.launch

/** The earned-badges tab's view model: hides an earned badge from the profile or shows it again. */
class EarnedBadgesViewModel(
    private val badgesRepository: BadgesRepository
) : BaseViewModel() {

    fun setBadgeHidden(id: String, hidden: Boolean) {
        viewModelScope.launch {
            val response = raftrCall { badgesRepository.setBadgeHidden(id, hidden) }
            if (response !is RaftrResponse.Success) handleError(response)
        }
    }
}
