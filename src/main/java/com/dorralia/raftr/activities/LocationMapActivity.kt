/*
 * Lays out a title and a map container in code and adds a SupportMapFragment. Once the map is
 * ready, it marks the given point and centres the camera on it at a fixed zoom.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/** A map centred on one place ("latitude", "longitude") with a marker named "location_name". */
class LocationMapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra("location_name")
        // The fixed id lets the fragment transaction target this container.
        val container = FrameLayout(this).apply { id = R.id.location_map_container }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@LocationMapActivity).apply {
                text = name
                textSize = 20f
            })
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        val mapFragment = SupportMapFragment.newInstance()
        // commitNow attaches the fragment at once, before getMapAsync is called on it.
        supportFragmentManager.beginTransaction().replace(container.id, mapFragment).commitNow()
        // Missing coordinates default to 0.0, which puts the marker at latitude 0, longitude 0.
        val position = LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))
        // Runs once the map is ready. The marker title is the same name as the header, and null if
        // that extra is missing.
        mapFragment.getMapAsync { map ->
            map.addMarker(MarkerOptions().position(position).title(name))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM))
        }
        trackPageViewed()
    }

    override fun getPageName(): String = "Location Map"

    override fun getBasePresenter(): BasePresenter? = null

    companion object {
        /**
         * Google Maps zoom level, where each step up doubles the scale. At 15 single streets are
         * visible.
         */
        private const val ZOOM = 15f
    }
}
