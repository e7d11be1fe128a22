/*
 * Wraps the fused location provider to deliver a latitude and longitude to a
 * GoogleLocationCallback. getCurrentLocation reads the provider's cached fix and hands it straight
 * to the callback when it is usable. Otherwise it starts periodic high-accuracy updates, whose
 * results travel through locationCallback, onLocationChanged and handleNewLocation to the same
 * callback. Updates started this way or by startLocationUpdates keep arriving until
 * stopLocationUpdates is called.
 */
package norsanex.util

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import norsanex.util.extensions.isLocationPermissionsGranted

/**
 * fusedLocationClient is created once permission is granted, at construction or in
 * getCurrentLocation. Until then every request and removal below does nothing.
 */
class GoogleLocation(
    private var context: Context,
    private val googleLocationCallback: GoogleLocationCallback
) : LocationListener {
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var lastLocation: Location? = null
    private val locationRequest: LocationRequest
    private val locationCallback: LocationCallback

    companion object {
        /**
         * Updates are requested about every 60 seconds but accepted as often as every 10 seconds.
         */
        private const val UPDATE_INTERVAL: Long = 60000
        private const val FASTEST_INTERVAL: Long = 10000
        /**
         * Accuracy radius in metres; a cached fix at or above it is treated as too coarse.
         */
        private const val MIN_GPS_ACCURACY = 50
        const val TAG = "GoogleLocation"
    }

    fun getCurrentLocation() {
        // Creates the client here if permission was granted after construction; without permission
        // the chain below does nothing and no callback fires.
        if (fusedLocationClient == null && isLocationPermissionsGranted(context)) fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        fusedLocationClient?.lastLocation
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    val location = task.result
                    lastLocation = location

                    // lastLocation was just set to location, so all three reads come from the same
                    // fix; a coordinate of exactly 0.0 counts as missing.
                    val latitude = location?.latitude ?: 0.0
                    val longitude = lastLocation?.longitude ?: 0.0
                    // Accuracy is truncated, so 49.9 m becomes 49 and is used directly, while 50.0
                    // m becomes 50 and starts live updates instead.
                    val accuracy = (lastLocation?.accuracy ?: 0f).toInt()

                    // Fall back to live updates when the cached fix is missing or too coarse
                    if (latitude == 0.0 || longitude == 0.0 || accuracy >= MIN_GPS_ACCURACY) {
                        updateLocation()
                    } else {
                        googleLocationCallback.updateLocationListener(latitude, longitude)
                    }
                }
            }
    }

    fun startLocationUpdates() {
        // Unlike updateLocation, this does not check permission first; callbacks run on the main
        // thread because the main looper is passed.
        fusedLocationClient?.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }

    fun stopLocationUpdates() {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    private fun updateLocation() {
        if (isLocationPermissionsGranted(context)) {
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    init {
        locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = UPDATE_INTERVAL
            fastestInterval = FASTEST_INTERVAL
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Forwards only the newest fix in each delivered batch.
                onLocationChanged(result.lastLocation)
            }
        }

        if (isLocationPermissionsGranted(this.context)) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context)
        }
    }

    override fun onLocationChanged(location: Location) {
        handleNewLocation(location)
    }

    /**
     * Reached from onLocationChanged the location is non-null, so both coordinates are present
     * there.
     */
    private fun handleNewLocation(location: Location?) {
        val currentLatitude = location?.latitude
        val currentLongitude = location?.longitude
        googleLocationCallback.updateLocationListener(currentLatitude, currentLongitude)
    }

}
