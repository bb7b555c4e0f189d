package com.dorralia.raftr.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Scans a QR code with the device's scanner app. An attendee scans the event's code (it names
 * `/event/{pk}/`): RESULT_OK when it is this "post"'s event, and the caller checks in or out. An
 * admin ("is_admin") scans an attendee's code (it ends with the user's pk) and checks them in.
 */
class QRScanActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private val post: Post? get() = intent.getSerializableExtra("post") as Post?

    private val scanResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val content = result.data?.getStringExtra("SCAN_RESULT")
        if (result.resultCode != Activity.RESULT_OK || content == null) {
            finish()
        } else if (intent.getBooleanExtra("is_admin", false)) {
            checkInAttendee(content)
        } else {
            onEventCodeScanned(content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            try {
                scanResult.launch(Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"))
            } catch (e: ActivityNotFoundException) {
                showError(R.string.no_qr_scanner)
            }
        }
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun onEventCodeScanned(content: String) {
        val eventPk = post?.event?.pk
        if (eventPk != null && content.contains("/event/$eventPk/")) {
            setResult(Activity.RESULT_OK, Intent().putExtra("mode", intent.getStringExtra("mode")))
            finish()
        } else {
            showError(R.string.wrong_qr_code)
        }
    }

    private fun checkInAttendee(content: String) {
        val eventPk = post?.event?.pk
        val userPk = Regex("(\\d+)/?$").find(content.substringBefore('?'))?.groupValues?.get(1)?.toIntOrNull()
        if (eventPk == null || userPk == null) {
            showError(R.string.wrong_qr_code)
            return
        }
        disposables.add(RaftrApiService.getInstance()
            .checkInEventMembers(eventPk, EventCheckInBody(Event.CheckInMethod.QR_Scan, listOf(userPk)))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<List<Profile>>() {
                override fun onNext(t: List<Profile>) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    showError(R.string.oops_default_message)
                }
            }))
    }

    private fun showError(message: Int) {
        ViewUtils.makeAlertDialog(this, getString(message), R.string.ok).apply {
            setOnDismissListener { finish() }
        }.show()
    }

    override fun getPageName(): String = "QR Scan"

    override fun getBasePresenter(): BasePresenter? = null

    companion object {
        private const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
    }
}
