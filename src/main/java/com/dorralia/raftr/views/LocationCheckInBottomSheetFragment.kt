/*
 * Shows a bottom sheet for checking in to an event. It draws a static map of the event's location
 * and, once fine location permission is granted, finds the device's position, hands its latitude
 * and longitude to the callback given to newInstance, and closes. setupView either starts
 * getCurrentPlace or asks for permission, and onRequestPermissionsResult then either continues the
 * lookup or shows a prompt leading to the app's settings. getCurrentPlace reads the cached last
 * location when the provider reports a location available, and otherwise registers
 * locationCallback for live updates, which onPause removes and onResume restarts. Each result is
 * acted on one second later, and only while the sheet is still added and visible.
 */
package com.dorralia.raftr.views

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentLocationCheckInBottomSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import timber.log.Timber

class LocationCheckInBottomSheetFragment : FullScreenBottomSheetFragment<FragmentLocationCheckInBottomSheetBinding>() {

    companion object {

        private const val LOCATION_PERM_REQ = 2156

        private const val POST = "post"

        /**
         * The post goes into the arguments Bundle as a Serializable, but the callback is only kept
         * in a field on this instance and is not part of the saved arguments.
         */
        fun newInstance(post: Post, callbackLocationCheckIn: (Double, Double) -> Unit): LocationCheckInBottomSheetFragment {

            val arguments = Bundle()
            arguments.putSerializable(POST, post)

            return LocationCheckInBottomSheetFragment().also {
                it.arguments = arguments
                it.callbackLocationFound = callbackLocationCheckIn
            }
        }

    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentLocationCheckInBottomSheetBinding
            = FragmentLocationCheckInBottomSheetBinding::inflate
    override val viewModel: BaseViewModel? = null

    /**
     * Non-null only after getCurrentPlace has taken the live-update branch; onPause and onResume
     * use it to tell whether updates need removing or restarting.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Replaced with a new client on every getCurrentPlace call, so onPause removes updates through
     * whichever client was created last.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Receives latitude first, then longitude; when it is null a found position just closes the
     * sheet.
     */
    internal var callbackLocationFound: ((Double, Double) -> (Unit))? = null

    override fun setupView() {
        //Check permission
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            // This path and onRequestPermissionsResult start getCurrentPlace, only after the
            // permission check; onResume only repeats a lookup that one of them started.
            getCurrentPlace()
        } else {
            // The answer arrives in onRequestPermissionsResult and is matched by
            // LOCATION_PERM_REQ; the rest of setupView runs at once without waiting for it.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERM_REQ)
        }

        // newInstance always stores the post under POST, and requireArguments throws if no
        // arguments were set.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post

        binding.apply {
            ThemeUtils.setBackgroundTintListColor(codeButton, ColorHelper.getPrimaryColor())
            ThemeUtils.setBackgroundTintListColor(eventPageButton, ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
            ThemeUtils.setTextColor(eventPageButton, ColorHelper.getPrimaryColor())

            // All four buttons only close the sheet; none of them reaches the location callback.
            closeButton.setOnClickListener {
                dismiss()
            }

            backButton.setOnClickListener {
                dismiss()
            }

            eventPageButton.setOnClickListener {
                dismiss()
            }

            codeButton.setOnClickListener {
                dismiss()
            }

            setUpMap(post.event.location)

        }
    }

    // Static map image with a marker at the event location
    private fun setUpMap(location: Location) {
        // The URL is built by appending pieces in order: the size as screen width by the
        // cover-height dimension, a marker in the primary colour, the event's latitude and
        // longitude, and then the key from resources.
        var imageUrl = "https://maps.googleapis.com/maps/api/staticmap?size="
        imageUrl += "${Resources.getSystem().displayMetrics.widthPixels}x${resources.getDimensionPixelSize(R.dimen.list_cover_height_with_image)}"
        // The mask drops the alpha byte, so a primary colour of 0xFF3366CC gives the marker colour
        // 0x3366CC, always padded to six hex digits.
        imageUrl += "&markers=color:${
            String.format("0x%06X", 0xFFFFFF and ColorHelper.getIntPrimaryColor())
        }"
        imageUrl += "%7C${location.latitude},${location.longitude}"
        imageUrl += "&key=${binding.root.context.getString(R.string.maps_api_key)}"
        Glide.with(requireContext())
            .load(imageUrl)
            .into(binding.map)
    }

