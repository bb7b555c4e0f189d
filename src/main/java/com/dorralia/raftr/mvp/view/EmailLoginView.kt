/*
 * Runs the email-and-password login screen. The init block sets up the toolbar and attaches the
 * text watchers, a shared focus listener and the click handlers, and initView then applies
 * community theming and can lock in a known email. Both text watchers feed validateLoginFields,
 * which shows the login button only when the email matches DataUtils.EMAIL_PATTERN and a password
 * is present; that button posts an EmailPasswordConfirmedEvent on the bus. The other links leave
 * the screen by starting ForgotPasswordActivity or LoginInputActivity, and the eye button flips
 * isPasswordVisible between masked and plain text.
 */
package com.dorralia.raftr.mvp.view

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.ForgotPasswordActivity
import com.dorralia.raftr.activities.LoginInputActivity
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityEmailLoginBinding
import com.dorralia.raftr.events.EmailPasswordConfirmedEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import java.util.Locale

class EmailLoginView(activity: BaseActivity, bus: Bus, private val binding: ActivityEmailLoginBinding) :
        ActivityView(activity, bus) {

    /**
     * Starts false, matching a masked password field; each toggle click flips it after swapping
     * the transformation method.
     */
    private var isPasswordVisible = false

    init {
        activity.setSupportActionBar(binding.toolbar)
        // supportActionBar!! relies on setSupportActionBar above having installed the toolbar; the
        // title is hidden and only the up arrow is shown.
        activity.supportActionBar!!.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // The back arrow is tinted with the community primary color before it is set as the up
        // indicator.
        val navDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_nav_back)
        ThemeUtils.tintResource(navDrawable, ColorHelper.primaryColor)
        activity.supportActionBar!!.setHomeAsUpIndicator(navDrawable)

        // Shows the clear button while the email has text and revalidates after every edit,
        // including the programmatic setText calls in initView and onClearClicked.
        binding.emailInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    binding.clearEmailButton.visibility = View.VISIBLE
                } else {
                    binding.clearEmailButton.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable) {
                validateLoginFields()
            }
        })

        // One listener serves both fields, and anything other than emailInput is treated as the
        // password field; the cast assumes the listener is attached only to EditTexts. A focused
        // field gets its icon tinted with the primary color. On blur, an empty field falls back to
        // the untinted drawable and a filled one is tinted with the background color.
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            val editText: EditText = v as EditText
            if (hasFocus) {
                if (editText == binding.emailInput) {
                    ThemeUtils.setEditCompoundDrawable(
                        activity,
                        editText,
                        R.drawable.ic_notification_email_outline,
                        ColorHelper.primaryColor
                    )
                } else {
                    ThemeUtils.setEditCompoundDrawable(
                        activity,
                        editText,
                        R.drawable.ic_password_solid,
                        ColorHelper.primaryColor
                    )
                }
            } else {
                if (editText == binding.emailInput) {
                    if (editText.text.isEmpty()) {
                        editText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_notification_email_outline,
                            0,
                            0,
                            0
                        )
                    } else {
                        ThemeUtils.setEditCompoundDrawable(
                            activity,
                            editText,
                            R.drawable.ic_notification_email_outline,
                            ColorHelper.backgroundColor
                        )
                    }
                } else {
                    if (editText.text.isEmpty()) {
                        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password_solid, 0, 0, 0)
                    } else {
                        ThemeUtils.setEditCompoundDrawable(
                            activity,
                            editText,
                            R.drawable.ic_password_solid,
                            ColorHelper.backgroundColor
                        )
                    }
                }
            }
        }

        binding.emailInput.onFocusChangeListener = focusListener
        binding.passwordInput.onFocusChangeListener = focusListener

        binding.passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                validateLoginFields()
            }
        })

        // The email is lowercased with Locale.ROOT so that locale-specific case rules, such as the
        // Turkish dotted i, cannot change the address; the password is sent exactly as typed.
        binding.loginButton.setOnClickListener {
            bus.post(
                EmailPasswordConfirmedEvent(
                    binding.emailInput.text.toString().lowercase(Locale.ROOT),
                    binding.passwordInput.text.toString()
                )
            )
        }

        binding.clearEmailButton.setOnClickListener { onClearClicked() }
        binding.loginMethodMessage.setOnClickListener { onForgotPasswordClicked() }
        binding.togglePasswordButton.setOnClickListener { onTogglePasswordVisibilityClicked() }
        binding.phoneLink.setOnClickListener { onPhoneLinkClicked() }
    }

    fun initView(
            community: Community?,
            email: String?,
            verifiedPhone: Boolean
    ) {
        setCommunityTheme(community)

        // A known email is locked in. setText fires the email watcher, which makes the clear
        // button visible, so hiding that button has to come after setText. The caret is placed at
        // the end. A null email never gets here because TextUtils.isEmpty treats null as empty.
        if (!TextUtils.isEmpty(email)) {
            binding.emailInput.setText(email)
            binding.emailInput.setSelection(email?.length ?: 0)
            binding.emailInput.isEnabled = false
            binding.clearEmailButton.visibility = View.GONE
        }

        // The phone login link is offered only when verifiedPhone is true.
        binding.phoneLink.visibility = if (verifiedPhone) View.VISIBLE else View.GONE
    }

    private fun setCommunityTheme(community: Community?) {
        // Unlike EmailInputView, a missing community or logo just skips the image instead of
        // throwing.
        community?.logo?.let {
            loadUsingSharp(
                    it.url,
                    binding.communityImage,
                    R.dimen.sharp_square_thumbnail_size,
                    activity!!
            )
        }
        ThemeUtils.setEditCompoundDrawable(
                activity!!,
                binding.emailInput,
                R.drawable.ic_notification_email_outline,
                ColorHelper.primaryColor
        )
        ThemeUtils.setTextColor(binding.title, ColorHelper.backgroundColor)
        ThemeUtils.resetEditTextCursorColor(activity!!, binding.emailInput)
        ThemeUtils.setEditTextHighlightColor(binding.emailInput, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(activity!!, binding.passwordInput)
        ThemeUtils.setEditTextHighlightColor(binding.passwordInput, ColorHelper.primaryColor)

        ThemeUtils.setBackgroundTintListColor(binding.loginButton, ColorHelper.primaryColor)

        // The text is split into two colored ranges: characters 0 to 10 take the background color
        // and 12 to the end take the primary color, leaving character 11 uncolored. For a
        // 30-character string that is 0–10, then 12–29. The string needs at least 12 characters or
        // setSpan throws, and Color.parseColor throws on an unparseable color string.
        val loginSpan: Spannable = SpannableString(activity!!.getString(R.string.forgot_your_password))
        loginSpan.setSpan(
                ForegroundColorSpan(Color.parseColor(ColorHelper.backgroundColor)),
                0, 11,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        loginSpan.setSpan(
                ForegroundColorSpan(Color.parseColor(ColorHelper.primaryColor)),
                12, loginSpan.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.loginMethodMessage.text = loginSpan

        // Same split as the forgot-password text, with the same 12-character minimum.
        val phoneSpan: Spannable = SpannableString(activity!!.getString(R.string.optional_phone_number))
        phoneSpan.setSpan(
            ForegroundColorSpan(Color.parseColor(ColorHelper.backgroundColor)),
            0, 11,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        phoneSpan.setSpan(
            ForegroundColorSpan(Color.parseColor(ColorHelper.primaryColor)),
            12, phoneSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.phoneLink.text = phoneSpan
    }

    /**
     * setText fires both email watcher callbacks, so clearing also hides the login button through
     * validateLoginFields.
     */
    fun onClearClicked() {
        binding.emailInput.setText("")
        binding.clearEmailButton.visibility = View.GONE
    }

    /**
     * The login button is visible only when the email is non-empty and matches EMAIL_PATTERN after
     * root-locale lowercasing (the same form posted on login) and the password is non-empty. For
     * example, a matching email with an empty password leaves the button gone.
     */
    private fun validateLoginFields() {
        val validEmailField =
                !TextUtils.isEmpty(binding.emailInput.text) && DataUtils.EMAIL_PATTERN.matcher(
                        binding.emailInput.text.toString().lowercase(Locale.ROOT)).matches()

        binding.loginButton.visibility =
                if (validEmailField && !TextUtils.isEmpty(binding.passwordInput.text)) {
                        View.VISIBLE
        } else {
                View.GONE
        }
    }

    private fun onForgotPasswordClicked() {
        val intent = Intent(activity, ForgotPasswordActivity::class.java)
        // The raw email text, not lowercased, is passed under the "email" extra.
        intent.putExtra("email", binding.emailInput.text.toString())
        activity!!.startActivity(intent)
    }

    private fun onPhoneLinkClicked() {
        val intent = Intent(activity, LoginInputActivity::class.java)
        // Opens LoginInputActivity with the "phone" flag set to true.
        intent.putExtra("phone", true)
        activity!!.startActivity(intent)
    }

    private fun onTogglePasswordVisibilityClicked() {
        // From the masked state (false), the transformation is removed to show plain text, the
        // icon switches to visible and the flag becomes true; the next click restores
        // PasswordTransformationMethod. After each swap the caret is moved to the end of the
        // password.
        if (isPasswordVisible) {
            binding.passwordInput.transformationMethod = PasswordTransformationMethod()
            binding.togglePasswordButton.setImageResource(R.drawable.ic_visibility_off_solid)
        } else {
            binding.passwordInput.transformationMethod = null
            binding.togglePasswordButton.setImageResource(R.drawable.ic_visibility_on_solid)
        }
        binding.passwordInput.setSelection(binding.passwordInput.text.length)
        isPasswordVisible = !isPasswordVisible
    }
}
