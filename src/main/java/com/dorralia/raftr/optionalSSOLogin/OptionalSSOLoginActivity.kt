/*
 * Shows a login choice screen for a community passed in the launching intent, offering single
 * sign-on, password login and, when the intent says the phone number is verified, phone login.
 * onCreate reads the intent extras, wires the click listeners and applies the community theme
 * through setCommunityTheme before any button is used. The community read in onCreate is shared by
 * the SSO button's URL and the extras handed to GetStartedActivity. No presenter or view model
 * backs the screen.
 */
package com.dorralia.raftr.optionalSSOLogin

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.LoginInputActivity
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityOptionalSsoLoginBinding
import com.dorralia.raftr.getStarted.GetStartedActivity
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import java.io.Serializable
import java.util.Locale

class OptionalSSOLoginActivity : BaseActivityKt() {

    lateinit var binding: ActivityOptionalSsoLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOptionalSsoLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Inside this block, bundle is the launching Intent, so every extra below is read from it.
        intent?.let { bundle ->
            with(binding) {
                backArrow.setOnClickListener {
                    finish()
                }
                // The community may be absent. Then no theme is applied, the SSO button keeps its
                // layout text with no click listener, and the password flow still forwards a null
                // community.
                val community = bundle.getSerializableExtra("community") as Community?
                community?.let {
                    setCommunityTheme(community)
                    // Only the first character is upper-cased, with the root locale so the result
                    // does not depend on device language, e.g. "river" becomes "River".
                    ssoButton.text = getString(R.string.sso_key, community.name.replaceFirstChar {
                        it.toString().uppercase(Locale.ROOT)
                    })
                    ssoButton.setOnClickListener {
                        // Opens an external browser on a redirect URL built from the community's
                        // pk.
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://restapi.service.example/api/community/${community.pk}/sso_redirect/")))
                    }
                }

                passwordButton.setOnClickListener {
                    val intent = Intent(this@OptionalSSOLoginActivity, GetStartedActivity::class.java)
                    // The email extra is forwarded under a different key, and it may be null if
                    // the launching intent lacked it.
                    intent.putExtra("emailSelected", bundle.getStringExtra("email"))
                    intent.putExtra("community", community as Serializable?)
                    startActivity(intent)
                }

                phoneLink.setOnClickListener {
                    onPhoneLinkClicked()
                }
                // The extra defaults to false, so a missing flag hides the phone link.
                phoneLink.visibility = if (!bundle.getBooleanExtra("verified_phone_number", false))
                    View.GONE else View.VISIBLE
            }
        }
    }

    private fun onPhoneLinkClicked() {
        val intent = Intent(this, LoginInputActivity::class.java)
        intent.putExtra("phone", true)
        startActivity(intent)
    }

    private fun setCommunityTheme(community: Community) {
        with(binding) {
            ThemeUtils.setImageTintColor(backArrow, ColorHelper.getPrimaryColor())
            community.logo?.let {
                loadUsingSharp(it.url, communityImage, R.dimen.sharp_square_profile_size, this@OptionalSSOLoginActivity)
            }
            ThemeUtils.setTextColor(loginMessage, ColorHelper.getBackgroundColor())
            ThemeUtils.setBackgroundTintListColor(ssoButton, ColorHelper.getPrimaryColor())
            ThemeUtils.setTextColor(passwordButton, ColorHelper.getPrimaryColor())
            ThemeUtils.setBackgroundTintListColor(
                passwordButton,
                ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor())
            )

            // The string is coloured in two parts: characters 0 to 10 in the background colour and
            // index 12 to the end in the primary colour. Character 11 gets no span, and the string
            // must be at least 12 characters long or setSpan fails.
            val spannable = SpannableString(getString(R.string.optional_phone_number))
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor(ColorHelper.getBackgroundColor())),
                0,
                11,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor(ColorHelper.getPrimaryColor())),
                12,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            phoneLink.text = spannable
        }
    }

    /**
     * This screen supplies no presenter.
     */
    override fun getBasePresenter(): BasePresenter? {
        return null
    }

    /**
     * This screen supplies no view model either.
     */
    override val viewModel: BaseViewModel? get() {
        return null
    }
}
