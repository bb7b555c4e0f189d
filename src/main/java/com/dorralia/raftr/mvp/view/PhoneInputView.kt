package com.dorralia.raftr.mvp.view

import android.util.Patterns
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityPhoneInputBinding
import com.squareup.otto.Bus

/** The optional phone step of sign-up: next posts the number typed, skip posts none. */
class PhoneInputView(activity: BaseActivity, bus: Bus, private val binding: ActivityPhoneInputBinding) :
    ActivityView(activity, bus) {

    /** [phone] is null when the step is skipped. */
    class PhoneConfirmedEvent(val phone: String?)

    init {
        binding.backButton.setOnClickListener { activity.onBackPressed() }
        binding.nextButton.setOnClickListener {
            val phone = binding.phoneNumberInput.text.toString().trim()
            if (Patterns.PHONE.matcher(phone).matches()) bus.post(PhoneConfirmedEvent(phone))
            else binding.phoneNumberInput.error = activity.getString(com.dorralia.raftr.R.string.invalid_phone_number)
        }
        binding.skipButton.setOnClickListener { bus.post(PhoneConfirmedEvent(null)) }
    }
}
