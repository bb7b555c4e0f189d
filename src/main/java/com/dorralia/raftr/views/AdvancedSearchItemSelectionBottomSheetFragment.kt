/*
 * A bottom sheet for choosing a class year, a company or an industry for advanced search, with the
 * mode fixed when it is built. Company and industry lists must be given through setCompanies or
 * setIndustries before the view is created; without a non-empty list no adapter is attached and
 * typing in the search field triggers nothing. Each search posts an event on the shared bus and
 * shows an empty adapter, which addCompanies or addIndustries then fill with results. A choice
 * reported through showCompanyDoneButton or showIndustryDoneButton is stored and posted when Done
 * is tapped, and dismissing posts a dismissed event.
 */
package com.dorralia.raftr.views

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.SearchCompanyAdapter
import com.dorralia.raftr.adapters.SearchIndustryAdapter
import com.dorralia.raftr.adapters.SimpleStringListAdapter
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.databinding.FragmentItemSelectionBottomSheetBinding
import com.dorralia.raftr.events.AddCompanyEvent
import com.dorralia.raftr.events.AdvancedSearchItemSelectionBottomSheetDismissedEvent
import com.dorralia.raftr.events.search.SearchCompaniesEvent
import com.dorralia.raftr.events.search.SearchCompanySelectedEvent
import com.dorralia.raftr.events.search.SearchIndustriesEvent
import com.dorralia.raftr.events.search.SearchIndustrySelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

/**
 * mode is matched against the companion constants; any other value leaves only the back button
 * wired.
 */
