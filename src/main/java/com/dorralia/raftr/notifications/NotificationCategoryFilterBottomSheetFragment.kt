/*
 * Shows a bottom sheet of notification categories taken from the shared notificationCategories
 * list. When a row is tapped, it posts a FilterNotificationCategoryEvent with that entry on the
 * bus and closes the sheet.
 */
package com.dorralia.raftr.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentNotificationTypesBottomSheetBinding
import com.dorralia.raftr.events.notifications.FilterNotificationCategoryEvent
import com.dorralia.raftr.fragments.notificationCategories

class NotificationCategoryFilterBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentNotificationTypesBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentNotificationTypesBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list comes from a top-level value, so nothing has to be set on this sheet before it
        // is shown.
        val adapter = NotificationCategoryFilterAdapter(notificationCategories)
        adapter.callbackSelectType = { notificationCategory -> onNotificationCategorySelected(notificationCategory) }
        binding.typesList.adapter = adapter
    }

    /**
     * Returns null, so no view model is provided to the base class.
     */
    override fun getViewModel(): BaseViewModel? {
        return null
    }

    private fun onNotificationCategorySelected(notificationCategory: NotificationCategory) {
        bus.post(FilterNotificationCategoryEvent(notificationCategory))
        dismiss()
    }
}
