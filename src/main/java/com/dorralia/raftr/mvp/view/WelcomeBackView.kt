/*
 * Builds the welcome-back screen for a user whose account is still cached: it greets them, shows
 * their avatar and colours the screen from the community theme. The constructor wires the terms
 * message and two buttons, and setUserInfo fills in the profile later. The buttons post
 * ReLoginEvent or ClearCachedUserEvent on the Otto bus rather than acting themselves, so whatever
 * subscribes decides what continuing or switching accounts does.
 */
package com.dorralia.raftr.mvp.view

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.squareup.otto.Bus
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.ActivityView
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ActivityWelcomeBackBinding
import com.dorralia.raftr.events.welcomeback.ClearCachedUserEvent
import com.dorralia.raftr.events.welcomeback.ReLoginEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Holds the binding so setUserInfo can reach the same views that the init block wired.
 */
class WelcomeBackView(activity: BaseActivity, bus: Bus, private val binding: ActivityWelcomeBackBinding) : ActivityView(activity, bus) {

    init {
        setTermsAndPrivacyMessage(activity, binding.tosPpMessage)

        // Continuing with the cached account and switching account are both only bus posts; this
        // view keeps no login state.
        binding.continueButton.setOnClickListener { bus.post(ReLoginEvent()) }
        binding.changeAccountLink.setOnClickListener { bus.post(ClearCachedUserEvent()) }

    }

    fun setUserInfo(profile: Profile) {
        // The theme is applied first so the greeting text colour and the "change account" spans
        // are set before the profile data appears.
        setCommunityTheme()
        // Greets the user by the first word of their name
        binding.welcomeMessage.text = activity!!.getString(R.string.welcome_back_user, if (profile.name.isEmpty()) "" else profile.name.split(" ".toRegex()).toTypedArray()[0])
        val url = profile.profileImage.url

        // The avatar is loaded through loadUsingSharp at the square profile size; a null activity
        // makes the !! throw here and on the greeting above.
        loadUsingSharp(url, binding.userImage, R.dimen.sharp_square_profile_size, activity!!)
    }

    private fun setCommunityTheme() {
        ThemeUtils.setTextColor(binding.welcomeMessage, ColorHelper.getBackgroundColor())

        ThemeUtils.setBackgroundTintListColor(binding.continueButton, ColorHelper.getPrimaryColor())

        val changeSpan = activity!!.getString(R.string.not_you_change)
        val ssb = SpannableString(changeSpan)
        val themeColor = Color.parseColor(ColorHelper.getBackgroundColor())
        // The colours split the string at fixed offsets: indices 0–7 take the background colour,
        // index 8 gets no span, and index 9 to the end takes the primary colour, so the string
        // must be at least 9 characters or setSpan throws.
        ssb.setSpan(ForegroundColorSpan(themeColor), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val primaryColor = Color.parseColor(ColorHelper.getPrimaryColor())
        ssb.setSpan(ForegroundColorSpan(primaryColor), 9, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.changeAccountLink.text = ssb

    }

    companion object {

        /**
         * Lives in the companion so any Activity can build the same terms line without a
         * WelcomeBackView.
         */
        fun setTermsAndPrivacyMessage(activity: Activity, termsAndPrivacyMessage: TextView) {
            val termsOfUse = activity.getString(R.string.terms_of_use)
            val termsAndPrivacy = activity.getString(R.string.privacy_policy_title)

            val stringBuilder = SpannableStringBuilder()
            stringBuilder.append(activity.getString(R.string.terms_message))
            stringBuilder.append(" ")
            stringBuilder.append(termsOfUse)
            // The start is measured right after the append, so the span covers only the title: a
            // 26-character message plus a space and a 5-character title gives a length of 32 and a
            // span from 27 to 32.
            stringBuilder.setSpan(
                termsOfUseSpan(activity),
                stringBuilder.length - termsOfUse.length,
                stringBuilder.length, 0
            )
            stringBuilder.append(" ")
            stringBuilder.append(activity.getString(R.string.and))
            stringBuilder.append(" ")
            stringBuilder.append(termsAndPrivacy)
            stringBuilder.setSpan(
                privacyPolicySpan(activity),
                stringBuilder.length - termsAndPrivacy.length,
                stringBuilder.length, 0
            )

            // LinkMovementMethod lets the TextView pass taps to clickable spans; without it they
            // would be drawn but not respond.
            termsAndPrivacyMessage.movementMethod = LinkMovementMethod.getInstance()
            termsAndPrivacyMessage.setText(stringBuilder, TextView.BufferType.SPANNABLE)
        }
    }
}
