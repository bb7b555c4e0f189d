package com.dorralia.raftr.base

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.navigation.TrackNavigation
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Bus
import org.json.JSONObject
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi

/**
 * Base of the app's screens that live in a fragment. The view comes from [onCreateViewEvent], the
 * presenter from [setPresenterInstance]; the presenter is kept on the bus while the fragment is
 * started (or until it is destroyed when background aware). The view model's errors are shown as
 * a dialog.
 */
abstract class BaseFragment : Fragment() {

    @OptIn(KoinInternalApi::class)
    private val sharedPreferencesLazy: Lazy<RaftrData> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get()
    }

    val sharedPreferences: RaftrData
        @JvmName("sharedPreferencesData") get() = sharedPreferencesLazy.value

    fun getSharedPreferences(): RaftrData = sharedPreferences

    /** The signed-in user's profile as stored now. */
    val profile: Profile
        @JvmName("profileData") get() = sharedPreferences.ownProfile!!

    fun getProfile(): Profile = profile

    val bus: Bus
        @JvmName("busInstance") get() = BusProvider.getInstance()

    fun getBus(): Bus = bus

    private var rootView: View? = null

    /** The view made by [onCreateViewEvent]; read it only after that. */
    val mRootView: View
        @JvmName("rootViewData") get() = rootView!!

    fun getMRootView(): View = mRootView

    /** The presenter of the hosting activity, which owns the wait overlay. */
    val activityPresenter: BasePresenter?
        @JvmName("activityPresenterData") get() = (activity as? BaseActivity)?.mBasePresenter

    fun getActivityPresenter(): BasePresenter? = activityPresenter

    private var basePresenter: BaseFragmentPresenter? = null
    private var isRegistered = false
    private var isBackgroundAware = false

    protected abstract val viewModel: BaseViewModel?

    protected abstract fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?

    protected abstract fun setPresenterInstance(): BaseFragmentPresenter?

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = onCreateViewEvent(inflater, container, savedInstanceState)
        unregisterPresenter()
        basePresenter = setPresenterInstance()
        registerPresenter()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel?.errorState?.observe(viewLifecycleOwner) { errorState ->
            when (errorState) {
                is ErrorState.Idle -> {}
                is ErrorState.OnError -> {
                    hideLoading()
                    showCustomError(errorState, errorState.str ?: getString(R.string.oops_default_message))
                }
                is ErrorState.OnPair -> {
                    hideLoading()
                    var message = getString(R.string.oops_default_message)
                    val detail = errorState.errorType.second.toString()
                    if (detail.contains("non_field_errors")) {
                        message = JSONObject(detail).get("non_field_errors").toString()
                            .substringAfter(": ").substringBefore("\"")
                    } else {
                        errorState.responseBody?.string()?.let { message = extractErrorDetail(it) }
                    }
                    showCustomError(errorState, message)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        registerPresenter()
    }

    override fun onStop() {
        super.onStop()
        if (!isBackgroundAware) unregisterPresenter()
    }

    override fun onDestroy() {
        basePresenter?.clearDisposable()
        unregisterPresenter()
        super.onDestroy()
    }

    /** A background-aware screen keeps its presenter on the bus while stopped. */
    fun setIsBackgroundAware(backgroundAware: Boolean) {
        isBackgroundAware = backgroundAware
    }

    private fun registerPresenter() {
        if (!isRegistered && basePresenter != null) {
            BusProvider.register(basePresenter)
            isRegistered = true
        }
    }

    private fun unregisterPresenter() {
        if (isRegistered) {
            BusProvider.unregister(basePresenter)
            isRegistered = false
        }
    }

    /** Hides the screen's loading view; called when an error arrives. */
    open fun hideLoading() {}

    /** Brings up the soft keyboard for the focused field. */
    fun onShowKeyboard() = ViewUtils.showKeyboard(context)

    /** Puts the soft keyboard away. */
    fun onHideKeyboard() = ViewUtils.hideKeyboard(activity)

    protected open fun showCustomError(errorState: ErrorState, message: String) {
        ViewUtils.makeAlertDialog(
            requireContext(),
            getString(R.string.oops_title),
            message,
            R.string.ok,
            { dialog, _ ->
                viewModel?.setErrorIdle()
                dialog.dismiss()
            },
            null,
            null,
            true
        ).show()
    }

    protected open fun getPageName(): String? = ""

    fun trackPageViewed() {
        TrackNavigation.onPageViewed(getPageName(), sharedPreferences.ownProfile)
    }

    /** True when fine location is granted; otherwise asks for it under [permissionReq]. */
    fun isLocationPermissionsGranted(permissionReq: Int): Boolean {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) return true
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionReq)
        return false
    }

    protected fun allPermissionsGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.none { it == PackageManager.PERMISSION_DENIED }
}
