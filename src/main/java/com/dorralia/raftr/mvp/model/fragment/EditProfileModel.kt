/*
 * Fetches the own profile and uploads or removes its picture. All three calls yield a Profile and
 * share call, which stores it with raftrData.setOwnProfile and posts ProfileUpdated, or posts
 * ProfileUpdateFailed on error. The imageChanged flag passes through to the event, so receivers
 * can tell a picture change from a plain fetch.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.content.Context
import android.net.Uri
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.utils.FileUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The own profile being edited: fetched fresh, and its picture uploaded or removed. */
class EditProfileModel : BaseFragmentModel() {

    /**
     * imageChanged is false only for fetchProfile; both picture operations pass true.
     */
    class ProfileUpdated(val profile: Profile, val imageChanged: Boolean)
    class ProfileUpdateFailed(val message: String?)

    fun fetchProfile() = call(RaftrApiService.getInstance().myProfileObservable, false)

    /** Uploads the cropped picture, then makes it the profile image. */
    fun uploadProfileImage(context: Context, uri: Uri) {
        val api = RaftrApiService.getInstance()
        /**
         * getImageFromMemory runs on the calling thread before subscription. updateUser runs only
         * after the upload succeeds and receives the new image's pk as imageId.
         */
        call(api.uploadImage(FileUtils.getImageFromMemory(context, uri))
            .flatMap { image -> api.updateUser(EditProfileData().apply { imageId = image.pk }) }, true)
    }

    /**
     * Patches image_id with a null value and uploads nothing.
     */
    fun removeProfileImage() =
        call(RaftrApiService.getInstance().patchOwnProfile(mapOf("image_id" to GsonForceNull<Int>(null))), true)

    private fun call(observable: Observable<Profile>, imageChanged: Boolean) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Profile>() {
                override fun onNext(profile: Profile) {
                    raftrData.setOwnProfile(profile)
                    bus.post(ProfileUpdated(profile, imageChanged))
                }

                override fun onError(e: Throwable) {
                    bus.post(ProfileUpdateFailed(e.message))
                }
            }))
    }
}
