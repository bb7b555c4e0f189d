/*
 * Shows a list's places as markers on a map, with their names and addresses listed as text below
 * it. onCreateView inflates the binding, and onViewCreated fills it. The "items" argument is first
 * cut down to places that have both coordinates. That one filtered list feeds both the text and
 * the markers. The map is a child SupportMapFragment, and its async callback adds the markers and
 * then moves the camera.
 */
package com.dorralia.raftr.listItem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentListLocationsMapBinding
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * The places of a list ("items") on a map, one marker each, centred on "latitude"/"longitude" when
 * given (the place tapped); their names and addresses are listed under the map.
 */
class ListLocationsMapFragment : Fragment() {

    /**
     * Set in onCreateView and read only in onViewCreated, which runs after it.
     */
    private lateinit var binding: FragmentListLocationsMapBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListLocationsMapBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no arguments were set. A missing "items" entry gives an
        // empty list: no text, no markers and, without "latitude", no camera move.
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST")
        val places = (args.getSerializableCompat("items", ArrayList::class.java) as ArrayList<ListItem>?).orEmpty()
            .filter { it.address?.latitude != null && it.address?.longitude != null }
        binding.placesText.text = places.joinToString("\n") { listOfNotNull(it.title ?: it.name, it.address.address).joinToString(" · ") }

        val map = SupportMapFragment.newInstance()
        // commitNow attaches the map fragment at once, before getMapAsync is called on it.
        childFragmentManager.beginTransaction().replace(binding.mapContainer.id, map).commitNow()
        map.getMapAsync { googleMap ->
            places.forEach { googleMap.addMarker(MarkerOptions().title(it.title ?: it.name).position(LatLng(it.address.latitude, it.address.longitude))) }
            // Only "latitude" is checked; a missing "longitude" is read as getDouble's 0.0. With
            // no centre and no places, the camera stays where the map starts.
            val centre = if (args.containsKey("latitude")) LatLng(args.getDouble("latitude"), args.getDouble("longitude"))
                else places.firstOrNull()?.let { LatLng(it.address.latitude, it.address.longitude) }
            centre?.let { googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f)) }
        }
    }
}
