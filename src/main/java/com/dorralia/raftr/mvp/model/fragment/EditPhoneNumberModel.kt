/*
 * Holds the state for editing the user's phone number and runs the API calls behind it, reporting
 * each outcome by posting an event on the bus instead of returning a value. Every request runs on
 * the io scheduler, delivers on the main thread and is kept in compositeSubscription.
 * savePhoneNumber creates a number when phone is null and edits it otherwise. A successful create
 * or edit also pushes the result into HomeViewModel, but only once initViewModel has run. Deleting
 * clears phone, so the next save creates again.
 */
package com.dorralia.raftr.mvp.model.fragment


import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.MyProfileReceivedEvent
import com.dorralia.raftr.events.userprofile.PhoneNumberInvalidEvent
import com.dorralia.raftr.events.userprofile.PhoneNumberSaveFailedEvent
import com.dorralia.raftr.events.userprofile.PhoneNumberSavedEvent
import com.dorralia.raftr.utils.NetworkUtils
import com.dorralia.raftr.viewmodel.HomeViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.Response

import timber.log.Timber

class EditPhoneNumberModel : BaseFragmentModel() {

    /**
     * Set only by the myProfile fetch, so reading it before MyProfileReceivedEvent arrives throws
     * because it is lateinit.
     */
    lateinit var userProfile: Profile
        private set
    var phone: Phone? = null
    var joinedCommunities: ArrayList<Community>? = null
    var shouldVerify = false
    var allowSmsAnnouncements = false
    var hideOnCommunitiesIds: List<Int> = ArrayList()
    private var viewModel: HomeViewModel? = null

    var phoneTypes: List<String> = ArrayList()
        private set

    /**
     * Reading this property starts a new profile request each time and yields Unit. The profile
     * arrives later through userProfile. A failure posts PhoneNumberSaveFailedEvent, the same
     * event as a failed save, so listeners cannot tell the two apart by event type.
     */
    val myProfile: Unit
        get() {
            compositeSubscription.add(RaftrApiService.getInstance()
                    .myProfileObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<Profile>() {
                        override fun onError(e: Throwable) {
                            Timber.e(e)
                            bus.post(PhoneNumberSaveFailedEvent())
                        }

                        override fun onNext(response: Profile) {
                            userProfile = response
                            bus.post(MyProfileReceivedEvent())
                        }
                    }))
        }

    /**
     * Must be called before a save for setFieldValue to run, since the callbacks use viewModel?.
     * and skip it while it is null.
     */
    fun initViewModel(activity: AppCompatActivity) {
        viewModel = ViewModelProvider(activity).get(HomeViewModel::class.java)
    }

    fun fetchPhoneTypes() {
        compositeSubscription.add(RaftrApiService.getInstance()
                .phoneTypes
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<String>>() {
                    // There is no onError override here, so a failed fetch leaves phoneTypes at
                    // its previous value, an empty list at first.
                    override fun onNext(response: PagedResult<String>) {
                        phoneTypes = response.result
                    }
                }))
    }

    /**
     * The argument is sent only on create. An edit sends the stored this.phone under its pk, so
     * callers must change this.phone itself before saving an edit.
     */
    fun savePhoneNumber(phone: Phone) {
        if (this.phone == null) {
            createPhoneNumber(phone)
        } else {
            editPhoneNumber()
        }
    }

    private fun createPhoneNumber(userPhone: Phone) {
        compositeSubscription.add(RaftrApiService.getInstance()
                .createPhoneNumber(userPhone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Phone>() {
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        showErrorDialog(NetworkUtils.getErrorType(e))
                    }

                    override fun onNext(response: Phone) {
                        // Keeping the server's copy gives phone its pk, which makes the next save
                        // an edit and lets deletePhoneNumber run.
                        phone = response
                        viewModel?.setFieldValue("Phone", response)
                        bus.post(PhoneNumberSavedEvent())
                    }
                }))
    }

    private fun editPhoneNumber() {
        compositeSubscription.add(RaftrApiService.getInstance()
                .editPhoneNumber(phone!!.pk, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Phone>() {
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        showErrorDialog(NetworkUtils.getErrorType(e))
                    }

                    override fun onNext(response: Phone) {
                        // Unlike create, phone is not replaced with the response, so it keeps the
                        // locally edited object.
                        viewModel?.setFieldValue("Phone", response)
                        bus.post(PhoneNumberSavedEvent())
                    }
                }))
    }

    /**
     * Only the reason is used and the JSON body is ignored. For example, InvalidPhoneNumber posts
     * PhoneNumberInvalidEvent, and any other reason posts PhoneNumberSaveFailedEvent.
     */
    private fun showErrorDialog(error: Pair<NetworkUtils.ErrorReason, JSONObject>) {
        if (error.first == NetworkUtils.ErrorReason.InvalidPhoneNumber) {
            bus.post(PhoneNumberInvalidEvent())
        } else {
            bus.post(PhoneNumberSaveFailedEvent())
        }
    }

    /**
     * Throws at call time if phone is null, before any request is made. Success posts
     * PhoneNumberSavedEvent, the same event as a save, and clears phone so a later save creates a
     * new number.
     */
    fun deletePhoneNumber() {
        compositeSubscription.add(RaftrApiService.getInstance()
                .deletePhoneNumber(phone!!.pk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Response<Void>>() {
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        bus.post(PhoneNumberSaveFailedEvent())
                    }

                    override fun onNext(response: Response<Void>) {
                        phone = null
                        bus.post(PhoneNumberSavedEvent())
                    }
                }))
    }
}