    override fun onPause() {
        super.onPause()
        // Only live updates are stopped here; the one-shot last-location path has nothing to
        // remove.
        locationCallback?.let {
            fusedLocationClient?.removeLocationUpdates(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the lookup again if onPause removed pending updates.
        locationCallback?.let { getCurrentPlace() }
    }

    /**
     * The suppression covers the location calls below, which need ACCESS_FINE_LOCATION at runtime.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentPlace() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        // Availability is asked for first, and its answer picks between the cached last location
        // and live updates.
        fusedLocationClient?.locationAvailability
                ?.addOnSuccessListener { locationAvailability ->
                    Timber.d("onSuccess: locationAvailability.isLocationAvailable ${locationAvailability.isLocationAvailable}")
                    if (locationAvailability.isLocationAvailable) {
                        run {
                            fusedLocationClient?.lastLocation
                                ?.addOnFailureListener(requireActivity()) {
                                    if (isAdded) {
                                        ViewUtils.showErrorDialog(activity, getString(R.string.oops_default_message))
                                        dismiss()
                                    }
                                }
                                ?.addOnSuccessListener(requireActivity()) { location ->
                                    location?.let {
                                        // The result is posted one second later on the main thread
                                        // and discarded if the sheet has been closed or detached
                                        // in the meantime.
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            if (isVisible && isAdded) {
                                                callbackLocationFound?.invoke(it.latitude, it.longitude)
                                                dismiss()
                                            }
                                        }, 1000)
                                    } ?: run {
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            if (isVisible && isAdded) {
                                                ViewUtils.showErrorDialog(activity, getString(R.string.oops_default_message))
                                                dismiss()
                                            }
                                        }, 1000)
                                    }
                                }
                        }
                    } else {
                        run {
                            locationCallback = object : LocationCallback() {
                                override fun onLocationResult(locationResult: LocationResult) {
                                    // Only the first location of a batch is used; an empty batch
                                    // is ignored and updates keep coming.
                                    if (locationResult.locations.isNotEmpty()) {
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            if (isVisible && isAdded) {
                                                callbackLocationFound?.invoke(
                                                    locationResult.locations[0].latitude,
                                                    locationResult.locations[0].longitude,
                                                )
                                                dismiss()
                                            }
                                        }, 1000)
                                    }
                                }
                            }
                            locationCallback
                                ?.let {
                                    val locationRequest = LocationRequest()
                                    // Intervals are in milliseconds, so updates are asked for as
                                    // often as every 10 ms until onPause removes them.
                                    locationRequest.interval = 10
                                    locationRequest.fastestInterval = 10
                                    locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                                    // Delivering on the main looper runs onLocationResult on the
                                    // UI thread.
                                    fusedLocationClient?.requestLocationUpdates(
                                        locationRequest,
                                        it,
                                        Looper.getMainLooper(),
                                    )
                                }
                        }
                    }
                }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request (no results) is not a grant and closes the sheet. A single denied
        // permission shows the settings prompt and skips the location lookup.
        if (grantResults.isEmpty()) {
            dismiss()
            return
        }
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                showWarningLocationPermission()
                return
            }
        }
        // Only LOCATION_PERM_REQ continues to the lookup; any other request code, even with every
        // permission granted, does nothing.
        when (requestCode) {
            LOCATION_PERM_REQ -> {
                getCurrentPlace()
            }
        }
    }

    /**
     * Both choices in this dialog close this sheet as well as the dialog itself.
     */
    private fun showWarningLocationPermission() {
        ViewUtils
            .makeAlertDialog(
                requireContext(),
                getString(R.string.please_enable_location_access),
                getString(R.string.enable_location_for_events_explanation),
                R.string.yes_please,
                { dialog, _ ->
                    run {
                        // Opens this app's own details page in system settings, identified by a
                        // package URI, where the user can grant location access.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri: Uri =
                            Uri.fromParts("package", requireActivity().packageName, null)
                        intent.data = uri
                        startActivity(intent)
                        dismiss()
                        dialog.dismiss()
                    }
                },
                R.string.no_thanks,
                { dialog, _ ->
                    run {
                        dismiss()
                        dialog.dismiss()
                    }
                },
                true
            )
            .show()
    }

}
