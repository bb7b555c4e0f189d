/*
 * Drives a profile edit screen that works either as a career form (title, employer, department,
 * industry) or as an education form (school, class year), posting user actions on the event bus
 * and taking results back through its public methods. Taps on the employer or industry areas post
 * empty-query search events; results arrive through the populate methods, which open one selection
 * bottom sheet and then append to it. Picking an item through setCompany or setIndustry closes the
 * sheet and stores a JobEntity, which onSaveCareerClicked later serialises with the form text. The
 * company, industry and bottom sheet fields are the shared state, and the save button only gets a
 * career handler once populateCareerInfo runs.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.JobEntity
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.CareerInfo
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.databinding.FragmentEditCareerInfoBinding
import com.dorralia.raftr.events.search.SearchCompaniesEvent
import com.dorralia.raftr.events.search.SearchIndustriesEvent
import com.dorralia.raftr.events.userprofile.EditClassYearEvent
import com.dorralia.raftr.events.userprofile.SaveFieldValueEvent
import com.dorralia.raftr.events.userprofile.SaveValueEvent
import com.dorralia.raftr.events.userprofile.ShowOnCommunityClickEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.AdvancedSearchItemSelectionBottomSheetFragment

/**
 * The fragment argument is nullable, but the non-null assertion throws if null is passed, so
 * callers must supply a fragment.
 */
