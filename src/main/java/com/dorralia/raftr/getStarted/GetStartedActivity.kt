/*
 * Hosts the get-started flow and, on creation, asks the Play in-app update service whether an
 * immediate update is available. If one is, it launches the blocking update flow. The check runs
 * asynchronously, so GetStartedFragment is placed right away without waiting for it. The fragment
 * is built from the intent's community and email extras.
 */
package com.dorralia.raftr.getStarted

import android.content.IntentSender
import android.os.Bundle
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityGetStartedBinding

class GetStartedActivity : BaseActivityKt() {

  companion object {
    /**
     * Request code under which the update flow's result is delivered back to this activity.
     */
    private const val UPDATE_APP_REQUEST = 5050
  }

  private var appUpdateManager: AppUpdateManager? = null
  private lateinit var binding: ActivityGetStartedBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityGetStartedBinding.inflate(layoutInflater)
    setContentView(binding.root)

    appUpdateManager = AppUpdateManagerFactory.create(this)
    // Only a success listener is registered, so if the info request fails no update is attempted.
    appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
      if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
          AppUpdateType.IMMEDIATE
        )
      ) {
        // If the update intent cannot be sent, the exception is printed and the user simply stays
        // on this screen.
        try {
          appUpdateManager?.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.IMMEDIATE,
            this,
            UPDATE_APP_REQUEST
          )
        } catch (e: IntentSender.SendIntentException) {
          e.printStackTrace()
        }
      }
    }

    // commitNow runs the replacement synchronously; a missing "community" extra casts to null and
    // is passed on as such.
    supportFragmentManager.beginTransaction()
      .replace(
        R.id.nav_host_get_started,
          GetStartedFragment.newInstance(intent.getSerializableExtra("community") as Community?, intent.getStringExtra("emailSelected"))
      )
      .commitNow()
  }

  override fun getBasePresenter(): BasePresenter? {
    return null
  }

  override val viewModel: BaseViewModel? = null
}
