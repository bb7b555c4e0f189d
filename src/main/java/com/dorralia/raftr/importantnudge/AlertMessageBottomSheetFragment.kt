/*
 * Shows a list of alert messages in a bottom sheet. The companion factories put the messages in
 * the arguments bundle and set the callbacks on the instance, and onViewCreated then builds the
 * list from those arguments. The adapter passes each action tap to actionCallback, and the dismiss
 * button runs dismissCallback before closing the sheet. The list factory sets both callbacks,
 * while the single-message factory sets only the action callback, which also hides the count
 * label.
 */
package com.dorralia.raftr.importantnudge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentAlertMessageBinding
import com.dorralia.raftr.importantnudge.adapter.AlertMessagesAdapter
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils

class AlertMessageBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentAlertMessageBinding
    private var alertMessages: List<AlertMessage>? = null
    /**
     * The lambda reads actionCallback when a tap happens, not when the adapter is built, so the
     * value that newInstance assigns later is the one called.
     */
    private val adapter = AlertMessagesAdapter { message -> actionCallback?.invoke(message) }
    private var actionCallback: ((AlertMessage) -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentAlertMessageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callbacks, so it closes at once.
        if (actionCallback == null) {
            dismiss()
            return
        }
        setupUi()
    }

    private fun setupUi() {
        // The list comes back from the Serializable that newInstance stored; a missing entry gives
        // null, which the count and list code below treat as zero messages.
        alertMessages = requireArguments().getSerializable(MESSAGES) as List<AlertMessage>?
        alertMessages?.forEach { alertMessage ->
            if (alertMessage.link.isNullOrEmpty() == false) {
                val urlChecked: String = DataUtils.checkForScheme(alertMessage.link)
                URLUtil.isValidUrl(urlChecked)
            }
        }
        ThemeUtils.setTextColor(binding.dismissButton, ColorHelper.getPrimaryColor())
        // The size is passed twice: once to pick the plural form and once as the format argument,
        // so three messages pick the plural form for 3 and show the number 3.
        binding.messagesCount.text = resources.getQuantityString(
            R.plurals.alert_messages_count,
            alertMessages?.size ?: 0,
            alertMessages?.size ?: 0
        )

        // Only the list factory sets dismissCallback, so a sheet built for a single message shows
        // no count.
        if (dismissCallback == null) {
            binding.messagesCount.visibility = View.GONE
        }

        val dividerItemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)?.let {
            dividerItemDecoration.setDrawable(it)
        }

        binding.messagesList.addItemDecoration(dividerItemDecoration)
        binding.messagesList.adapter = adapter
        // Passing true drops any earlier rows and redraws the whole list instead of appending.
        adapter.updateList(alertMessages ?: emptyList(), true)

        binding.dismissButton.setOnClickListener {
            onDismissAlert()
        }
    }

    private fun onDismissAlert() {
        // The callback runs first, then dismiss closes the sheet whether or not a callback was
        // set.
        dismissCallback?.invoke()
        dismiss()
    }

    companion object {
        private const val MESSAGES = "messages"
        /**
         * The callbacks live only on this instance and not in the bundle, so only the messages
         * survive when the system recreates the fragment.
         */
        fun newInstance(alertMessages: ArrayList<AlertMessage>, actionCallback: (AlertMessage) -> Unit, dismissCallback: () -> Unit): AlertMessageBottomSheetFragment {
            val bundle = Bundle()
            bundle.putSerializable(MESSAGES, alertMessages)
            val fragment = AlertMessageBottomSheetFragment()
            fragment.actionCallback = actionCallback
            fragment.dismissCallback = dismissCallback
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Wraps the one message in an ArrayList so setupUi reads the same list form; with no
         * dismissCallback, the dismiss button only closes the sheet.
         */
        fun newInstance(alertMessage: AlertMessage, actionCallback: (AlertMessage) -> Unit): AlertMessageBottomSheetFragment {
            val alertMessages = ArrayList<AlertMessage>()
            alertMessages.add(alertMessage)
            val bundle = Bundle()
            bundle.putSerializable(MESSAGES, alertMessages)
            val fragment = AlertMessageBottomSheetFragment()
            fragment.actionCallback = actionCallback
            fragment.arguments = bundle
            return fragment
        }
    }
}
