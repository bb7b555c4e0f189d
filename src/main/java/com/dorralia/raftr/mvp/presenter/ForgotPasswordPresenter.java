/*
 * Handles a password reset request. A send event shows a wait overlay and asks the model to reset
 * the given email. On failure the overlay closes and a generic error dialog appears. On success it
 * records an analytics action and opens VerifyCommunityActivity with extras marking a reset
 * request.
 */
package com.dorralia.raftr.mvp.presenter;

import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.dorralia.raftr.R;
import com.dorralia.raftr.activities.VerifyCommunityActivity;
import com.dorralia.raftr.analytics.Analytics;
import com.dorralia.raftr.analytics.account.TrackAccount;
import com.dorralia.raftr.base.BasePresenter;
import com.dorralia.raftr.events.forgotpassword.ResetPasswordFailedEvent;
import com.dorralia.raftr.events.forgotpassword.ResetPasswordSuccessEvent;
import com.dorralia.raftr.events.forgotpassword.SendPasswordResetEvent;
import com.dorralia.raftr.mvp.model.ForgotPasswordModel;
import com.dorralia.raftr.mvp.view.ForgotPasswordView;
import com.dorralia.raftr.utils.ViewUtils;

public class ForgotPasswordPresenter extends BasePresenter {
    private ForgotPasswordModel model;
    private ForgotPasswordView view;

    public ForgotPasswordPresenter(ForgotPasswordModel model, ForgotPasswordView view) {
        super(model, view);
        this.model = model;
        this.view = view;
    }

    @Override
    protected String getScreenNameForAnalytics() {
        // Fixed name under which this screen is reported to analytics.
        return "ForgotPasswordView";
    }

    public void initialize(String email) {
        // The view gets both the own profile and the email passed in, so it can fill the field
        // from either one.
        view.initView(model.getOwnProfile(), email);
    }

    @Subscribe
    public void onSendPasswordReset(SendPasswordResetEvent event) {
        // The overlay stays up until one of the reset events below closes it.
        showWaitOverlay();
        model.resetPassword(event.getEmail());
    }
    @Subscribe
    public void onResetPasswordFailed(ResetPasswordFailedEvent event) {
        closeWaitOverlay();
        ViewUtils.showErrorDialog(view.getActivity(), view.getActivity().getString(R.string.oops_default_message));
    }

    @Subscribe
    public void onResetPasswordSuccess(ResetPasswordSuccessEvent event) {
        closeWaitOverlay();
        trackPasswordResetAction();

        final Intent intent = new Intent(view.getActivity(), VerifyCommunityActivity.class);
        // The email comes from the model rather than the event. The extras are read by key, so
        // renaming one here breaks the receiving activity unless its keys change too.
        intent.putExtra("emailSelected", model.getEmail());
        intent.putExtra("isFromDeeplink", false);
        intent.putExtra("reset_request", true);

        view.getActivity().startActivity(intent);
    }

    private void trackPasswordResetAction(){
        // Records the own profile with a fixed action label and the source screen label.
        Analytics.with(view.getActivity())
                .track(TrackAccount.onPasswordResetAction(model.getOwnProfile(), "RESET_EMAIL_REQUEST", "Forgot Password"));
    }
}