class AdvancedSearchItemSelectionBottomSheetFragment(private val mode: Int) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentItemSelectionBottomSheetBinding
    private var searchCompanyAdapter: SearchCompanyAdapter? = null
    private var searchIndustryAdapter: SearchIndustryAdapter? = null

    private var showRadio = false
    private var company: Company? = null
    private var industry: Industry? = null
    private var industries: List<Industry>? = null
    /**
     * Starts as an empty list and industries as null, so either mode shows no list until its
     * setter supplies a non-empty one.
     */
    private var companies: List<Company>? = ArrayList()
    /**
     * Holds the last search text, which the add row posts with AddCompanyEvent; it stays empty
     * until a search runs.
     */
    private var query = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Open the sheet fully expanded
        dialog!!.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheetInternal =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
        }

        binding = FragmentItemSelectionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ThemeUtils.setImageTintColor(binding.backButton, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.doneButton, ColorHelper.getPrimaryColor())

        // There is no else branch, so an unknown mode gets neither a list nor a Done listener.
        when (mode) {
            CLASS_YEAR -> {
                binding.search.visibility = View.GONE
                binding.itemList.adapter = SimpleStringListAdapter(getClassYearOptions())
            }
            COMPANY -> {
                // This check gates the adapter, the search callback and the keyboard together, not
                // just the list.
                if (companies != null && companies!!.isNotEmpty()) {
                    // Passed to the adapter so rows show radio buttons; onDismiss sets it back to
                    // false.
                    showRadio = true
                    searchCompanyAdapter = SearchCompanyAdapter(companies!!, showRadio)
                    binding.itemList.adapter = searchCompanyAdapter
                    binding.itemList.addOnScrollListener(object : RecyclerView.OnScrollListener() {})
                    // Empty queries are ignored, so clearing the field keeps whatever list is
                    // shown.
                    binding.search.setSearchCallback { query ->
                        if (query.isNotEmpty()) {
                            searchCompanies(query)
                        }
                    }
                    // The keyboard request runs on the main thread 500 ms after the view is set
                    // up, not at once.
                    Handler(Looper.getMainLooper()).postDelayed({
                        ViewUtils.showKeyboard(activity)
                    }, 500)
                }
                binding.addItemWrapper.setOnClickListener {
                    BusProvider.getInstance().post(AddCompanyEvent(query))
                }
                // Posts null if no company has come through showCompanyDoneButton yet.
                binding.doneButton.setOnClickListener {
                    BusProvider.getInstance().post(SearchCompanySelectedEvent(company))
                }
            }
            INDUSTRY -> {
                if (industries != null && industries!!.isNotEmpty()) {
                    showRadio = true
                    searchIndustryAdapter = SearchIndustryAdapter(industries!!, showRadio)
                    binding.itemList.adapter = searchIndustryAdapter
                    binding.itemList.addOnScrollListener(object : RecyclerView.OnScrollListener() {})
                    binding.search.setSearchCallback { query ->
                        if (query.isNotEmpty()) {
                            searchIndustries(query)
                        }
                    }
                    Handler(Looper.getMainLooper()).postDelayed({
                        ViewUtils.showKeyboard(activity)
                    }, 500)
                }
                // Industry mode wires no add row, unlike company mode.
                binding.doneButton.setOnClickListener {
                    BusProvider.getInstance().post(SearchIndustrySelectedEvent(industry))
                }
            }
        }
        binding.backButton.setOnClickListener { onBackClicked() }
    }

    private fun getClassYearOptions(): List<String> {
        val classYearOptions: MutableList<String> = ArrayList()
        // Both bounds are inclusive and years run newest first, so the list holds 101 entries from
        // Class of 2030 down to Class of 1930.
        for (i in MAX_YEAR downTo MIN_YEAR) {
            classYearOptions.add(getString(R.string.class_of, i))
        }
        return classYearOptions
    }

    private fun onBackClicked() {
        this.dismiss()
    }

    /**
     * The empty adapter clears the previous results at once; the new ones arrive later through
     * addCompanies.
     */
    private fun searchCompanies(query: String) {
        this.query = query
        binding.doneButton.visibility = View.GONE
        binding.addItemWrapper.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
        binding.addItemLabel.text = getString(R.string.add_to_list, query)
        searchCompanyAdapter = SearchCompanyAdapter(emptyList(), showRadio)
        binding.itemList.adapter = searchCompanyAdapter
        BusProvider.getInstance().post(SearchCompaniesEvent(query))
    }

    /**
     * Unlike searchCompanies, this neither stores nor shows an add row.
     */
    private fun searchIndustries(query: String) {
        this.query = query
        searchIndustryAdapter = SearchIndustryAdapter(emptyList(), showRadio)
        binding.doneButton.visibility = View.GONE
        binding.itemList.adapter = searchIndustryAdapter
        BusProvider.getInstance().post(SearchIndustriesEvent(query))
    }

    fun setCompanies(companies: List<Company>?) {
        this.companies = companies
    }

    fun addCompanies(companies: List<Company>?) {
        // Throws if no adapter exists, which is the case when the sheet opened without companies.
        searchCompanyAdapter!!.add(companies)
    }

    fun setIndustries(industries: List<Industry>?) {
        this.industries = industries
    }

    fun addIndustries(industries: List<Industry>?) {
        // Same precondition as addCompanies: an industry adapter must have been created in
        // onViewCreated.
        searchIndustryAdapter!!.add(industries)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        BusProvider.getInstance().post(AdvancedSearchItemSelectionBottomSheetDismissedEvent())
        showRadio = false
    }

    fun showCompanyDoneButton(company: Company?) {
        // A null choice hides Done, so a tap cannot post an empty selection after a deselect.
        binding.doneButton.visibility = if (company == null) View.GONE else View.VISIBLE
        this.company = company
        binding.addItemWrapper.visibility = View.GONE
        // Clearing the field leaves the current result list on screen, because empty queries never
        // start a search.
        binding.search.text = ""
    }

    fun showIndustryDoneButton(industry: Industry?) {
        binding.doneButton.visibility = if (industry == null) View.GONE else View.VISIBLE
        this.industry = industry
        binding.addItemWrapper.visibility = View.GONE
        binding.search.text = ""
    }

    companion object {
        const val CLASS_YEAR = 0
        const val COMPANY = 1
        const val INDUSTRY = 2
        /**
         * Inclusive bounds of the class year list built by getClassYearOptions.
         */
        private const val MIN_YEAR = 1930
        private const val MAX_YEAR = 2030
    }
}
