/*
 * Drives a forgot-password screen using a data-binding object rather than bound fields. It sets
 * the toolbar as the action bar with a tinted back arrow, prefills and themes the email field, and
 * posts a SendPasswordResetEvent on the Otto bus when the user taps send. The clear button's
 * visibility follows whether the field has text, and the send button's follows whether the
 * lower-cased text fully matches DataUtils.EMAIL_PATTERN. initView must be called after
 * construction for the theme, prefill and watcher to be in place.
 */
package com.dorralia.raftr.mvp.view;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import java.util.Locale;

import androidx.core.content.ContextCompat;

import com.squareup.otto.Bus;
import com.dorralia.raftr.R;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.base.ActivityView;
import com.dorralia.raftr.base.BaseActivity;
import com.dorralia.raftr.databinding.ActivityForgotPasswordBinding;
import com.dorralia.raftr.events.forgotpassword.SendPasswordResetEvent;
import com.dorralia.raftr.utils.ColorHelper;
import com.dorralia.raftr.utils.DataUtils;
import com.dorralia.raftr.utils.KtImageUtilsKt;
import com.dorralia.raftr.utils.ThemeUtils;

public class ForgotPasswordView extends ActivityView {
    private final ActivityForgotPasswordBinding binding;

    public ForgotPasswordView(BaseActivity activity, Bus bus, ActivityForgotPasswordBinding binding) {
        super(activity, bus);
        this.binding = binding;

        // The toolbar must be installed as the support action bar before the following calls,
        // because each of them goes through getSupportActionBar().
        getActivity().setSupportActionBar(binding.toolbar);
        getActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);

        Drawable backButton = ContextCompat.getDrawable(getActivity(), R.drawable.ic_nav_back);

        // The arrow drawable is tinted with the primary colour before it is set as the up
        // indicator.
        ThemeUtils.Companion.tintResource(backButton, ColorHelper.INSTANCE.getPrimaryColor());
        getActivity().getSupportActionBar().setHomeAsUpIndicator(backButton);

        binding.clearEmailButton.setOnClickListener(v -> onClearClicked());
        binding.sendButton.setOnClickListener(v -> onNextClicked());

    }

    /**
     * The prefill is done before the watcher is attached, so the explicit checks below set the
     * initial button state instead of the watcher. Each call to initView adds another watcher.
     */
    public void initView(Profile profile, String email) {
        setCommunityTheme(profile);

        if (!TextUtils.isEmpty(email)) {
            // Locale.ROOT keeps lower-casing independent of the device language; for example, a
            // Turkish locale would map "I" to a dotless "ı".
            String lowerCaseEmail = email.toLowerCase(Locale.ROOT);
            binding.emailInput.setText(lowerCaseEmail);
            binding.clearEmailButton.setVisibility(View.VISIBLE);

            // Uses matches(), so the whole address must fit the pattern. A prefilled but invalid
            // email leaves send hidden while clear is shown.
            if (DataUtils.EMAIL_PATTERN.matcher(lowerCaseEmail).matches()) {
                binding.sendButton.setVisibility(View.VISIBLE);
            }
        }

        binding.emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clear is shown for any non-empty text, valid or not.
                if (charSequence.length() > 0) {
                    binding.clearEmailButton.setVisibility(View.VISIBLE);
                } else {
                    binding.clearEmailButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editable) && DataUtils.EMAIL_PATTERN.matcher(editable.toString().toLowerCase(Locale.ROOT)).matches()) {
                    binding.sendButton.setVisibility(View.VISIBLE);
                } else {
                    binding.sendButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setCommunityTheme(Profile profile) {
        // Each link of the chain is null-checked; a missing profile, community or logo just skips
        // the image, and the colours below are still applied.
        if(profile != null && profile.getActiveCommunity() != null && profile.getActiveCommunity().getLogo() != null){
            KtImageUtilsKt.loadUsingSharp(profile.getActiveCommunity().getLogo().getUrl(), binding.communityLogo, R.dimen.sharp_square_thumbnail_size, getActivity());
        }

        ThemeUtils.Companion.setTextColor(binding.sendButton, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.setTextColor(binding.title, ColorHelper.INSTANCE.getBackgroundColor());
        ThemeUtils.Companion.setTextColor(binding.message, ColorHelper.INSTANCE.getBackgroundColor());
        ThemeUtils.Companion.resetEditTextCursorColor(getActivity(), binding.emailInput);
        ThemeUtils.Companion.setEditTextHighlightColor(binding.emailInput, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.setEditCompoundDrawable(getActivity(), binding.emailInput, R.drawable.ic_notification_email_outline, ColorHelper.INSTANCE.getPrimaryColor());
    }

    private void onClearClicked() {
        // Emptying the text also fires the watcher, which hides the send button.
        binding.emailInput.setText("");
        binding.clearEmailButton.setVisibility(View.GONE);
    }

    private void onNextClicked() {
        // The address is lower-cased with Locale.ROOT before posting, the same form used for
        // validation.
        String email = binding.emailInput.getText().toString().toLowerCase(Locale.ROOT);
        bus.post(new SendPasswordResetEvent(email));
        // Writes the lower-cased address back so the field shows what was sent. The watcher
        // re-runs on this text and keeps send visible, because a lower-cased valid address still
        // matches.
        binding.emailInput.setText(email);
    }
}
