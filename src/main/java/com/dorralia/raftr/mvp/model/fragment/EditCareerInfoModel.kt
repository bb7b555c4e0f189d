/*
 * Saves the career fields of the own profile, or its class year, and runs company and industry
 * searches for the pickers. Each save sends one request, then onSaved stores the returned profile
 * through raftrData before posting ProfileSaved. Searches and saves share call, which runs on the
 * io scheduler, delivers on the main thread and posts SaveFailed for any error, including a failed
 * search.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.api.entities.profile.CareerInfo
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.search.SearchCompaniesSuccessEvent
import com.dorralia.raftr.events.search.SearchIndustriesSuccessEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Saves the career part of the own profile or its class year; searches companies and industries. */
class EditCareerInfoModel : BaseFragmentModel() {

    class ProfileSaved(val profile: Profile)
    class SaveFailed(val message: String?)

    var communitySettings: HashMap<String, Boolean>? = null
    /**
     * Must be set before saveClassYear, which sends it as text; left at 0 it goes out as "0".
     */
    var classYear = 0

    fun searchCompanies(query: String) {
        // Only the first page of up to LIMIT matches is fetched, with no paging state kept; the
        // industry search works the same way.
        call(RaftrApiService.getInstance().searchCompanies(query, 1, LIMIT)) { result: PagedResult<Company> ->
            bus.post(SearchCompaniesSuccessEvent(result.result))
        }
    }

    fun searchIndustries(query: String) {
        call(RaftrApiService.getInstance().searchIndustries(query, 1, LIMIT)) { result: PagedResult<Industry> ->
            bus.post(SearchIndustriesSuccessEvent(result.result))
        }
    }

    /** Empty texts clear the field on the profile. */
    fun saveCareerInfo(careerInfo: CareerInfo) {
        // All four keys go out on every save, so a null company or industry in careerInfo is sent
        // as a null id just like an emptied job title.
        val fields = mapOf(
            "job_title" to GsonForceNull(careerInfo.jobTitle?.ifEmpty { null }),
            "job_department" to GsonForceNull(careerInfo.jobDepartment?.ifEmpty { null }),
            "company_id" to GsonForceNull(careerInfo.company?.pk),
            "industry_id" to GsonForceNull(careerInfo.industry?.pk)
        )
        call(RaftrApiService.getInstance().patchOwnProfile(fields)) { onSaved(it) }
    }

    fun saveClassYear() {
        // This save goes through updateUser with EditProfileData rather than the patch map used by
        // saveCareerInfo; both answers are a Profile handled by onSaved.
        call(RaftrApiService.getInstance().updateUser(EditProfileData(classYear = classYear.toString()))) { onSaved(it) }
    }

    private fun onSaved(profile: Profile) {
        // Stored before posting, so receivers of ProfileSaved already find the new profile in
        // raftrData.
        raftrData.setOwnProfile(profile)
        bus.post(ProfileSaved(profile))
    }

    private fun <T : Any> call(observable: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(SaveFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
