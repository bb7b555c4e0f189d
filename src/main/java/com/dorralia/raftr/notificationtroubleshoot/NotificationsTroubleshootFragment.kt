/*
 * Runs a set of notification checks when the view opens and again on request, and shows a failure
 * message under each check that fails. The device setting is checked at once. The connection, push
 * setting and pause checks run in one coroutine: the test push is sent first, then preferences are
 * read from the notification settings API. The test notification check stays pending until a local
 * broadcast reports its arrival. Each outcome is written to results, and that map is what the
 * report sends.
 */
package com.dorralia.raftr.notificationtroubleshoot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.api.entities.body.TestTokenBody
import com.dorralia.raftr.databinding.FragmentNotificationsTroubleshootBinding
import com.dorralia.raftr.notificationSettings.NotificationSettingsRepository
import com.dorralia.raftr.notificationSettings.NotificationsSettingsFragment
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.DataUtils
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.android.ext.android.inject
import java.util.Date

/**
 * Why notifications don't arrive: checks the connection (the backend pushes a test notification),
 * that the test notification reaches the device, the push setting, the device's notification
 * setting and a pause of all notifications; sends the results as a report; links to help.
 */
class NotificationsTroubleshootFragment : Fragment() {

    /**
     * Set in onCreateView; the receiver and the checks use it, so it is only valid while the view
     * exists.
     */
    private lateinit var binding: FragmentNotificationsTroubleshootBinding
    private val client: NotificationsTroubleshootClient by inject()
    private val settingsRepository: NotificationSettingsRepository by inject()
    private val raftrData: RaftrData by inject()
    /**
     * Keeps checks in the order they ran. A null value means the test notification has not arrived
     * yet, and it is sent that way in the report.
     */
    private val results = linkedMapOf<String, Boolean?>()

    /** RaftrMessagingService announces the test notification when it arrives. */
    private val testPushReceiver = object : BroadcastReceiver() {
        // The arrival of the test push marks that check passed and hides its message.
        override fun onReceive(context: Context, intent: Intent) = show("notification", binding.notificationError, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentNotificationsTroubleshootBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with the view and unregistered in onDestroyView, because the receiver writes
        // to the binding.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(testPushReceiver, IntentFilter("test_push"))
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }
        binding.runAgain.setOnClickListener { runChecks() }
        binding.sendReport.setOnClickListener { sendReport() }
        binding.helpButton.setOnClickListener { openPage(HELP_URL) }
        binding.supportCenter.setOnClickListener { openPage(SUPPORT_URL) }
        runChecks()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(testPushReceiver)
        super.onDestroyView()
    }

    private fun runChecks() {
        // The device check needs no network, so it is shown before the coroutine starts.
        show("device_settings", binding.deviceSettingsError, NotificationManagerCompat.from(requireContext()).areNotificationsEnabled())
        // Runs before the test push is sent, so a broadcast that comes quickly still overwrites
        // the pending value.
        results["notification"] = null
        binding.notificationError.visibility = View.VISIBLE
        binding.notificationError.setText(R.string.waiting_for_test_notification)
        viewLifecycleOwner.lifecycleScope.launch {
            // A stored token is used if present; otherwise Firebase is asked, and a failed task
            // yields a null token instead of an exception.
            val token = raftrData.fcmToken ?: suspendCancellableCoroutine<String?> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { cont.resumeWith(Result.success(runCatching { it.result }.getOrNull())) }
            }
            // An exception or a non-2xx response both count as a failed connection.
            val sent = runCatching { client.api.sendTestPush(TestTokenBody(token)).isSuccessful }.getOrDefault(false)
            show("connection", binding.connectionError, sent)
            // If the categories cannot be loaded, the list is empty. first then returns null, so
            // the settings check fails and the pause check passes.
            val categories = runCatching { settingsRepository.getPreferenceCategories().body()?.result }.getOrNull().orEmpty()
            // Finds the category with this uid and returns its first preference, or null on any
            // miss or error.
            suspend fun first(uid: String) = categories.firstOrNull { it.uid == uid }
                ?.let { runCatching { settingsRepository.getNotificationPreferences(it).body()?.firstOrNull() }.getOrNull() }
            // Passes only when the delivery method preference has value 1.
            show("settings", binding.settingsError, first(NotificationsSettingsFragment.DELIVERY_METHOD)?.value == 1)
            val mutedUntil = first(NotificationsSettingsFragment.MUTE_ALL)?.mutedUntil
            // Not paused when mutedUntil is null or empty, cannot be parsed, or lies before now.
            // For example, a date an hour ago passes, and one tomorrow fails.
            show("paused", binding.pausedError, mutedUntil.isNullOrEmpty() || (DataUtils.getTimestampDate(mutedUntil)?.before(Date()) ?: true))
        }
    }

    /** A check that passed hides its message; one that failed shows it. */
    private fun show(check: String, message: TextView, passed: Boolean) {
        results[check] = passed
        // GONE for a pass, so the hidden message takes no space.
        message.visibility = if (passed) View.GONE else View.VISIBLE
        message.setText(R.string.troubleshoot_check_failed)
    }

    private fun sendReport() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Sends the results as they stand, with pending checks as null; a failure of any kind
            // shows the default error text.
            val sent = runCatching { client.api.sendReport(results).isSuccessful }.getOrDefault(false)
            binding.reportLabel.setText(if (sent) R.string.report_sent else R.string.oops_default_message)
        }
    }

    private fun openPage(url: String) {
        // WebViewActivity receives the page title and the URL as extras.
        startActivity(Intent(requireContext(), WebViewActivity::class.java).putExtra("title", getString(R.string.support_center)).putExtra("url", url))
    }

    private companion object {
        const val HELP_URL = "https://support.app.example/support/solutions/articles/notifications"
        const val SUPPORT_URL = "https://support.app.example/support/tickets/new"
    }
}
