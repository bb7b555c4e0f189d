/*
 * Backs a screen that edits either the career fields or the class year of the own profile. Company
 * and industry searches go to the model, and their results return on the Otto bus to fill bottom
 * sheets; a picked item is written into the view. The class year is kept in model.classYear, set
 * by populateClassYear or by the year dialog. Each save raises the wait overlay, and the model
 * answers with ProfileSaved or SaveFailed. On success the callback from initialize runs and the
 * screen backs out.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.app.AlertDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.CareerInfo
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.AdvancedSearchItemSelectionBottomSheetDismissedEvent
import com.dorralia.raftr.events.search.SearchCompaniesEvent
import com.dorralia.raftr.events.search.SearchCompaniesSuccessEvent
import com.dorralia.raftr.events.search.SearchCompanySelectedEvent
import com.dorralia.raftr.events.search.SearchIndustriesEvent
import com.dorralia.raftr.events.search.SearchIndustriesSuccessEvent
import com.dorralia.raftr.events.search.SearchIndustrySelectedEvent
import com.dorralia.raftr.events.userprofile.EditClassYearEvent
import com.dorralia.raftr.events.userprofile.SaveFieldValueEvent
import com.dorralia.raftr.events.userprofile.SaveValueEvent
import com.dorralia.raftr.mvp.model.fragment.EditCareerInfoModel
import com.dorralia.raftr.mvp.view.fragment.EditCareerInfoView
import com.google.gson.Gson
import com.squareup.otto.Subscribe
import java.util.Calendar

/** Edits the career fields or the class year of the own profile, then goes back. */
class EditCareerInfoPresenter(
    private val model: EditCareerInfoModel,
    private val view: EditCareerInfoView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Null until initialize runs; onProfileSaved skips it while it is null.
     */
    private var onCommunitySettingsEdited: (() -> Unit)? = null

    fun initialize(communitySettings: HashMap<String, Boolean>?, onCommunitySettingsEdited: () -> Unit) {
        model.communitySettings = communitySettings
        this.onCommunitySettingsEdited = onCommunitySettingsEdited
    }

    fun populateCareerFields(careerInfo: CareerInfo?) {
        view.populateCareerInfo(careerInfo)
    }

    fun populateClassYear(graduationYear: Int) {
        model.classYear = graduationYear
        // The education view is set up before it is filled with the own profile and the year.
        view.setUpEducationView()
        view.updateProfileCareerInfo(model.getOwnProfile())
        view.updateClassYearInfo(graduationYear)
    }

    @Subscribe
    fun onSearchCompanies(event: SearchCompaniesEvent) = model.searchCompanies(event.query)

    @Subscribe
    fun onSearchIndustries(event: SearchIndustriesEvent) = model.searchIndustries(event.query)

    @Subscribe
    fun onCompaniesFound(event: SearchCompaniesSuccessEvent) = view.populateCompaniesBottomSheet(event.companies)

    @Subscribe
    fun onIndustriesFound(event: SearchIndustriesSuccessEvent) = view.populateIndustriesBottomSheet(event.industries)

    @Subscribe
    fun onCompanySelected(event: SearchCompanySelectedEvent) {
        // A null selection leaves the company field as it was.
        event.company?.let { view.setCompany(it) }
    }

    @Subscribe
    fun onIndustrySelected(event: SearchIndustrySelectedEvent) {
        // Likewise, a null industry changes nothing.
        event.industry?.let { view.setIndustry(it) }
    }

    @Subscribe
    fun onSheetDismissed(event: AdvancedSearchItemSelectionBottomSheetDismissedEvent) =
        view.setupAdvancedSearchItemSelectionBottomSheetDismissed()

    /** Offers the years from 60 years back to 8 years ahead. */
    @Subscribe
    fun onEditClassYear(event: EditClassYearEvent) {
        // The list is built from the device's current year each time the dialog opens. For a
        // current year Y, it runs from Y+8 down to Y-60, newest first, which is 69 entries.
        val current = Calendar.getInstance().get(Calendar.YEAR)
        val years = (current + 8 downTo current - 60).toList()
        // The tapped row index maps straight into years because the labels are made from the same
        // list in the same order. Picking a year only stores and shows it; nothing is saved until
        // a SaveValueEvent arrives.
        AlertDialog.Builder(view.activity)
            .setTitle(R.string.class_year)
            .setItems(years.map { it.toString() }.toTypedArray()) { dialog, which ->
                model.classYear = years[which]
                view.updateClassYear(years[which])
                dialog.dismiss()
            }
            .show()
    }

    @Subscribe
    fun onSaveCareerInfo(event: SaveFieldValueEvent) {
        showWaitOverlay()
        // The event's value is CareerInfo as a JSON string, parsed with Gson before it is handed
        // to the model.
        model.saveCareerInfo(Gson().fromJson(event.value, CareerInfo::class.java))
    }

    @Subscribe
    fun onSaveClassYear(event: SaveValueEvent) {
        showWaitOverlay()
        // No year is passed here; this presenter keeps the chosen year only in model.classYear.
        model.saveClassYear()
    }

    @Subscribe
    fun onProfileSaved(event: EditCareerInfoModel.ProfileSaved) {
        closeWaitOverlay()
        // The callback runs before the back press that leaves the screen.
        onCommunitySettingsEdited?.invoke()
        view.activity.onBackPressed()
    }

    @Subscribe
    fun onSaveFailed(event: EditCareerInfoModel.SaveFailed) {
        closeWaitOverlay()
        // The model's message is shown when it has one; otherwise the generic text is used.
        view.showEditError(event.message ?: view.activity.getString(R.string.oops_default_message))
    }
}
