/*
 * Wires the phone code screen from a view binding. Verify posts CodeEnteredEvent with the trimmed
 * code, Resend posts ResendCodeEvent and Back returns. initView fills the message with the phone
 * number, and showCodeError puts a message on the code field.
 */
package com.dorralia.raftr.mvp.view

import com.dorralia.raftr.R
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityVerifyPhoneBinding
import com.squareup.otto.Bus

/** The code sent to a phone number: verify posts the code typed, resend asks for a new one. */
class VerifyPhoneView(activity: BaseActivity, bus: Bus, private val binding: ActivityVerifyPhoneBinding) :
    ActivityView(activity, bus) {

    class CodeEnteredEvent(val code: String)
    class ResendCodeEvent

    init {
        binding.backButton.setOnClickListener { activity.onBackPressed() }
        binding.verifyButton.setOnClickListener {
            val code = binding.codeInput.text.toString().trim()
            // A blank or all-space code posts nothing.
            if (code.isNotEmpty()) bus.post(CodeEnteredEvent(code))
        }
        binding.resendCodeButton.setOnClickListener { bus.post(ResendCodeEvent()) }
    }

    fun initView(phone: String?) {
        // A null phone fills the message with an empty string.
        binding.verifyPhoneMessage.text = activity.getString(R.string.we_sent_a_code, phone ?: "")
    }

    fun showCodeError(message: String?) {
        binding.codeInput.error = message
    }
}
