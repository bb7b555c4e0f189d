/*
 * Shows an always-expanded bottom sheet for choosing a "shared by" profile from a searchable list.
 * A non-empty constructor list seeds the adapter, and tapping a row stores it in `picked`. Typing
 * a query swaps in an empty adapter and posts a search event on the bus. Results are expected back
 * through `addProfiles`, which appends to whatever adapter is current. Done posts the current pick
 * on the bus without dismissing; only the back button closes the sheet.
 */
package com.dorralia.raftr.views

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.SharedByAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.FragmentItemSelectionBottomSheetBinding
import com.dorralia.raftr.events.search.SearchSharedByProfilesEvent
import com.dorralia.raftr.events.search.SharedBySelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

class SharedByBottomSheetFragment(
    private val profiles: List<Profile>? = null
) : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentItemSelectionBottomSheetBinding
    /**
     * Stays null until a non-empty initial list or the first search creates it; `addProfiles`
     * throws through `!!` if called before either.
     */
    private var profilesAdapter: SharedByAdapter? = null
    /**
     * Not cleared by a new search, so Done can still post a profile that is no longer listed, or
     * null if nothing was tapped.
     */
    private var picked: Profile? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // When the dialog shows, this forces the sheet to the expanded state instead of its
        // collapsed peek height, so the whole list and search box are visible.
        dialog!!.setOnShowListener { dialogInterface: DialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            val bottomSheetInternal =
                d.findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(
                bottomSheetInternal!!
            ).state = BottomSheetBehavior.STATE_EXPANDED
        }
        binding = FragmentItemSelectionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ThemeUtils.setImageTintColor(binding.backButton, ColorHelper.backgroundColor)
        ThemeUtils.setTextColor(binding.doneButton, ColorHelper.primaryColor)

        // With a null or empty initial list there is no adapter, scroll listener or automatic
        // keyboard until the user searches.
        if (!profiles.isNullOrEmpty()) {
            profilesAdapter = SharedByAdapter(activity, profiles) { picked = it }
            binding.itemList.adapter = profilesAdapter
            val layoutManager = binding.itemList.layoutManager
            binding.itemList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Hide the keyboard once the user starts dragging a non-empty list
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING && (layoutManager?.childCount ?: 0) > 0) {
                        val inputMethodManager = recyclerView.context
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(recyclerView.windowToken, 0)
                    }
                }
            })

            // The keyboard is requested 500 ms later on the main thread, after the sheet has
            // appeared.
            Handler(Looper.getMainLooper()).postDelayed({
                ViewUtils.showKeyboard(activity)
            }, 500)
        }

        binding.search.setSearchCallback { searchProfiles(it) }
        binding.backButton.setOnClickListener { onBackClicked() }
        // Done only posts the event, possibly with a null pick; closing the sheet is left to
        // whoever receives it.
        binding.doneButton.setOnClickListener { BusProvider.getInstance().post(SharedBySelectedEvent(picked)) }
    }

    private fun searchProfiles(query: String) {
        // Each query starts from a fresh empty adapter, so earlier results are cleared before the
        // new search is posted.
        profilesAdapter = SharedByAdapter(activity, emptyList()) { picked = it }
        binding.itemList.adapter = profilesAdapter
        BusProvider.getInstance().post(SearchSharedByProfilesEvent(query))
    }

    private fun onBackClicked() {
        dismiss()
    }

    /**
     * Rows are added to the current adapter, so results that arrive after a newer query started go
     * into that newer list.
     */
    fun addProfiles(profiles: List<Profile>?) {
        profilesAdapter!!.add(profiles)
    }
}
