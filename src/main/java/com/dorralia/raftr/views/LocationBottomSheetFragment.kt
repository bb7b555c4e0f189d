/*
 * A bottom sheet dialog that lists community locations, nearby places or autocomplete predictions
 * through a SuggestedLocationsAdapter and reports the user's choice to its host. The host passes
 * data in through the public setters and hears results through the nullable callback fields, while
 * Otto bus handlers also react to RaftLocationSelectedEvent and MyCurrentLocationClickedEvent. The
 * adapter is created lazily by checkInitAdapter and copies locationSelectionType and
 * callbackViewSuggestedLocations only at that moment, so both must be set before the view is
 * created or setLocations is first called. Dismissing clears the stored list and the search text.
 */
package com.dorralia.raftr.views

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.SuggestedLocationsAdapter
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentLocationBottomSheetBinding
import com.dorralia.raftr.events.placeselector.SearchPlacesEvent
import com.dorralia.raftr.events.raftinfo.MyCurrentLocationClickedEvent
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

/**
 * isSearchEnabled switches between the search field and a plain title and changes what Done does,
 * while hasEventsTopBar swaps the back and Done buttons for the events top bar.
 */
class LocationBottomSheetFragment(private var locations: List<CommunityLocation>, private val selected: Location?, private val isSearchEnabled: Boolean, private val hasEventsTopBar: Boolean = false) : BaseBottomSheetDialogFragment(),
    SuggestedLocationsAdapter.LocationListener {

    /**
     * Shorthand with search on and no events top bar.
     */
    constructor(locations: List<CommunityLocation>, selected: Location?) : this(locations, selected, true)

    private lateinit var binding: FragmentLocationBottomSheetBinding
    var raftLocationSelectedCallback: ((CommunityLocation) -> Unit)? = null
    var searchPlacesCallback: ((String) -> Unit)? = null
    var currentLocationSelectedCallback: (() -> Unit)? = null
    /**
     * Handed to the adapter only when it is built, so changing it later does not reach an adapter
     * that already exists.
     */
    var locationSelectionType: String = DEFAULT_LOCATION
    var loadMoreSuggestedLocationsCallback: (() -> Unit)? = null
    var callbackViewSuggestedLocations: (() -> Unit)? = null
    private var adapter: SuggestedLocationsAdapter? = null
    /**
     * Holds the last mode chosen by setSuggestedPlaces or setNearbyPlaces, so an adapter created
     * later starts in that mode.
     */
    private var contentType: String = "suggested"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PollDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The listener is set before inflating so that the sheet opens fully expanded rather than
        // at its peek height, and it throws if the dialog has no design_bottom_sheet view.
        dialog?.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val layout = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(layout!!)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        binding = FragmentLocationBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkInitAdapter()
        // An empty constructor list is skipped, so locations already given through setLocations
        // before the view existed are not overwritten.
        if (!locations.isNullOrEmpty()) {
            adapter?.setLocations(locations.toMutableList())
        }

        ThemeUtils.setImageTintColor(binding.backButton, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.doneButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setTextColor(binding.eventsDoneButton, ColorHelper.getPrimaryColor())

        binding.locationsList.setAdapter(adapter)
        val layoutManager = binding.locationsList.layoutManager
        binding.locationsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Ask for more suggestions once the last item comes into view
                val lastVisible = (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
                // Fires only on downward scrolls, and only when the last row is visible: with 20
                // items, position 19 triggers the callback and position 18 does not.
                if (dy > 0 && lastVisible == (adapter?.itemCount ?: 0) - 1) {
                    loadMoreSuggestedLocationsCallback?.invoke()
                }
            }
        })

        // Without search, the search field is hidden and the explore title is shown in its place.
        if (isSearchEnabled) {
            binding.search.setSearchCallback {
                searchLocations(it)
            }
        } else {
            binding.search.visibility = View.GONE
            binding.exploreLocationsTitle.visibility = View.VISIBLE
        }
        // The events bar replaces the back and Done buttons, and onLocationSelected later reveals
        // the Done button that matches the active bar.
        if (hasEventsTopBar) {
            binding.eventsTopBar.visibility = View.VISIBLE
            binding.backButton.visibility = View.GONE
            binding.doneButton.visibility = View.GONE
        } else {
            binding.eventsTopBar.visibility = View.GONE
        }

        binding.backButton.setOnClickListener {
            onBackPressed()
        }
        binding.eventsCancel.setOnClickListener {
            onBackPressed()
        }
        binding.doneButton.setOnClickListener {
            onDoneClicked()
        }
        binding.eventsDoneButton.setOnClickListener {
            onDoneClicked()
        }
    }

    private fun checkInitAdapter() {
        if (adapter == null) {
            adapter = SuggestedLocationsAdapter(this@LocationBottomSheetFragment, selected, isSearchEnabled, locationSelectionType)
            adapter?.setContentType(contentType)
            adapter?.setCallbackViewSuggestedLocations(callbackViewSuggestedLocations)
        }
    }

    private fun searchLocations(searchParam: String) {
        // Empty queries are ignored, and a non-empty one goes both to the bus and to
        // searchPlacesCallback.
        if (!TextUtils.isEmpty(searchParam)) {
            BusProvider.getInstance().post(SearchPlacesEvent(searchParam))
            searchPlacesCallback?.invoke(searchParam)
        }
    }

    private fun onBackPressed() {
        dismiss()
    }

    /**
     * With search on, the current selection is fired with false, and the sheet closes here only
     * when no raftLocationSelectedCallback is set. Otherwise it stays open until something else
     * dismisses it, such as the RaftLocationSelectedEvent handler. With search off, an alert asks
     * first: the save choice fires with true and the just-filter choice fires with false, and both
     * close the alert and the sheet.
     */
    private fun onDoneClicked() {
        if (isSearchEnabled) {
            adapter?.fireSelectedItemEvent(false, requireContext())
            if (raftLocationSelectedCallback == null) dismiss()
        } else {
            ViewUtils.makeAlertDialog(activity,
                resources.getString(R.string.use_current_city_question),
                resources.getString(R.string.use_current_city_detail),
                R.string.use_current_city_save,
                { dialog, _ ->
                    adapter?.fireSelectedItemEvent(true, requireContext())
                    dismiss()
                    dialog.dismiss()
                },
                R.string.use_current_city_just_filter,
                { dialog, _ ->
                    adapter?.fireSelectedItemEvent(false, requireContext())
                    dismiss()
                    dialog.dismiss()
                }, false).show()
        }
    }

    fun setLocations(locations: List<CommunityLocation>) {
        // Creates the adapter if needed, so locations can be delivered before the view exists.
        checkInitAdapter()
        adapter?.setLocations(locations as MutableList<CommunityLocation>)
    }

    fun addLocations(locations: List<CommunityLocation>) {
        // Does nothing if the adapter has not been created yet, and the same holds for the two
        // place setters below.
        adapter?.addLocations(locations)
    }

    fun setNearbyPlaces() {
        // The mode is stored as well as passed on, so an adapter created later also starts in
        // nearby mode.
        contentType = "nearby"
        adapter?.setContentType(contentType)
    }

    fun setNearbyPlaces(places: List<PlaceLikelihood>) {
        adapter?.setNearbyPlaces(places)
    }

    fun setPlacesResult(predictions: List<AutocompletePrediction>) {
        adapter?.setAutocompletePlaces(predictions)
    }

    /**
     * Called by the adapter when a row is chosen, and reveals the Done button that belongs to the
     * visible top bar.
     */
    override fun onLocationSelected() {
        if (hasEventsTopBar) {
            binding.eventsDoneButton.visibility = View.VISIBLE
        } else {
            binding.doneButton.visibility = View.VISIBLE
        }
    }

    fun setSuggestedPlaces() {
        contentType = "suggested"
        adapter?.setContentType(contentType)
    }

    /**
     * Passes the chosen location to the host and then closes the sheet.
     */
    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        raftLocationSelectedCallback?.invoke(event.communityLocation)
        dismiss()
    }
    @Subscribe
    fun onGetCurrentPlace(event: MyCurrentLocationClickedEvent){
        currentLocationSelectedCallback?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Dropping the list stops a later onViewCreated from reloading the old locations.
        locations = emptyList()
        binding.search.text = ""
    }

    /**
     * This sheet has no view model.
     */
    override fun getViewModel(): BaseViewModel? {
        return null
    }

    companion object {
        const val DEFAULT_LOCATION = "default_location"
        const val RAFT_LOCATION = "raft_location"
    }
}
