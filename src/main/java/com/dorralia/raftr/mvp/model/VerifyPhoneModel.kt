/*
 * Each request goes through call, which subscribes on the io scheduler, delivers on the main
 * thread and turns any failure into VerifyPhoneFailedEvent. phone must be set before sendCode,
 * verifyCode or logIn, because each one puts it in its request body. Of the public calls, only
 * logIn writes stored state: first the token, then the profile.
 */
package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Sends a code to a phone number and checks it: for sign-up or for a number of the own profile
 * the number is verified; otherwise the code logs the user in.
 */
class VerifyPhoneModel : BaseModel() {

    class CodeSentEvent
    class PhoneVerifiedEvent
    class PhoneLoggedInEvent(val profile: Profile)
    class VerifyPhoneFailedEvent(val message: String?)

    var phone: String? = null
    var email: String? = null
    var password: String? = null
    var community: Community? = null
    var persona: Persona? = null
    var invitationCode: String? = null

    /**
     * True once any token is stored. That includes the moment after logIn's first step, even if
     * the profile fetch then fails.
     */
    val isLoggedIn: Boolean
        get() = !raftrData.token.isNullOrEmpty()

    /**
     * A null phone is put into the map unchanged.
     */
    fun sendCode() = call(RaftrApiService.getInstance().sendPhoneCode(mapOf("number" to phone))) { bus.post(CodeSentEvent()) }

    fun verifyCode(code: String) =
        call(RaftrApiService.getInstance().verifyPhoneCode(mapOf("number" to phone, "code" to code))) { bus.post(PhoneVerifiedEvent()) }

    fun logIn(code: String) {
        val api = RaftrApiService.getInstance()
        // flatMap replaces the login response with the profile stream, so onResult receives a
        // Profile.
        call(api.logInWithPhone(mapOf("number" to phone, "code" to code)).flatMap { response ->
            raftrData.token = response.token
            api.myProfileObservable
        }) { profile ->
            raftrData.setOwnProfile(profile)
            bus.post(PhoneLoggedInEvent(profile))
        }
    }

    /**
     * The T : Any bound excludes nullable results, which RxJava 2 cannot emit.
     */
    private fun <T : Any> call(observable: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(VerifyPhoneFailedEvent(e.message))
                }
            }))
    }
}
