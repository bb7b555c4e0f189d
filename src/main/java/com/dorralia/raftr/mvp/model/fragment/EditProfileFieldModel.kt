/*
 * Saves one field of the own profile at a time. Name and bio go through updateUser, and every
 * other field goes through a one-key patch whose key is chosen from field. Every save goes through
 * call, which runs on the io scheduler, delivers on the main thread, stores the returned profile
 * with raftrData.setOwnProfile and then posts FieldSaved. Any error posts FieldSaveFailed instead.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.fragments.EditProfileFieldFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Saves one field of the own profile: name, bio, pronoun, a location or a social link. */
class EditProfileFieldModel : BaseFragmentModel() {

    class FieldSaved(val profile: Profile)
    class FieldSaveFailed(val message: String?)

    /**
     * Selects the key in saveValue and must be set before it; while it is null, saveValue sends
     * nothing.
     */
    var field: String? = null
    var value: String? = null
    var location: Location? = null
    var handles: SocialMediaHandles? = null
    var joinedCommunities: ArrayList<Community>? = null
    var communityProfileSettings: HashMap<Int, CommunityProfileSettings>? = null

    fun saveName(firstName: String, lastName: String) {
        call(RaftrApiService.getInstance().updateUser(EditProfileData(firstName = firstName, lastName = lastName)))
    }

    fun saveBio(bio: String) {
        call(RaftrApiService.getInstance().updateUser(EditProfileData().apply { this.bio = bio }))
    }

    /** Social links, the pronoun and the locations are single profile fields; empty clears them. */
    fun saveValue(value: String) {
        // Four fields have fixed keys, and any other non-null field is sent under its own
        // lowercased text. For example, a field string Instagram becomes the key instagram.
        val key = when (field) {
            EditProfileFieldFragment.PRONOUN -> "pronoun"
            EditProfileFieldFragment.NATIVE_LOCATION -> "native_place_id"
            EditProfileFieldFragment.RESIDENCE_LOCATION -> "residence_place_id"
            EditProfileFieldFragment.LINKED_IN -> "linkedin"
            null -> return
            else -> field!!.lowercase()
        }
        // An empty string is sent as null; any other value goes out as the given text, including
        // under the place id keys.
        call(RaftrApiService.getInstance().patchOwnProfile(mapOf(key to GsonForceNull(value.ifEmpty { null }))))
    }

    private fun call(observable: Observable<Profile>) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Profile>() {
                override fun onNext(profile: Profile) {
                    // The stored profile is replaced before the event, so FieldSaved receivers can
                    // read it from raftrData.
                    raftrData.setOwnProfile(profile)
                    bus.post(FieldSaved(profile))
                }

                override fun onError(e: Throwable) {
                    bus.post(FieldSaveFailed(e.message))
                }
            }))
    }
}
