package com.dorralia.raftr.base

import android.os.Bundle
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.otto.Bus
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi

/**
 * Base of the app's bottom sheets: it is on the bus while started, and the errors of the view
 * model from [getViewModel] are shown as a dialog.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    @OptIn(KoinInternalApi::class)
    private val sharedPreferencesLazy: Lazy<RaftrData> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get()
    }

    val sharedPreferences: RaftrData
        get() = sharedPreferencesLazy.value

    /** The signed-in user's profile as stored now. */
    val profile: Profile
        @JvmName("profileData") get() = sharedPreferences.ownProfile!!

    fun getProfile(): Profile = profile

    val bus: Bus
        @JvmName("busInstance") get() = BusProvider.getInstance()

    fun getBus(): Bus = bus

    /** The view model whose errors this sheet shows, if it has one. */
    protected open fun getViewModel(): BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getViewModel()?.errorState?.observe(viewLifecycleOwner) { errorState ->
            val message = when (errorState) {
                is ErrorState.Idle -> return@observe
                is ErrorState.OnError -> errorState.str
                is ErrorState.OnPair -> errorState.responseBody?.string()?.let { extractErrorDetail(it) }
            } ?: getString(R.string.oops_default_message)
            ViewUtils.makeAlertDialog(
                requireContext(), getString(R.string.oops_title), message, R.string.ok,
                { dialog, _ ->
                    getViewModel()?.setErrorIdle()
                    dialog.dismiss()
                }, null, null, true
            ).show()
        }
    }

    override fun onStart() {
        super.onStart()
        BusProvider.register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.unregister(this)
    }
}
