/*
 * Base class for the suspend and delete screens, giving them a Koin-injected shared view model and
 * no presenter. handleState sends the profile-update and suspend-completed states to open hooks
 * that do nothing by default. Subclasses override only the hooks they need.
 */
package com.dorralia.raftr.suspendordelete

import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class SuspendDeleteAbstractActivity : BaseActivityKt() {
    protected open fun onReceivedUpdatedProfileEvent(profile: Profile) {}
    protected open fun onSuspendCompletedEvent() {}

    protected override val viewModel by viewModel<SuspendDeleteAccountViewModel>()

    override fun getBasePresenter(): BasePresenter? = null

    /**
     * Any other state type falls to the else branch and is ignored.
     */
    fun handleState(state: SuspendDeleteAccountState) = when (state) {
        is SuspendDeleteAccountState.OnReceivedUpdatedProfileEvent -> {
            onReceivedUpdatedProfileEvent(state.profile)
        }

        is SuspendDeleteAccountState.OnSuspendCompletedEvent -> {
            onSuspendCompletedEvent()
        }

        else -> Unit // Ignore
    }
}