class EditCareerInfoView(fragment: BaseFragment?, private val binding: FragmentEditCareerInfoBinding) :
    BaseFragmentView(fragment!!, binding) {

    /**
     * Grey used for unfocused field icons and highlights, as a "#RRGGBB" string.
     */
    private val iconColor: String
    private val iconColorHighlight: String

    //Career Info
    private lateinit var etCareerTitle: EditText
    private lateinit var etEmployer: EditText
    private lateinit var etIndustry: EditText
    private lateinit var etDepartment: EditText
    /**
     * Set from populateCareerInfo or a sheet selection, and sent on save only while the employer
     * field has text.
     */
    private var company: JobEntity? = null
    private var industry: JobEntity? = null
    /**
     * Non-null only while a selection sheet is open, so the populate methods can tell whether to
     * create a sheet or append to the current one.
     */
    private var advancedSearchItemSelectionBottomSheet: AdvancedSearchItemSelectionBottomSheetFragment? =
        null
    private val atwCareerTitle = AfterTextWatcher()
    private val atwEmployer = AfterTextWatcher()
    private val atwDepartment = AfterTextWatcher()
    private val atwIndustry = AfterTextWatcher()
    private var careerInfo: CareerInfo? = null

    init {

        // The colour resource string has an alpha byte after '#'. Dropping the first three
        // characters and re-adding '#' turns an eight-digit "#AARRGGBB" value into "#RRGGBB".
        iconColor = "#" + activity.getString(R.color.grey).substring(3)
        iconColorHighlight = ColorHelper.getPrimaryColor()

        ThemeUtils.setViewBackgroundColor(binding.toolbar, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.saveButton, ColorHelper.getPrimaryColor())
        activity.setSupportActionBar(binding.toolbar)
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        activity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_nav_back)

        binding.industryClickableArea.setOnClickListener {
            // The empty query starts an unfiltered industry search; results come back through
            // populateIndustriesBottomSheet.
            bus.post(SearchIndustriesEvent(""))
        }

        binding.employerClickableArea.setOnClickListener {
            bus.post(SearchCompaniesEvent(""))
        }

        binding.showOnCommunityView.setOnClickListener {
            bus.post(ShowOnCommunityClickEvent())
        }
        setupTextChangedListeners()
    }

    /**
     * Each watcher enables save when its own new text or any of the other three fields is
     * non-empty, so the button stays enabled until all four are empty. For example, clearing the
     * title while the department still has text keeps it enabled.
     */
    private fun setupTextChangedListeners() {

        etCareerTitle = binding.careerTitleInput;
        atwCareerTitle.addEditText(etCareerTitle) {
            setupForSaveCareer(it.isNotEmpty() || etEmployer.length() > 0 || etDepartment.length() > 0 || etIndustry.length() > 0)
        }
        etEmployer = binding.employerInput;
        atwEmployer.addEditText(etEmployer) {
            setupForSaveCareer(it.isNotEmpty() || etCareerTitle.length() > 0 || etDepartment.length() > 0 || etIndustry.length() > 0)
        }
        etDepartment = binding.departmentInput;
        atwDepartment.addEditText(etDepartment) {
            setupForSaveCareer(it.isNotEmpty() || etEmployer.length() > 0 || etCareerTitle.length() > 0 || etIndustry.length() > 0)
        }
        etIndustry = binding.industryInput;
        atwIndustry.addEditText(etIndustry) {
            setupForSaveCareer(it.isNotEmpty() || etEmployer.length() > 0 || etDepartment.length() > 0 || etCareerTitle.length() > 0)
        }
    }

    private fun setupForSaveCareer(hasCareerInformation: Boolean) {
        binding.saveButton.isEnabled = hasCareerInformation
    }

    /**
     * Swaps the field icons and highlight colours on focus changes. Department has no icon, so
     * only its highlight changes.
     */
    fun setUpCareerInfoView() {
        binding.careerTitleInput.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                setupEditTextTheme(hasFocus, R.drawable.ic_icn_topic_jobs_grey, view as EditText)
            }

        binding.employerInput.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                setupEditTextTheme(
                    hasFocus,
                    R.drawable.ic_icn_topic_business_grey,
                    view as EditText
                )
                // When the employer field loses focus, the clickable area over it is shown again,
                // so the next tap posts a company search instead of editing text.
                if (!hasFocus) {
                    binding.employerClickableArea.visibility = View.VISIBLE
                }
            }

        binding.departmentInput.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                setupThemeDepartment(hasFocus)
            }

        binding.industryInput.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                setupEditTextTheme(
                    hasFocus,
                    R.drawable.ic_icn_topic_professional_grey,
                    view as EditText
                )
            }
    }

    /**
     * School icon is tinted with the background colour, while the highlight uses the grey set in
     * init.
     */
    fun setUpEducationView() {
        binding.editCareerInfoTitle.setText(activity.getString(R.string.education))
        ThemeUtils.setEditCompoundDrawable(
            activity, binding.schoolInput, R.drawable.ic_university_solid,
            ColorHelper.getBackgroundColor()
        )
        ThemeUtils.setEditTextHighlightColor(binding.schoolInput, iconColor)
    }

    fun updateProfileCareerInfo(profile: Profile) {
        binding.schoolInput.setText(profile.activeCommunity.displayName)
    }

    fun updateClassYearInfo(classYear: Int) {
        // A class year of 0 is treated as none: no save handler or year click handler is bound and
        // the input keeps its text.
        if (classYear != 0) {
            binding.saveButton.setOnClickListener {
                bus.post(SaveValueEvent())
            }

            binding.classYearInput.setText(classYear.toString())
            binding.classYearClickableArea.setOnClickListener {
                bus.post(EditClassYearEvent(classYear))
            }
        }
    }

    /**
     * Focused fields use the primary color, unfocused fields use grey.
     */
    private fun setupEditTextTheme(hasFocus: Boolean, icon: Int, et: EditText) {
        ThemeUtils.setEditCompoundDrawable(
            activity, et, icon, if (hasFocus)
                iconColorHighlight
            else
                iconColor
        )
        ThemeUtils.setEditTextHighlightColor(
            et, if (hasFocus)
                iconColorHighlight
            else
                iconColor
        )
    }

    private fun setupThemeDepartment(hasFocus: Boolean) {
        ThemeUtils.setEditTextHighlightColor(
            binding.departmentInput, if (hasFocus)
                iconColorHighlight
            else
                iconColor
        );
    }

    fun setCommunityVisibility(
        joinedCommunities: List<Community>,
        communityProfileSettings: HashMap<Int, CommunityProfileSettings>
    ) {
        // The row is hidden only with exactly one joined community; an empty list still shows it.
        if (joinedCommunities.size == 1) {
            binding.showOnCommunityView.visibility = View.GONE
        } else {
            binding.showOnCommunityView.visibility = View.VISIBLE
            //1. Pull from 'community_profile_settings' the 'isShowCareer' param and filter to get only 'true' 'isShowCareer'.
            //2. Count them
            //3. If count == 1, find that singular visible object's community ID, use that id to match.
            //4. Pull that community name from joinedCommunities for the ID, otherwise show the count
            var totalIsShowCareerTrue = 0
            var visibilityCommunityID: Int? = null
            // Counts settings with isShowCareer set and keeps the first such community id. Map
            // iteration order does not matter here, since the id is only used when the count is
            // one.
            for ((communityID, profileSettings) in communityProfileSettings) {
                if (profileSettings.isShowCareer) {
                    totalIsShowCareerTrue++
                    if (visibilityCommunityID == null) {
                        visibilityCommunityID = communityID
                    }
                }
            }
            // With a count of one, the label becomes that community's display name if it is found
            // among joinedCommunities; otherwise the label is left as it was. Counts of 0, 2 or
            // more use the plural string, for example the communities_count quantity for 3.
            if (totalIsShowCareerTrue == 1) {
                for (community in joinedCommunities) {
                    if (visibilityCommunityID != null && community.pk == visibilityCommunityID) {
                        binding.showCommunitiesLabel.text = community.displayName
                        break
                    }
                }
            } else {
                binding.showCommunitiesLabel.text = activity.resources.getQuantityString(
                    R.plurals.communities_count,
                    totalIsShowCareerTrue,
                    totalIsShowCareerTrue
                )
            }
        }
    }

    private fun onSaveCareerClicked() {
        // A stored company or industry is discarded when its input text is empty, so clearing a
        // field drops the selection.
        val company = company.takeIf { binding.employerInput.text.isNotEmpty() }
        val industry = industry.takeIf { binding.industryInput.text.isNotEmpty() }
        // Nothing is posted unless at least one value remains. Empty title and department with no
        // stored company or industry sends no event, even if employer text was typed but never
        // picked.
        if (binding.careerTitleInput.text.isNotEmpty() || binding.departmentInput.text.isNotEmpty() || company != null || industry != null) {
            val careerInfo = CareerInfo(
                binding.careerTitleInput.text.toString(),
                binding.departmentInput.text.toString(),
                company,
                industry
            )
            // The CareerInfo is posted as a JSON string, with empty title or department sent as
            // empty strings.
            bus.post(
                SaveFieldValueEvent(
                    Gson().toJson(
                        careerInfo,
                        CareerInfo::class.java
                    )
                )
            )
        }
    }

    fun setIndustry(industry: Industry) {
        // Expects an open sheet, since the helper asserts the sheet field is non-null before
        // dismissing it.
        hideAdvancedSearchItemSelectionBottomSheet()
        binding.industryInput.setText(industry.displayName)
        // Only pk and display name are kept, which is what CareerInfo carries on save.
        this.industry = JobEntity(industry.pk, industry.displayName)
    }

    fun setCompany(company: Company) {
        hideAdvancedSearchItemSelectionBottomSheet()
        binding.employerInput.setText(company.displayName)
        this.company = JobEntity(company.pk, company.displayName)
    }

    /**
     * Clearing the field after dismiss makes the next search result open a new sheet.
     */
    private fun hideAdvancedSearchItemSelectionBottomSheet() {
        ViewUtils.hideKeyboard(activity)
        advancedSearchItemSelectionBottomSheet!!.dismiss()
        advancedSearchItemSelectionBottomSheet = null
    }

    /**
     * The first result list creates the sheet in company mode and shows it. Later lists, for
     * example further pages, are appended to the open sheet.
     */
    fun populateCompaniesBottomSheet(companies: List<Company>?) {
        if (advancedSearchItemSelectionBottomSheet == null) {
            advancedSearchItemSelectionBottomSheet =
                AdvancedSearchItemSelectionBottomSheetFragment(AdvancedSearchItemSelectionBottomSheetFragment.COMPANY)
            advancedSearchItemSelectionBottomSheet!!.setCompanies(companies)
            advancedSearchItemSelectionBottomSheet!!.show(
                activity.supportFragmentManager,
                advancedSearchItemSelectionBottomSheet!!.tag
            )
        } else {
            advancedSearchItemSelectionBottomSheet!!.addCompanies(companies)
        }

    }

    fun populateIndustriesBottomSheet(industries: List<Industry>?) {
        if (advancedSearchItemSelectionBottomSheet == null) {
            advancedSearchItemSelectionBottomSheet =
                AdvancedSearchItemSelectionBottomSheetFragment(AdvancedSearchItemSelectionBottomSheetFragment.INDUSTRY)
            advancedSearchItemSelectionBottomSheet!!.setIndustries(industries)
            advancedSearchItemSelectionBottomSheet!!.show(
                activity.supportFragmentManager,
                advancedSearchItemSelectionBottomSheet!!.tag
            )
        } else {
            advancedSearchItemSelectionBottomSheet?.addIndustries(industries)
        }
    }

    /**
     * Switches the layout to career mode by showing the four career rows and hiding school and
     * class year.
     */
    fun populateCareerInfo(careerInfo: CareerInfo?) {
        binding.titleParent.visibility = View.VISIBLE
        binding.employerParent.visibility = View.VISIBLE
        binding.departmentParent.visibility = View.VISIBLE
        binding.industryParent.visibility = View.VISIBLE
        binding.schoolParent.visibility = View.GONE
        binding.classYearParent.visibility = View.GONE
        this.careerInfo = careerInfo

        careerInfo?.let {
            // Copying the stored entities lets a save that leaves employer and industry untouched
            // still send them.
            this.industry = careerInfo.industry
            this.company = careerInfo.company

            if (careerInfo.jobTitle != null)
                binding.careerTitleInput.setText(careerInfo.jobTitle)
            if (careerInfo.company != null)
                binding.employerInput.setText(careerInfo.company.displayName)
            if (careerInfo.industry != null)
                binding.industryInput.setText(careerInfo.industry.displayName)
            if (careerInfo.jobDepartment != null)
                binding.departmentInput.setText(careerInfo.jobDepartment)
        }
        // The career save handler is bound here, so saving career data only works after this call.
        binding.saveButton.setOnClickListener {
            onSaveCareerClicked()
        }
        setUpCareerInfoView()
    }

    /**
     * Called when the sheet is dismissed, so the next search result opens a new sheet instead of
     * appending to a closed one.
     */
    fun setupAdvancedSearchItemSelectionBottomSheetDismissed() {
        advancedSearchItemSelectionBottomSheet = null
        ViewUtils.hideKeyboard(activity)
    }

    /**
     * Does nothing when no sheet is open.
     */
    fun showCompanyDoneButton(company: Company?) {
        advancedSearchItemSelectionBottomSheet?.showCompanyDoneButton(company)
    }

    fun showIndustryDoneButton(industry: Industry?) {
        advancedSearchItemSelectionBottomSheet?.showIndustryDoneButton(industry)
    }

    /**
     * Unlike updateClassYearInfo, this enables save for any year and rebinds the click so the
     * editor opens with the new year.
     */
    fun updateClassYear(year: Int) {
        binding.saveButton.isEnabled = true
        binding.classYearInput.setText(year.toString())
        binding.classYearClickableArea.setOnClickListener {
            bus.post(EditClassYearEvent(year))
        }
    }

    fun showEditError(message: String?) {
        // The OK button only closes the dialog.
        ViewUtils.makeAlertDialog(activity, message, R.string.ok) { dialog, i -> dialog.dismiss() }
            .show()
    }
}
