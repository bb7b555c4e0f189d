/*
 * Lets the user pick, clear and save a location for a raft passed in the fragment arguments. User
 * actions go to a shared RaftLocationViewModel, and its state LiveData is rendered in handleState,
 * which sets the view model back to idle after each state. A bottom sheet is built when the first
 * batch of suggestions arrives. After that it receives results through its setters, and its
 * callbacks send searches, paging, selection and nearby lookups back to the view model. Nearby
 * lookups ask for location permission first and try again once it is granted.
 */
package com.dorralia.raftr.raftlocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.FragmentRaftLocationBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.LocationBottomSheetFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RaftLocationFragment : BaseFragment() {

    private lateinit var binding: FragmentRaftLocationBinding
    /**
     * Null until the first suggestions arrive; kept so later pages, search results and nearby
     * places go to the same sheet instead of a new one.
     */
    private var locationsBottomSheetFragment: LocationBottomSheetFragment? = null

    /**
     * Koin's sharedViewModel scopes this view model to the host activity, so it is shared with
     * other fragments of that activity.
     */
    override val viewModel: RaftLocationViewModel by sharedViewModel()

    companion object {
        // Argument key under which the caller stores the serialized Raft read in onViewCreated.
        const val RAFT = "raft"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRaftLocationBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before setupUi, which reads viewModel.raft to fill the location field; a
        // missing argument passes null.
        viewModel.setRaft(arguments?.getSerializableCompat(RAFT, Raft::class.java))

        viewModel.state.observe(viewLifecycleOwner) { handleState(it) }

        observeLoadingState()
        setupUi()
        // Drops any old query and paging state before the first fetch, then starts from idle.
        resetPagination()
        viewModel.setIdle()
    }

    private fun observeLoadingState() {
        // Only Loading and OnIdle change the overlay; other loading states leave it as it is.
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when(it) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
                else -> {}
            }
        }
    }

    override fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    private fun resetPagination() {
        // Query and paging are cleared together so the next getSuggestedLocations call is not
        // filtered by an earlier search.
        viewModel.setQuery(null)
        viewModel.resetPagination()
    }

    private fun setupUi() {
        ThemeUtils.setTextColor(
            binding.saveButton,
            ColorHelper.getPrimaryColor()
        )

        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.saveButton.setOnClickListener {
            onSaveClicked()
        }

        binding.location.setOnClickListener {
            onLocationClicked()
        }

        binding.clearButton.setOnClickListener {
            onClearClicked()
        }

        // With no raft the field keeps whatever text the layout gives it.
        viewModel.raft?.let {
            if (it.location != null) {
                binding.location.setText(it.location?.name)
            } else {
                binding.location.setText("")
            }
        }

        // Runs after the text is set, because visibility depends on the field's contents.
        setClearButtonVisibility()
    }

    private fun onClearClicked() {
        viewModel.setSelectedLocation(null)
        binding.location.setText("")

        setClearButtonVisibility()
    }

    private fun onLocationClicked() {
        resetPagination()
        viewModel.getSuggestedLocations()
    }

    private fun onSaveClicked() {
        viewModel.setRaftLocation()
    }

    private fun handleState(state: RaftLocationState) {
        when(state) {
            is RaftLocationState.OnLocationsReceived -> onLocationsReceived(state.locations)
            is RaftLocationState.OnSearchLocationReceived -> onSearchLocationsReceived(state.locations)
            is RaftLocationState.OnRaftLocationUpdated -> onRaftLocationUpdated(state.raft)
            is RaftLocationState.OnPlaceLikelihoodReceived -> onCurrentPlaceLikelihoodReceived(state.locations)
        }

        // Every handled state is followed by setIdle, including states this when does not match.
        viewModel.setIdle()
    }

    private fun onRaftLocationUpdated(raft: Raft?) {
        // The screen closes once the update comes back; the returned raft is not read here.
        activity?.onBackPressed()
    }

    private fun onSearchLocationsReceived(locations: List<AutocompletePrediction>) {
        locationsBottomSheetFragment?.setPlacesResult(locations)
    }

    private fun onLocationsReceived(locations: List<CommunityLocation>) {
        // Example: on the first result the sheet is not added, so it is built and shown; later,
        // page 2 replaces its list and page 3 or above appends to it.
        if (locationsBottomSheetFragment?.isAdded == true) {
            if (viewModel.page == 2) {
                locationsBottomSheetFragment?.setLocations(locations)
            } else {
                locationsBottomSheetFragment?.addLocations(locations)
            }
        } else {
            initLocationsDialog(locations)

            locationsBottomSheetFragment?.show(
                parentFragmentManager,
                locationsBottomSheetFragment?.tag
            )
        }
    }

    private fun initLocationsDialog(locations: List<CommunityLocation>) {
        // Needs viewModel.raft to be non-null at this point; the raft's current location is passed
        // to the sheet along with the suggestions.
        locationsBottomSheetFragment = LocationBottomSheetFragment(locations, viewModel.raft!!.location)
        locationsBottomSheetFragment?.searchPlacesCallback = {
            onSearchPlaces(it)
        }
        locationsBottomSheetFragment?.loadMoreSuggestedLocationsCallback = {
            onLoadMoreLocations()
        }
        locationsBottomSheetFragment?.raftLocationSelectedCallback = {
            onLocationSelected(it)
        }
        locationsBottomSheetFragment?.currentLocationSelectedCallback = {
            onFindNearbyLocationsClicked()
        }
    }

    private fun onLocationSelected(location: CommunityLocation) {
        // Resets paging so that opening the sheet again starts from fresh suggestions.
        resetPagination()

        viewModel.setSelectedLocation(location)
        binding.location.setText(location.name)

        setClearButtonVisibility()
    }

    private fun setClearButtonVisibility() {
        // Visible only while the field has text; an empty field hides it.
        binding.clearButton.visibility = if (binding.location.text.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun onLoadMoreLocations() {
        // Paging is not reset here, so onLocationsReceived appends this batch to the sheet.
        viewModel.getSuggestedLocations()
    }

    private fun onSearchPlaces(query: String) {
        // Skipped when the fragment has no context, for example after it is detached.
        context?.let {
            viewModel.findPlaces(it, query)
        }
    }

    /**
     * Registered as a property initializer, so the registration happens while the fragment is
     * being constructed, before it starts, as the Activity Result API requires.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        Permissions.checkPermissions(isGranted) { areGiven ->
            if (areGiven) {
                // Goes through onFindNearbyLocationsClicked again, so the permission is checked
                // once more before the place lookup.
                onFindNearbyLocationsClicked()
            }
        }
    }

    /**
     * Public, and also called from the bottom sheet's current-location callback.
     */
    fun onFindNearbyLocationsClicked() {
        context?.let {
            if (Permissions.hasLocationPermission(it)) {
                viewModel.getCurrentPlace(it)
            } else {
                requestLocationPermissionLauncher.launch(Permissions.getLocationPermissions())
            }
        }
    }

    private fun onCurrentPlaceLikelihoodReceived(places: List<PlaceLikelihood>) {
        // Results are dropped if no sheet has been created yet.
        locationsBottomSheetFragment?.setNearbyPlaces(places)
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }
}
