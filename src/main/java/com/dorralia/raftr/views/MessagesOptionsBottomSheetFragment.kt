/*
 * A bottom sheet with two message actions: marking all messages read, and opening notification
 * settings. Each click handler posts an event on the shared bus, records an analytics event and
 * then dismisses the sheet. The handlers fire only once onCreateView has bound them to the
 * inflated layout.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import butterknife.OnClick
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.events.messages.ClearAllUnreadMessagesEvent
import com.dorralia.raftr.events.messages.OpenNotificationSettingsEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import org.koin.android.ext.android.inject

class MessagesOptionsBottomSheetFragment : BottomSheetDialogFragment() {
    private val sharedPreferences: RaftrData by inject()
    /**
     * The profile is read from stored data on each access rather than cached in the fragment.
     */
    private val profile: Profile
        get() = sharedPreferences.ownProfile

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_messages_options, container, false)
        // Binding wires the @OnClick methods below to views in this layout; without it those
        // clicks do nothing.
        ButterKnife.bind(this, v)
        return v
    }

    @OnClick(R.id.mark_all_read)
    fun onMarkAsReadClicked() {
        // The sheet clears nothing itself; it posts a request on the shared bus for subscribers to
        // handle.
        BusProvider.getInstance().post(ClearAllUnreadMessagesEvent())
        Analytics.with(requireContext())
            .track(TrackChannels.onChatGroupReadStatusUpdated(
                profile,
                null,
                "MARK_ALL_READ",
                source = "Feed Personal Chat"))
        // The sheet dismisses after tracking, so requireContext above still has an attached
        // context.
        dismiss()
    }

    @OnClick(R.id.notifications_settings)
    fun onNotificationsSettingsClicked() {
        Analytics.with(requireContext())
            .track(TrackNotification.onNotificationSettingsViewed(sharedPreferences.ownProfile, "MENU_PERSONAL_CHAT"))
        BusProvider.getInstance().post(OpenNotificationSettingsEvent())
        // The settings screen opens through the posted event, not from here, so the sheet just
        // closes.
        dismiss()
    }
}
