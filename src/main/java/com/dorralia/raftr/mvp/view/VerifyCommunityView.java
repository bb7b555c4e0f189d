/*
 * Drives a check-your-email screen in three variants. initializeView shows the confirmation
 * message, while setDomainRequestMessages and setPasswordResetRequestMessages swap in their own
 * texts and also set goBack. That flag decides whether the back button returns to the previous
 * screen or restarts at GetStartedActivity. Colors come from ColorHelper, and logos are loaded
 * through loadUsingSharp.
 */
package com.dorralia.raftr.mvp.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import com.squareup.otto.Bus;
import com.dorralia.raftr.R;
import com.dorralia.raftr.api.entities.profile.Community;
import com.dorralia.raftr.base.ActivityView;
import com.dorralia.raftr.base.BaseActivity;
import com.dorralia.raftr.getStarted.GetStartedActivity;
import com.dorralia.raftr.utils.ColorHelper;
import com.dorralia.raftr.utils.KtImageUtilsKt;
import com.dorralia.raftr.utils.ThemeUtils;

public class VerifyCommunityView extends ActivityView {

    @BindView(R.id.confirm_email_message)
    TextView confirmEmailMessage;
    @BindView(R.id.check_mail_label)
    TextView checkMailMessage;
    @BindView(R.id.open_mail_button)
    View openMailButton;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.letter_logo)
    ImageView communityImage;

    /**
     * Stays false when only initializeView runs, so back leaves this flow for GetStartedActivity.
     * It is set true by the domain request and password reset variants.
     */
    private boolean goBack;

    public VerifyCommunityView(BaseActivity activity, Bus bus) {
        super(activity, bus);
        getActivity().setSupportActionBar(toolbar);
        getActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setCommunityTheme(Community community) {
        // A null community skips only the logo; the tints and text colors below are still applied.
        if (community != null) {
            KtImageUtilsKt.loadUsingSharp(community.getLogo().getUrl(), communityImage, R.dimen.sharp_square_thumbnail_size, getActivity());
        }
        ThemeUtils.Companion.setImageTintColor(backButton, ColorHelper.INSTANCE.getPrimaryColor());
        ThemeUtils.Companion.setTextColor(checkMailMessage, ColorHelper.INSTANCE.getBackgroundColor());
        ThemeUtils.Companion.setTextColor(confirmEmailMessage, ColorHelper.INSTANCE.getBackgroundColor());
        ThemeUtils.Companion.setBackgroundTintListColor(openMailButton, ColorHelper.INSTANCE.getPrimaryColor());
    }

    public void initializeView(Community community, String email) {
        setCommunityTheme(community);
        confirmEmailMessage.setText(getActivity().getString(R.string.confirm_your_email, email));
    }

    @OnClick(R.id.open_mail_button)
    public void onOpenEmailClicked() {
        // ACTION_MAIN with CATEGORY_APP_EMAIL opens an email app's main screen rather than
        // composing a message. The chooser, with an empty title, lets the user pick among several
        // mail apps.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_EMAIL);
        getActivity().startActivity(Intent.createChooser(intent, ""));
    }

    public void setDomainRequestMessages(String url, String email) {
        // TextUtils.isEmpty treats null and an empty string the same, so without a URL the current
        // logo stays.
        if (!TextUtils.isEmpty(url)) {
            KtImageUtilsKt.loadUsingSharp(url, communityImage, R.dimen.sharp_square_thumbnail_size, getActivity());
        }
        checkMailMessage.setText(R.string.thanks_well_take_a_look);
        confirmEmailMessage.setText(getActivity().getString(R.string.were_verifying_email, email));
        // Only this variant hides the open-mail button; the password reset variant leaves it as it
        // is.
        openMailButton.setVisibility(View.GONE);
        backButton.setImageResource(R.drawable.ic_nav_back);
        goBack = true;
    }

    public void setPasswordResetRequestMessages(String url, String email) {
        if (!TextUtils.isEmpty(url)) {
            KtImageUtilsKt.loadUsingSharp(url, communityImage, R.dimen.sharp_square_thumbnail_size, getActivity());
        }
        checkMailMessage.setText(R.string.check_your_mail);
        confirmEmailMessage.setText(getActivity().getString(R.string.we_sent_an_email, email));
        backButton.setImageResource(R.drawable.ic_nav_back);
        goBack = true;
    }

    @OnClick(R.id.back_button)
    public void onBackPressed() {
        if (goBack){
            getActivity().onBackPressed();
        }else{
            // Starts GetStartedActivity and finishes this activity, so this screen is not left
            // behind it in the back stack.
            Intent intent = new Intent(getActivity(), GetStartedActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }
}
