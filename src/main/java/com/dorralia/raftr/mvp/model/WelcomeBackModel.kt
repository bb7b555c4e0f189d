/*
 * Holds two separate requests. logIn chains the credential login into the own-profile fetch and
 * reports through the bus. updateFcmToken registers a push token and returns it through a
 * callback.
 */
package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Logs the cached user back in with the credentials biometrics unlocked: the token is stored as soon
 * as the login answers, then the fresh profile is fetched.
 */
class WelcomeBackModel : BaseModel() {

    class LoggedInEvent(val profile: Profile)
    class LogInFailedEvent(val message: String?)

    fun logIn(email: String, password: String) {
        val api = RaftrApiService.getInstance()
        compositeSubscription.add(api.logIn(mapOf("email" to email, "password" to password))
            .flatMap { response ->
                raftrData.token = response.token
                api.myProfileObservable
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Profile>() {
                override fun onNext(profile: Profile) {
                    // The credentials are stored only after both steps succeed, so a failed
                    // attempt keeps the previously stored ones.
                    raftrData.mail = email
                    raftrData.password = password
                    bus.post(LoggedInEvent(profile))
                }

                override fun onError(e: Throwable) {
                    // An error from either step ends here, and a token stored by a successful
                    // first step is not cleared.
                    bus.post(LogInFailedEvent(e.message))
                }
            }))
    }

    /**
     * Only success reaches onUpdated. No onError is overridden here, so failures get only
     * CustomDisposableObserver's own handling.
     */
    fun updateFcmToken(token: String, packageName: String, onUpdated: (String) -> Unit) {
        compositeSubscription.add(RaftrApiService.getInstance().updateFcmToken(token, packageName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<okhttp3.ResponseBody>() {
                // Passes back the token that was sent, not anything read from the response.
                override fun onNext(result: okhttp3.ResponseBody) = onUpdated(token)
            }))
    }
}
