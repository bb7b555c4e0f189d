package com.dorralia.raftr.editnotificationsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.FragmentNotificationPreferenceOptionsBinding
import com.dorralia.raftr.notificationSettings.PreferenceOptionsAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Lists a preference's options with the current one marked; a tap reports the preference and the
 * chosen option id, then closes the sheet. The callback lives in the instance, so a recreated
 * sheet is not restored.
 */
class NotificationPreferenceOptionsBottomSheetFragment(
    private val notificationPreference: NotificationsPreference,
    private val onClicked: (NotificationsPreference, Int) -> Unit
) : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentNotificationPreferenceOptionsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentNotificationPreferenceOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.title.text = notificationPreference.name
        val adapter = PreferenceOptionsAdapter { value ->
            onClicked(notificationPreference, value)
            dismiss()
        }
        adapter.updateList(notificationPreference.options.orEmpty())
        adapter.setRadioList(true)
        notificationPreference.value?.let { adapter.setSelectedValue(it) }
        binding.optionsList.adapter = adapter
    }
}
