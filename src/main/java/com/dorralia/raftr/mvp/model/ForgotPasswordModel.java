/*
 * Sends a password-reset request for an email address and reports the outcome on the event bus.
 * The address is kept so the caller can show it afterwards.
 */
package com.dorralia.raftr.mvp.model;

import com.dorralia.raftr.api.CustomDisposableObserver;
import com.dorralia.raftr.api.RaftrApiService;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.base.BaseModel;
import com.dorralia.raftr.events.forgotpassword.ResetPasswordFailedEvent;
import com.dorralia.raftr.events.forgotpassword.ResetPasswordSuccessEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class ForgotPasswordModel extends BaseModel {

    private String email;

    public void resetPassword(final String email) {
        // Stored before the request goes out, so getEmail returns it whether the request succeeds
        // or fails.
        this.email = email;
        Disposable disposable = RaftrApiService.getInstance().resetPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CustomDisposableObserver<ResponseBody>() {

                    @Override
                    public void onError(Throwable e) {
                        // The failure event carries no detail, so every error, network or server,
                        // looks the same to listeners.
                        getBus().post(new ResetPasswordFailedEvent());
                    }

                    @Override
                    public void onNext(ResponseBody resetPasswordResponse) {
                        // The response body is not read; any successful response counts as
                        // success.
                        getBus().post(new ResetPasswordSuccessEvent());
                    }
                });
        compositeSubscription.add(disposable);
    }

    public String getEmail() {
        return email;
    }

    /**
     * Reads the stored profile from the shared data held by the base class.
     */
    @Override
    public Profile getOwnProfile() {
        return raftrData.getOwnProfile();
    }
}
