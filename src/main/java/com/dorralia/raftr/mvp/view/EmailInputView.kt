/*
 * Drives the email-entry screen: initView wires the suggestions list, community theming, SSO
 * visibility and the button handlers, and each user action becomes an event posted on the bus
 * instead of being handled here. The screen's error state is split between two places.
 * showDomainWarning tints the input red and reveals the warning container. The clear button
 * restores the primary tint and hides that container again. ssoEnabled is public state that
 * initView only ever sets to true.
 */
package com.dorralia.raftr.mvp.view

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.EmailSuggestionsAdapter
import com.dorralia.raftr.api.entities.Demographic
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityEmailInputBinding
import com.dorralia.raftr.events.emailinput.MailConfirmedEvent
import com.dorralia.raftr.events.emailinput.RequestAddDomainEvent
import com.dorralia.raftr.events.emailinput.SSOLoginClickEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import java.util.Locale

/**
 * The nullable bus is asserted non-null before it reaches ActivityView, so constructing this view
 * with a null bus throws NullPointerException at once.
 */
class EmailInputView(activity: BaseActivity, bus: Bus?, private val binding: ActivityEmailInputBinding) :
        ActivityView(activity, bus!!) {

    /**
     * Stays false unless initView finds SSO enabled for the persona; nothing in this class sets it
     * back to false.
     */
    var ssoEnabled = false
    private var adapter: EmailSuggestionsAdapter? = null

    fun initView(
        community: Community?,
        demographic: Demographic?,
        persona: Persona?,
        codeInputFlag: Boolean,
        hideSuggestions: Boolean
    ) {
        // The adapter is built even when suggestions are hidden, and a null community gives it a
        // null domain list.
        adapter = EmailSuggestionsAdapter(community?.emailDomains)

            if (!hideSuggestions) {
                binding.suggestionsList.adapter = adapter
            }

            setCommunityTheme(community)

            binding.emailInput.addTextChangedListener(EmailInputTextWatcher(binding, this@EmailInputView))

            // persona!! is evaluated only when community is non-null. A null persona therefore
            // throws only together with a non-null community, and a null community skips the SSO
            // controls entirely.
            if (community?.isSSOEnabled(persona!!) == true) {
                binding.alternativeLoginTitle.visibility = View.VISIBLE
                binding.ssoLoginButton.visibility = View.VISIBLE
                ssoEnabled = true
            }

            binding.ssoLoginButton.setOnClickListener {
                bus.post(SSOLoginClickEvent())
            }

            // Undoes showDomainWarning as well as clearing the text: the red tint goes back to the
            // primary color, and the warning and suggestions are hidden.
            binding.clearEmailButton.setOnClickListener {
                ThemeUtils.setBackgroundTintListColor(binding.emailInput, ColorHelper.primaryColor)
                binding.emailInput.setText("")
                binding.clearEmailButton.visibility = View.GONE
                binding.suggestionsList.visibility = View.GONE
                binding.domainWarningContainer.visibility = View.GONE
            }

            binding.nextButton.setOnClickListener {
                // The confirmed email is lowercased with the root locale. The join request
                // below posts the raw text instead.
                bus.post(MailConfirmedEvent(binding.emailInput.text.toString().lowercase(Locale.ROOT)))
            }

            binding.requestToJoinButton.text = activity?.getString(R.string.request_to_join, community?.displayName)
            binding.requestToJoinButton.setOnClickListener {
                bus.post(RequestAddDomainEvent(binding.emailInput.text.toString()))
            }

            binding.backButton.setOnClickListener {
                activity!!.finish()
            }
        }

    private fun setCommunityTheme(community: Community?) {
        binding.run {
            community?.run {
                // logo!! throws when a non-null community has no logo. A null community skips the
                // image and name, but the tints below are still applied.
                loadUsingSharp(logo!!.url, communityImage, R.dimen.sharp_square_thumbnail_size, activity!!)
                communityName.text = displayName
            }

            ThemeUtils.setImageTintColor(backButton, ColorHelper.primaryColor)
            ThemeUtils.setTextColor(nextButton, ColorHelper.primaryColor)
            ThemeUtils.setTextColor(communityName, ColorHelper.backgroundColor)
            ThemeUtils.setTextColor(emailTitle, ColorHelper.backgroundColor)
            ThemeUtils.setEditCompoundDrawable(
                activity!!,
                emailInput,
                R.drawable.ic_notification_email_outline,
                ColorHelper.primaryColor
            )
            ThemeUtils.setBackgroundTintListColor(emailInput, ColorHelper.primaryColor)
            ThemeUtils.resetEditTextCursorColor(activity!!, emailInput)
            ThemeUtils.setTextColor(requestToJoinButton, ColorHelper.primaryColor)
            ThemeUtils.setBackgroundTintListColor(
                requestToJoinButton,
                ColorHelper.getTenPercentColor(ColorHelper.primaryColor)
            )
            ThemeUtils.setTextColor(alternativeLoginTitle, ColorHelper.backgroundColor)
            ThemeUtils.setBackgroundTintListColor(ssoLoginButton, ColorHelper.primaryColor)
        }
    }

    fun setEmail(email: String?) {
        binding.emailInput.setText(email)
    }

    /**
     * Uses the fixed alert_red resource rather than a ColorHelper theme color, so the warning
     * looks the same in every community theme.
     */
    fun showDomainWarning() {
        binding.run {
            emailInput.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(activity!!, R.color.alert_red))
            domainWarningContainer.visibility = View.VISIBLE
        }
    }
}
