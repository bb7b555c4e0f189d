/*
 * Uses one layout for both modes and switches the title and the keyboard on the phone extra, which
 * isPhone reads from the intent each time. Next normalizes the typed text. A phone number becomes
 * E.164 for VerifyPhoneActivity. An email is lowercased and pattern-checked for
 * GetStartedActivity. A bad value shows an error under the field instead.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.view.View
import androidx.core.widget.doAfterTextChanged
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityLoginInputBinding
import com.dorralia.raftr.getStarted.GetStartedActivity
import com.dorralia.raftr.utils.DataUtils
import java.util.Locale

/**
 * Asks how to log in: with the "phone" extra a phone number, which VerifyPhoneActivity sends a code
 * to and logs in with; otherwise an email, handed to the get-started screen.
 */
class LoginInputActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginInputBinding
    private val isPhone: Boolean get() = intent.getBooleanExtra("phone", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginInputBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        binding.title.setText(if (isPhone) R.string.log_in_with_phone else R.string.log_in_with_email)
        binding.loginInput.inputType = if (isPhone) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Typing hides any shown error and enables Next only for non-blank input.
        binding.loginInput.doAfterTextChanged {
            binding.inputError.visibility = View.GONE
            binding.nextButton.isEnabled = !it.isNullOrBlank()
        }
        binding.nextButton.setOnClickListener { onNextClicked() }
        trackPageViewed()
    }

    private fun onNextClicked() {
        val typed = binding.loginInput.text.toString().trim()
        if (isPhone) {
            // A number without a country code is read in the device's region. For example, with
            // region US, "(650) 555-1234" becomes "+16505551234". The call returns null when the
            // text is not a valid number.
            val number = PhoneNumberUtils.formatNumberToE164(typed, Locale.getDefault().country)
            if (number == null) {
                showError(R.string.invalid_phone_number)
                return
            }
            startActivity(Intent(this, VerifyPhoneActivity::class.java).putExtra("phone", number))
        } else {
            // Locale.ROOT keeps lowercasing independent of the device language, so under Turkish
            // "I" does not become a dotless i.
            val email = typed.lowercase(Locale.ROOT)
            // The text is lowercased before matching, so the pattern and the next screen see the
            // same text.
            if (!DataUtils.EMAIL_PATTERN.matcher(email).matches()) {
                showError(R.string.invalid_email)
                return
            }
            startActivity(Intent(this, GetStartedActivity::class.java).putExtra("emailSelected", email))
        }
    }

    private fun showError(message: Int) {
        binding.inputError.setText(message)
        binding.inputError.visibility = View.VISIBLE
    }

    override fun getPageName(): String = "Log In"

    override fun getBasePresenter(): BasePresenter? = null
}
