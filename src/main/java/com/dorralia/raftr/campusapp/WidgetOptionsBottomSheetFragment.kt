/*
 * Shows a bottom sheet of actions for a widget, where each of six rows is shown only if its flag
 * was passed to the constructor. Tapping a shown row runs that row's optional callback and then
 * closes the sheet. The binding is inflated in onCreateView and used in onViewCreated, so the view
 * must exist before any row is set up.
 */
package com.dorralia.raftr.campusapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentWidgetOptionsBottomSheetBinding

/**
 * Options and callbacks are kept only in constructor fields. proxyName and loginFor fill the
 * open_in and enter_login_for string resources. A null callback still lets its row dismiss the
 * sheet.
 */
class WidgetOptionsBottomSheetFragment(
    private val isOpenInVisible: Boolean = false,
    private val proxyName: String? = null,
    private var callbackOpenIn: (() -> Unit)? = null,
    private var isEnterLoginVisible: Boolean = false,
    private var loginFor: String? = null,
    private var callbackEnterLogin: (() -> Unit)? = null,
    private var isRefreshVisible: Boolean = false,
    private var callbackRefresh: (() -> Unit)? = null,
    private var isCopyEmailVisible: Boolean = false,
    private var callbackCopyEmail: (() -> Unit)? = null,
    private var isExportAppointmentVisible: Boolean = false,
    private var callbackExportAppointment: (() -> Unit)? = null,
    private var isContactSupportVisible: Boolean = false,
    private var callbackContactSupport: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentWidgetOptionsBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentWidgetOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.apply {
            // Only rows with a true flag are made visible and get a listener. Rows with a false
            // flag keep the layout's own visibility and do nothing on tap.
            if (isOpenInVisible) {
                openIn.visibility = View.VISIBLE
                openIn.text = getString(R.string.open_in, proxyName)
                openIn.setOnClickListener {
                    openInClicked()
                }
            }
            if (isEnterLoginVisible) {
                enterLogin.visibility = View.VISIBLE
                enterLogin.text = getString(R.string.enter_login_for, loginFor)
                enterLogin.setOnClickListener { enterLoginClicked() }
            }
            if (isRefreshVisible) {
                refresh.visibility = View.VISIBLE
                refresh.setOnClickListener { refreshClicked() }
            }
            if (isCopyEmailVisible) {
                copyEmail.visibility = View.VISIBLE
                copyEmail.setOnClickListener { copyEmailClicked() }
            }
            if (isExportAppointmentVisible) {
                exportAppointment.visibility = View.VISIBLE
                exportAppointment.setOnClickListener { exportAppointmentClicked() }
            }
            if (isContactSupportVisible) {
                contactSupport.visibility = View.VISIBLE
                contactSupport.setOnClickListener { contactSupportClicked() }
            }

        }
    }

    /**
     * The callback runs before dismiss(), so the sheet closes after the action whether or not a
     * callback was supplied. The five handlers below follow the same order.
     */
    private fun openInClicked() {
        callbackOpenIn?.invoke()
        dismiss()
    }

    private fun enterLoginClicked() {
        callbackEnterLogin?.invoke()
        dismiss()
    }

    private fun refreshClicked() {
        callbackRefresh?.invoke()
        dismiss()
    }

    private fun copyEmailClicked() {
        callbackCopyEmail?.invoke()
        dismiss()
    }

    private fun exportAppointmentClicked() {
        callbackExportAppointment?.invoke()
        dismiss()
    }

    private fun contactSupportClicked() {
        callbackContactSupport?.invoke()
        dismiss()
    }
}
