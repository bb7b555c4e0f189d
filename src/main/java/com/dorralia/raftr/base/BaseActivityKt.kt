/*
 * Adds to the base activity a RaftrData resolved from Koin, the signed-in profile, bus
 * registration of the activity itself, and an alert dialog for each error its ViewModel reports.
 * onCreate copies the stored profile and observes errorState: OnError and OnPair lead to the
 * custom dialog, any other non-Idle state leads to the default one. Dismissing either dialog sets
 * the ViewModel back to idle. The activity itself is on the bus from onStart to onStop, alongside
 * the presenter handling inherited from the parent.
 */
package com.dorralia.raftr.base

import android.content.Intent
import android.os.Bundle
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.navigation.TrackNavigation
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.getStarted.GetStartedActivity
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import org.json.JSONObject
import org.koin.android.ext.android.getKoinScope

abstract class BaseActivityKt : BaseActivity() {

    /**
     * Resolved from the Koin scope on first access; synchronized so that concurrent first reads
     * share one instance.
     */
    private val sharedPreferencesLazy: Lazy<RaftrData> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get()
    }

    val sharedPreferences: RaftrData
        get() = sharedPreferencesLazy.value

       /**
        * Set only when a stored profile exists at creation; reading it otherwise throws
        * UninitializedPropertyAccessException.
        */
       lateinit var profile: Profile
           private set

    // Event bus instance
    protected val bus: Bus = BusProvider.getInstance()

    /**
     * Returns the ViewModel associated with this activity.
     */
    protected abstract val viewModel: BaseViewModel?


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (sharedPreferences.ownProfile != null) {
            profile = sharedPreferences.ownProfile!!
        }


        // Observed with this activity as lifecycle owner, so error states are delivered only while
        // it is started.
        viewModel?.errorState?.observe(this) { errorState ->
            when (errorState) {
                is ErrorState.OnError -> {
                    val errorMessage = errorState.str ?: getString(R.string.oops_default_message)
                    showCustomError(errorState,errorMessage)
                }

                is ErrorState.OnPair -> {
                    var errorMessage =getString(R.string.oops_default_message) // Default error message

                    // Example: if non_field_errors holds ["Error: bad input"], its toString is
                    // ["Error: bad input"]; the text after ": " is bad input"], and cutting at the
                    // quote leaves bad input. The JSONObject constructor throws if the value is
                    // not valid JSON.
                    if(errorState.errorType.second.toString().contains("non_field_errors")){
                        val error = JSONObject(errorState.errorType.second.toString())
                        errorMessage = error.get("non_field_errors").toString().substringAfter(": ").substringBefore("\"")
                    } else{
                        errorState.responseBody?.string()?.let {
                            errorMessage = extractErrorDetail(it)
                        }
                    }

                    showCustomError(errorState,errorMessage)
                }

                is ErrorState.Idle -> {
                }

                else -> {
                    // Any other non-Idle state gets the generic message without details.
                    showDefaultError()
                }
            }
        }

    }

    private fun showDefaultError() {
        // The button resets the ViewModel to idle before closing, so the same error is not shown
        // again.
        ViewUtils.makeAlertDialog(
            this@BaseActivityKt,
            R.string.oops_title,
            R.string.oops_default_message,
            R.string.ok
        ) { dialog, _ ->
            viewModel?.setErrorIdle()
            dialog.dismiss()
        }.show()
    }

    /**
     * Open so that subclasses can present errors in their own way; the default is a dialog titled
     * with the generic title and showing the extracted message.
     */
    protected open fun showCustomError(errorState: ErrorState, errorMessage: String) {
        ViewUtils.makeAlertDialog(
            this@BaseActivityKt,
            getString(R.string.oops_title),
            errorMessage,  // Display extracted error message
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

    override fun onStart() {
        super.onStart()
        // Registers the activity itself, in addition to the presenter the parent registers.
        BusProvider.register(this)   // Register bus subscribers
    }

    override fun onStop() {
        super.onStop()
        BusProvider.unregister(this) // Unregister bus subscribers
    }

    override fun trackPageViewed() {
            TrackNavigation.onPageViewed(getPageName(), sharedPreferences.ownProfile)
    }

    fun checkUserIsLoggedIn() {
        // With no stored profile, this opens the get-started screen in a cleared task and finishes
        // this screen, so back cannot return here.
        if (sharedPreferences.ownProfile == null) {
            val intent = Intent(this, GetStartedActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

}
