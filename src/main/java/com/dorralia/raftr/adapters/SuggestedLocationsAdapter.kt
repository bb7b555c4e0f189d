/*
 * Keeps two lists of rows, community locations and Places results, and a content type that picks
 * which list is shown. An optional first action row shifts every other position by one. Setters
 * replace or extend a list and rebind everything. A tap on a location row only records it in
 * selectedRow and calls the listener; nothing leaves the adapter until fireSelectedItemEvent posts
 * the recorded row on the bus.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.raftinfo.MyCurrentLocationClickedEvent
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Locations to choose one from: the suggested community locations, the places near the device
 * ("nearby", led by a row back to the suggestions) or the places matching a search. With search
 * on, a first row asks for the device's location. Choosing a row tells the [listener]; the screen
 * then confirms the choice with [fireSelectedItemEvent].
 */
class SuggestedLocationsAdapter(
    private val listener: LocationListener,
    selected: Location?,
    private val isSearchEnabled: Boolean,
    locationSelectionType: String,
) : RecyclerView.Adapter<SuggestedLocationsAdapter.LocationViewHolder>() {

    interface LocationListener {
        fun onLocationSelected()
    }

    /**
     * placeId is used both to pre-select a row and to save the location.
     */
    private class Row(val location: CommunityLocation, val placeId: String?, val subtitle: String?)

    private val locations = mutableListOf<Row>()
    private val places = mutableListOf<Row>()
    private var contentType = SUGGESTED
    private var callbackViewSuggestedLocations: (() -> Unit)? = null
    private var selectedRow: Row? = null
    /**
     * Place id of the location passed in, matched against locations as they arrive.
     */
    private val initiallySelectedPlaceId = selected?.googlePlaceId
    /**
     * Raft locations are announced but never saved as the user's current city.
     */
    private val isRaftLocation = locationSelectionType == "raft_location"

    /**
     * Nearby and search modes share the places list, so loading one replaces the other.
     */
    private val rows: List<Row> get() = if (contentType == SUGGESTED) locations else places
    /**
     * Example: with search enabled, suggested mode and 3 locations there are 4 items, and position
     * 2 shows locations[1]. Without search, only nearby mode has this row.
     */
    private val leadingRows: Int get() = if (isSearchEnabled || contentType == NEARBY) 1 else 0

    fun setContentType(type: String) {
        contentType = type
        notifyDataSetChanged()
    }

    fun setCallbackViewSuggestedLocations(callback: (() -> Unit)?) {
        callbackViewSuggestedLocations = callback
    }

    /**
     * Only the list is cleared; any current choice is kept.
     */
    fun setLocations(newLocations: MutableList<CommunityLocation>) {
        locations.clear()
        addLocations(newLocations)
    }

    fun addLocations(more: List<CommunityLocation>) {
        more.forEach { locations.add(Row(it, it.location.googlePlaceId, it.location.address)) }
        // Pre-selects only while nothing is chosen, and a null place id never matches.
        if (selectedRow == null) selectedRow = locations.firstOrNull { it.placeId != null && it.placeId == initiallySelectedPlaceId }
        notifyDataSetChanged()
    }

    fun setNearbyPlaces(nearby: List<PlaceLikelihood>) {
        places.clear()
        nearby.forEach { likelihood ->
            val place = likelihood.place
            // A missing place id becomes an empty string for the CommunityLocation, while the
            // row's placeId stays null.
            places.add(Row(CommunityLocation(place.id.orEmpty(), Location(), place.name), place.id, place.address))
        }
        notifyDataSetChanged()
    }

    fun setAutocompletePlaces(predictions: List<AutocompletePrediction>) {
        // Predictions switch the adapter to search mode, where the action row offers the current
        // location if search is enabled.
        contentType = SEARCH
        places.clear()
        predictions.forEach {
            // A null style gives plain text without match highlighting.
            val name = it.getPrimaryText(null).toString()
            places.add(Row(CommunityLocation(it.placeId, Location(), name), it.placeId, it.getSecondaryText(null).toString()))
        }
        notifyDataSetChanged()
    }

    /**
     * Announces the chosen location (RaftLocationSelectedEvent). With [saveAsCurrent], it also
     * becomes the user's current city. Nothing happens while nothing is chosen.
     */
    fun fireSelectedItemEvent(saveAsCurrent: Boolean, context: Context) {
        val row = selectedRow ?: return
        if (saveAsCurrent && !isRaftLocation) {
            // The save runs on the io scheduler and is not waited for; the event below is posted
            // at once.
            RaftrApiService.getInstance().updateCommunityLocation(row.placeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Profile>() {
                    override fun onNext(t: Profile) {}
                })
        }
        BusProvider.getInstance().post(RaftLocationSelectedEvent(row.location, row.location.name, row.placeId))
    }

    override fun getItemCount() = rows.size + leadingRows

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LocationViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        with(holder.binding) {
            icon.setImageResource(R.drawable.ic_locationpin_solid)
            actionIcon.visibility = View.GONE
            // Nearby mode is checked first, so its action row leads back to suggestions even with
            // search enabled.
            if (position < leadingRows) {
                subtitle.visibility = View.GONE
                checkbox.visibility = View.GONE
                if (contentType == NEARBY) {
                    title.setText(R.string.view_suggested_locations)
                    root.setOnClickListener { callbackViewSuggestedLocations?.invoke() }
                } else {
                    title.setText(R.string.use_my_current_location)
                    root.setOnClickListener { BusProvider.getInstance().post(MyCurrentLocationClickedEvent()) }
                }
                // The action row shows no location, so binding stops here.
                return
            }
            val row = rows[position - leadingRows]
            title.text = row.location.name
            subtitle.visibility = if (row.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            subtitle.text = row.subtitle
            checkbox.visibility = View.VISIBLE
            checkbox.isClickable = false
            // Compared by identity, so only the exact Row object chosen is checked; rows rebuilt
            // by a setter are new objects.
            checkbox.isChecked = row === selectedRow
            root.setOnClickListener {
                selectedRow = row
                notifyDataSetChanged()
                // The listener learns only that a choice was made; the row itself is read later by
                // fireSelectedItemEvent.
                listener.onLocationSelected()
            }
        }
    }

    class LocationViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        const val SUGGESTED = "suggested"
        const val NEARBY = "nearby"
        const val SEARCH = "search"
    }
}
