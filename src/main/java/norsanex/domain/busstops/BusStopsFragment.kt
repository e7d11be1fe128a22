/*
 * Shows a map of bus stops around a point that comes either from the device location, via the
 * near-me button, or from an address picked in a debounced search box. Both paths end in
 * getBusStops, which clears the map, marks the point and observes the shared view model's result.
 * On success, addToMap parses each stop's comma-separated position and description into a marker
 * tagged with the stop uid. The busStops field keeps the last drawn list, and the info-window
 * adapter and click listener look stops up in it by marker tag, the click opening that stop's
 * timetable.
 */
package norsanex.domain.busstops

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.pelvodex.activity.R
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import norsanex.domain.busstops.model.BusStopPath
import norsanex.domain.busstops.model.BusStopsResponse
import norsanex.domain.journeyplanner.AddressSearchAdapter
import norsanex.model.Address
import norsanex.util.GoogleLocation
import norsanex.util.GoogleLocationCallback
import norsanex.util.MyApp
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.hideKeyboard
import norsanex.util.extensions.isLocationPermissionsGranted
import norsanex.util.extensions.startLocationPermissionRequest
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.view.OnListItemClickListener
import norsanex.util.web.ApiResult

/**
 * Acts as its own map-ready callback and as the location callback handed to GoogleLocation, so
 * both the map instance and position fixes arrive in this class.
 */
class BusStopsFragment : Fragment(), OnMapReadyCallback, GoogleLocationCallback {

    /**
     * Null until onMapReady runs; every drawing call goes through map?, so clears, markers and
     * camera moves made before then are silently skipped.
     */
    private var map: GoogleMap? = null
    /**
     * Holds the pending search delay; afterTextChanged replaces it on each edit, and onTextChanged
     * and onDestroyView cancel it.
     */
    private var timer: Timer? = null
    /**
     * The stops drawn by the last addToMap, at most 35; the info-window adapter and click listener
     * match marker tags against this list.
     */
    private var busStops: List<BusStopPath>? = null
    private lateinit var viewModel: BusStopViewModel
    /**
     * Set when a child fragment such as the map fragment attaches and cleared when this fragment
     * detaches; view-model results are drawn only while it is true.
     */
    private var isFragmentAttachedToActivity = false
    private var googleLocation: GoogleLocation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bus_stops, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so the same view model instance is shared with other fragments
        // of that activity and survives this fragment's view being recreated.
        viewModel = ViewModelProviders.of(activity!!).get(BusStopViewModel::class.java)
        lifecycle.addObserver(viewModel)

