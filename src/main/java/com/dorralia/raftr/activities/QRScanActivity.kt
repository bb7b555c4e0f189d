/*
 * Hands QR scanning to an external scanner app and acts on the text it returns. scan() launches
 * the scanner through scanResult, and the result callback finishes the activity on cancel or goes
 * to onEventCodeScanned or checkInAttendee depending on "is_admin". Any error is shown in a dialog
 * that finishes the activity when dismissed. Bus events from the checked-in sheet either start
 * another scan or close the screen; the scanning flag is shared between scan(), the callback and
 * onContinueScanning so the scanner is not opened twice.
 */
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
import com.dorralia.raftr.events.checkin.CloseScanningEvent
import com.dorralia.raftr.events.checkin.ContinueScanningEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.UserCheckedInBottomSheetFragment
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Scans a QR code with the device's scanner app. An attendee scans the event's code (it names
 * `/event/{pk}/`): RESULT_OK when it is this "post"'s event, and the caller checks in or out. An
 * admin ("is_admin") scans an attendee's code (it ends with the user's pk), checks them in and
 * may scan the next one.
 */
class QRScanActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private val post: Post? get() = intent.getSerializableExtra("post") as Post?

    /** Whether the scanner app is open (the checked-in sheet asks to scan on once or twice). */
    private var scanning = false

    /**
     * Registered as a field so the launcher exists before the activity starts, as the result API
     * requires; a missing SCAN_RESULT is treated like a cancel.
     */
    private val scanResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scanning = false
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
        // On recreation the scanner is not launched again; its pending result still reaches
        // scanResult.
        if (savedInstanceState == null) scan()
        trackPageViewed()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so bus events sent while the activity is stopped do not
        // reach it.
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    private fun scan() {
        try {
            scanning = true
            // Throws ActivityNotFoundException when no installed app handles SCAN_ACTION, which
            // resets scanning and shows the no-scanner error.
            scanResult.launch(Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"))
        } catch (e: ActivityNotFoundException) {
            scanning = false
            showError(R.string.no_qr_scanner)
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun onEventCodeScanned(content: String) {
        val eventPk = post?.event?.pk
        // Slashes on both sides keep a near match from passing: for eventPk 7, "/event/17/" does
        // not contain "/event/7/".
        if (eventPk != null && content.contains("/event/$eventPk/")) {
            setResult(Activity.RESULT_OK, Intent().putExtra("mode", intent.getStringExtra("mode")))
            finish()
        } else {
            showError(R.string.wrong_qr_code)
        }
    }

    private fun checkInAttendee(content: String) {
        val eventPk = post?.event?.pk
        // Drops any query and takes the trailing digits, e.g. "abc/42/?x=1" becomes "abc/42/" and
        // gives 42.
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
                    // An empty answer finishes the activity at once; otherwise the sheet for the
                    // first checked-in profile stays up until it sends a bus event.
                    t.firstOrNull()?.let { UserCheckedInBottomSheetFragment(it).show(supportFragmentManager, "UserCheckedIn") } ?: finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    showError(R.string.oops_default_message)
                }
            }))
    }

    /** The admin scans the next attendee's code (the checked-in sheet closes this way too). */
    @Subscribe
    fun onContinueScanning(event: ContinueScanningEvent) {
        // Ignored while the scanner is already open or the activity is finishing, so repeated
        // events start at most one scan.
        if (!isFinishing && !scanning) scan()
    }

    @Subscribe
    fun onCloseScanning(event: CloseScanningEvent) = finish()

    private fun showError(message: Int) {
        ViewUtils.makeAlertDialog(this, getString(message), R.string.ok).apply {
            // Every error closes the screen once the dialog goes away, so the caller sees whatever
            // result was set.
            setOnDismissListener { finish() }
        }.show()
    }

    override fun getPageName(): String = "QR Scan"

    override fun getBasePresenter(): BasePresenter? = null

    companion object {
        private const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
    }
}
