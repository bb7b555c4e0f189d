/*
 * Chains a login with the stored mail and password into a fetch of the own profile, then posts one
 * success or failure event on the bus.
 */
package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Once the email is verified, logs in with the credentials stored at sign-up. */
class VerifyCommunityModel : BaseModel() {

    class VerifiedLoginEvent(val profile: Profile)
    class VerifiedLoginFailedEvent(val message: String?)

    fun logInVerified() {
        val api = RaftrApiService.getInstance()
        /**
         * Missing stored credentials become empty strings, so the request is still sent.
         */
        compositeSubscription.add(api.logIn(mapOf("email" to raftrData.mail.orEmpty(), "password" to raftrData.password.orEmpty()))
            .flatMap { response ->
                raftrData.token = response.token
                // The token is saved before the profile request starts. It stays saved even if
                // that request then fails.
                api.myProfileObservable
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Profile>() {
                override fun onNext(profile: Profile) {
                    // The profile is only posted here and is not written to raftrData.
                    bus.post(VerifiedLoginEvent(profile))
                }

                override fun onError(e: Throwable) {
                    // An error from either the login or the profile fetch ends here.
                    bus.post(VerifiedLoginFailedEvent(e.message))
                }
            }))
    }
}
