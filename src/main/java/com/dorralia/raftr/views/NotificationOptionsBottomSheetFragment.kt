/*
 * Offers a single row that passes the notification's category id to
 * callbackShowNotificationsCategory and then closes the sheet. The title is hidden, and the row's
 * label names the notification type when one is present.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Options for one notification: manage the notifications of its category. */
class NotificationOptionsBottomSheetFragment(
    private val notification: Notification,
    private val callbackShowNotificationsCategory: (pageCategoryPk: String) -> Unit,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.visibility = View.GONE
        // Without a category id there is nothing to open, so the sheet stays empty with no rows.
        val categoryId = notification.categoryId ?: return
        val typeName = notification.notificationTypeName
        // A null or empty type name picks the generic label. Otherwise a name such as Mentions is
        // formatted into the manage_notification_type string.
        val label = if (typeName.isNullOrEmpty()) getString(R.string.manage_these_notifications)
        else getString(R.string.manage_notification_type, typeName)
        binding.optionsContainer.addOptionRow(label) {
            callbackShowNotificationsCategory(categoryId)
            dismiss()
        }
    }
}