        requireView().findViewById<AppCompatImageView>(R.id.toolbarBusStopsBackBtn).setOnClickListener {
            activity?.let { hideKeyboard(it, requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.busStopsSearchAutocomplete)) }
            activity?.onBackPressed()
            MyApp.flurryEvent("Bus Stop Finder - Back", "Bus Stop Finder - Back")
        }

        requireView().findViewById<AppCompatTextView>(R.id.toolbarBusStopsTitle).setText(R.string.bus_stop__fragment_title)

        requireView().findViewById<AppCompatTextView>(R.id.toolbarBusStopsNearMe).setOnClickListener {
            MyApp.flurryEvent("Bus Stop Finder - Near Me Button Pressed", "Bus Stop Finder - Near Me Button Pressed")
            // The lambda yields null when there is no activity, so a missing activity counts as
            // not granted and leads to the permission request.
            if (activity?.let { activity -> isLocationPermissionsGranted(activity) == true } == true)
                googleLocation?.getCurrentLocation()
            else
                requestPermissions()
        }

        // The map arrives asynchronously in onMapReady; searches started before then run with a
        // null map.
        val mapFragment = childFragmentManager.findFragmentById(R.id.busStopsMap) as SupportMapFragment
        mapFragment.getMapAsync(this)

        setSearchAutoCompleteListener()

        // Created last, after the near-me listener is set; that listener uses googleLocation?, so
        // a tap before this line does nothing.
        googleLocation = GoogleLocation(activity as Context, this)
    }

    override fun onResume() {
        super.onResume()
        // Location updates start each time the fragment resumes and are stopped in onStop.
        googleLocation?.startLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        googleLocation?.stopLocationUpdates()
    }

    // A search still waiting to run has no screen left to show its places on.
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        isFragmentAttachedToActivity = true
    }

    override fun onDetach() {
        super.onDetach()
        isFragmentAttachedToActivity = false
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Fixed starting view at zoom 10, kept until a search moves the camera.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(51.5021573, -3.3394945), 10f))

        // The marker tag set in addToMap carries the stop uid, and the tag is matched against
        // busStops to find which stop to open.
        googleMap.setOnInfoWindowClickListener {
            MyApp.flurryEvent("Bus Stop Finder - Bus Stop Selected", "Bus Stop Finder -  Bus Stop Selected")
            val unknown = ""
            val stopUid = it.tag ?: unknown
            busStops?.let { busStops ->
                for (busStopPath in busStops) {
                    val busStopUid = busStopPath.busStop?.stopUid ?: unknown

                    // The timetable gets the tapped marker's position, not a position re-parsed
                    // from the stop data.
                    val stopLatitude: Double = it.position.latitude
                    val stopLongitude: Double = it.position.longitude
                    if (stopUid == busStopUid) {
                        addFragmentToHomeActivity(this, BusStopTimetableFragment.newInstance(busStopPath.busStop?.stopUid
                                ?: unknown, stopLatitude, stopLongitude, busStopPath.busStop?.description, false))
                    }
                }
            }
        }

        googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            // Returning null keeps the platform's default window frame, and getInfoContents
            // supplies only the inner view.
            override fun getInfoWindow(marker: Marker): View? {
                return null
            }

            override fun getInfoContents(marker: Marker): View {
                val view: View = layoutInflater.inflate(R.layout.view_bus_stop_info_window, null, true)
                val unknown = ""
                val stopUid = marker.tag ?: unknown

                busStops?.let { busStops ->
                    for (busStopPath in busStops) {
                        if (stopUid == busStopPath.busStop?.stopUid) {
                            // If no stop matches the tag, the inflated layout is returned without
                            // these fields being filled in.
                            view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowTitle).text = marker.title
                            view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowDescription).text = marker.snippet

                            // Zero for both values hides the whole details row; zero for only one
                            // value hides just that value.
                            if (busStopPath.duration == 0 && busStopPath.distance == 0) {
                                //Hide Detail container from view
                                view.findViewById<LinearLayout>(R.id.busStopInfoWindowDetailsContainer).visibility = View.GONE
                            } else {
                                view.findViewById<LinearLayout>(R.id.busStopInfoWindowDetailsContainer).visibility = View.VISIBLE

                                if (busStopPath.distance == 0) {
                                    view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowDistance).visibility = View.GONE
                                    // The dot separates distance from duration, so it is hidden
                                    // together with the distance.
                                    view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowDot).visibility = View.GONE
                                } else {
                                    // The value is divided by 1000 and labelled km, so a distance
                                    // of 1500 shows as "1.5 km".
                                    val busStopDistance: Float? = busStopPath.distance?.div(1000F)
                                    view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowDistance).text = "$busStopDistance km"
                                }

                                if (busStopPath.duration == 0) {
                                    view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowDuration).visibility = View.GONE
                                } else {
                                    view.findViewById<AppCompatTextView>(R.id.busStopInfoWindowDuration).text = "${busStopPath.duration} mins"
                                }
                            }
                        }
                    }
                }

                return view
            }
        })
    }

    private fun getBitmapDescriptor(@DrawableRes id: Int): BitmapDescriptor {
        val vectorDrawable: Drawable? = ResourcesCompat.getDrawable(resources, id, null)
        // Markers take bitmap icons, so the drawable, vector or not, is painted onto a square
        // bitmap of DEFAULT_MARKER_SIZE pixels; a missing drawable leaves it transparent.
        val bitmap = Bitmap.createBitmap(DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable?.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable?.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    fun getBusStops(lat: Double, lon: Double) {
        // Removes the previous search's markers, including the old location marker, before the new
        // point is drawn.
        map?.clear()
        displayMyLocationMarker(lat, lon)
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 12f))
        // Each call observes a new LiveData from the view model, tied to this fragment's
        // lifecycle.
        viewModel.getBusStops(lat, lon).observe(this, Observer {
            when (it.status) {
                // loading
                ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(context = activity)
                // failed
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(R.string.bus_stop__no_bus_stops_found)
                }
                // succeeded
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()
                    // Results that arrive after the fragment has lost its activity or its attached
                    // flag are dropped instead of being drawn.
                    if (it.data != null && activity != null && isFragmentAttachedToActivity) {
                        addToMap(response = it.data)
                    }
                }
            }
        })
    }

    private fun setSearchAutoCompleteListener() {
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.busStopsSearchAutocomplete)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Fires after every edit; the search runs only if the text then stays unchanged
                // for 500 ms.
                timer = Timer()
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the geocode call, which
                        // touches views and LiveData, is posted back to the UI thread; blank text
                        // schedules nothing.
                        if (!editable.toString().isBlank()) activity?.runOnUiThread {
                            geocodeAddress(editable.toString())
                        }
                    }
                }, 500)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // onTextChanged comes before afterTextChanged for each edit, so the previous
                // pending search is cancelled before a new one is scheduled; typing "abc" quickly
                // geocodes only "abc".
                if (timer != null) timer?.cancel()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    override fun updateLocationListener(lat: Double?, lng: Double?) {
        // Each fix from GoogleLocation triggers a new stop search; a fix missing either coordinate
        // is ignored.
        if (lat != null && lng != null) getBusStops(lat, lng)
    }

    fun geocodeAddress(address: String) {
        MyApp.flurryEvent("Bus Stop Finder - Enter your location", "Bus Stop Finder - Enter your location")
        // The loading status has no branch here, so no progress dialog is shown while an address
        // is geocoded.
        viewModel.geocodeAddress(address).observe(this, Observer {
            when (it.status) {
                // failed
                ApiResult.STATUS_ERROR -> {
                    toast(it.errorMessage)
                }
                // succeeded
                ApiResult.STATUS_SUCCESS -> {
                    if (it.data != null && activity != null && isFragmentAttachedToActivity) {
                        val adapter = AddressSearchAdapter(activity!!, it.data, onListItemClickListener = object : OnListItemClickListener {
                            override fun onItemClick(position: Int) {
                                // The address is read back from the adapter currently set on the
                                // search box, at the tapped row.
                                val addressSelected: Address? = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.busStopsSearchAutocomplete)?.adapter.let { adapter -> (adapter as AddressSearchAdapter).getItem(position) }
                                if (addressSelected?.latitude != null && addressSelected.longitude != null) getBusStops(addressSelected.latitude!!, addressSelected.longitude!!)
                                // Clearing the text fires the text watcher, but the blank text
                                // makes the delayed task do nothing.
                                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.busStopsSearchAutocomplete)?.setText("")
                            }
                        })
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.busStopsSearchAutocomplete).setAdapter(adapter)
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.busStopsSearchAutocomplete).showDropDown()
                    }
                }
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(TAG, "onRequestPermissionResult")
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            when {
                // An empty result array means the permission dialog was dismissed without a
                // choice, so nothing happens.
                grantResults.isEmpty() -> Log.i(TAG, "User interaction was cancelled.")
                // Only the first result is checked, since the request asks for location permission
                // alone.
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> googleLocation?.getCurrentLocation()
                else -> showLocationSettingsAlert()
            }
        }
    }

    private fun showLocationSettingsAlert() {
        // The dialog's positive button sends the user to the system screen where location
        // permission can be changed by hand.
        activity!!.let { activity -> AlertDialog.Builder(activity)
                .setTitle(R.string.settings)
                .setMessage(R.string.permission_denied_explanation)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // Opens the system app-details settings screen for the package named in
                        // this URI, in a new task.
                        data = Uri.fromParts("package", "com.pelvodex.travelinecymru", null)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                }
                .setNegativeButton(android.R.string.no) { _, _ -> }.create().show()
        }
    }

    private fun requestPermissions() {
        // True when the user has already denied once; the settings dialog is shown then instead of
        // the system prompt.
        val shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION)

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.")
            showLocationSettingsAlert()
        } else {
            Log.i(TAG, "Requesting permission")
            // The result comes back in onRequestPermissionsResult under the same request code.
            activity?.let { act -> startLocationPermissionRequest(act, REQUEST_PERMISSIONS_REQUEST_CODE) }
        }
    }

    private fun addToMap(response: BusStopsResponse) {
        // The request coordinate is a "lat,lon" string; for example "10.5,20.25" gives 10.5 here
        // and 20.25 below, and a missing or non-numeric part gives null, which skips the location
        // marker.
        val requestLat = response.requestData?.geoCoordinate?.let { coordinates ->
            coordinates.split(",").let { items ->
                items.getOrNull(0)?.toDoubleOrNull()
            }
        }
        val requestLon = response.requestData?.geoCoordinate?.let { coordinates ->
            coordinates.split(",").let { items ->
                items.getOrNull(1)?.toDoubleOrNull()
            }
        }

        if (requestLat != null && requestLon != null) displayMyLocationMarker(requestLat, requestLon)

        // Show at most 35 stops to limit the number of markers on the map
        busStops = response.stopPaths?.take(35)

        val list: ArrayList<LatLng> = arrayListOf()
        busStops?.let { busStops ->
            for (busStop in busStops) {
                // Picks an icon pointing in the stop's compass bearing; null or any other value
                // uses the default icon.
                val markerIcon = when (busStop.busStop?.bearing) {
                    "N" -> R.drawable.ic_bust_stop_marker_n
                    "NE" -> R.drawable.ic_bust_stop_marker_ne
                    "E" -> R.drawable.ic_bust_stop_marker_e
                    "SE" -> R.drawable.ic_bust_stop_marker_se
                    "S" -> R.drawable.ic_bust_stop_marker_s
                    "SW" -> R.drawable.ic_bust_stop_marker_sw
                    "W" -> R.drawable.ic_bust_stop_marker_w
                    "NW" -> R.drawable.ic_bust_stop_marker_nw
                    else -> R.drawable.ic_bust_stop_marker_default
                }

                // Same "lat,lon" parsing as the request coordinate; a stop whose position fails to
                // parse gets no marker.
                val lat = busStop.busStop?.position?.let { coordinates ->
                    coordinates.split(",").let { items ->
                        items.getOrNull(0)?.toDoubleOrNull()
                    }
                }

                val lon = busStop.busStop?.position?.let { coordinates ->
                    coordinates.split(",").let { items ->
                        items.getOrNull(1)?.toDoubleOrNull()
                    }
                }

                var title: String = ""
                var description: String = ""

                // The first comma-separated part becomes the marker title and the second its
                // snippet, and later parts are dropped; "A, B, C" gives title "A" and snippet " B"
                // with its leading space.
                busStop.busStop?.description?.let { busStopDescription ->
                    busStopDescription.split(",").let { items ->
                        items.forEachIndexed { index, item ->
                            if (index == 0) title = item
                            else if (index == 1) description = item
                        }
                    }
                }

                if (lat != null && lon != null) {
                    val position = LatLng(lat, lon)
                    val markerOption = MarkerOptions().icon(getBitmapDescriptor(markerIcon)).title(title).snippet(description).position(position)
                    list.add(position)
                    // The stop uid tag is what the info-window adapter and click listener use to
                    // find this stop again.
                    map?.addMarker(markerOption)?.tag = busStop.busStop?.stopUid
                }
            }
        }

        // Only stops that received a marker are included, so the camera frames exactly the drawn
        // stops.
        val builder = LatLngBounds.Builder()
        for (item: LatLng in list) {
            builder.include(item)
        }

        // LatLngBounds.Builder.build() throws IllegalStateException when nothing was included,
        // so with no stop at a parseable position the camera stays where it is.
        if (list.isEmpty()) return
        val bounds = builder.build()
        val update = CameraUpdateFactory.newLatLngBounds(bounds, MAP_BOUNDS_PADDING)
        map?.animateCamera(update)
    }

    private fun displayMyLocationMarker(requestLat: Double?, requestLon: Double?) {
        // Draws nothing while the fragment is detached or a coordinate is null, so a failed parse
        // in addToMap simply skips the marker.
        if (activity != null && isFragmentAttachedToActivity && requestLat != null && requestLon != null) {
            val myLocationOption = MarkerOptions().icon(getBitmapDescriptor(R.drawable.ic_journey_marker))
                    .position(LatLng(requestLat, requestLon))
            map?.addMarker(myLocationOption)
        }
    }

    companion object {
        const val TAG = "BusStopsFragment"
        /**
         * Must match the request code checked in onRequestPermissionsResult, or the result is
         * ignored.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
        /**
         * Width and height in pixels of every marker bitmap made by getBitmapDescriptor.
         */
        private const val DEFAULT_MARKER_SIZE = 70
        /**
         * Pixel padding kept between the framed stops and the map's edges when the camera fits
         * them.
         */
        private const val MAP_BOUNDS_PADDING = 56
    }
}
