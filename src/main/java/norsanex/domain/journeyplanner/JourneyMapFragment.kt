/*
 * Shows one journey on a Google map: newInstance packs the journey id, leg id and all-legs flag
 * into the arguments, and onCreate reads them back. onViewCreated fetches the activity-scoped
 * JourneyViewModel and only then asks the embedded map for a GoogleMap, so viewModel is set before
 * onMapReady runs. onMapReady turns the matching legs' polyline strings into one blue path, puts a
 * marker at each leg's first and last point and fits the camera to those markers. Tapping a marker
 * opens a StreetViewFragment at its position.
 */
package norsanex.domain.journeyplanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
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
import com.google.android.gms.maps.model.PolylineOptions
import com.pelvodex.activity.R
import norsanex.util.extensions.addFragmentToHomeActivity

class JourneyMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private lateinit var viewModel: JourneyViewModel
    /**
     * Stays -1 only when the fragment has no arguments; a key missing from the arguments reads as
     * the Bundle default 0 instead.
     */
    private var selectedJourneyId: Int = -1
    private var selectedLegId: Int = -1
    private var isDisplayAllLegs: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            selectedLegId = getInt(EXTRAS_KEY_SELECTED_LEG_ID)
            selectedJourneyId = getInt(EXTRAS_KEY_SELECTED_JOURNEY_ID)
            isDisplayAllLegs = getBoolean(EXTRAS_KEY_IS_DISPLAY_ALL_LEGS, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_journey_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so journeyResponse is whatever other screens of the same
        // activity loaded into this shared instance.
        viewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)

        // addObserver accepts only LifecycleObservers, so the view model receives this fragment's
        // lifecycle events from here on.
        lifecycle.addObserver(viewModel)

        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn)
            .setOnClickListener { activity?.onBackPressed() }

        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle)
            .setText(R.string.journey__details_title)

        // The map is a child fragment in the inflated layout; the cast throws if no
        // SupportMapFragment has the id journeyMap.
        var mapFragment: SupportMapFragment =
            childFragmentManager.findFragmentById(R.id.journeyMap) as SupportMapFragment
        mapFragment.getMapAsync(this)

    }

    override fun onMapReady(googleMap: GoogleMap) {
        val polylines = ArrayList<LatLng>()
        val busStops = ArrayList<LatLng>()
        // Only the journey whose id equals selectedJourneyId is drawn, and within it the leg
        // matching selectedLegId, or every leg when isDisplayAllLegs is true.
        viewModel.journeyResponse?.journeys?.forEach {
            if (selectedJourneyId == it.id) {
                it.legs?.let { legs ->
                    for (leg in legs) {
                        if (selectedLegId == leg.id || isDisplayAllLegs) {
                            leg.polyline?.let { line ->
                                val points = line.split(";")
                                points.forEachIndexed { index: Int, point: String ->
                                    val latLngPair = point.split(",")
                                    val lat = latLngPair[0].toDouble()
                                    val lng = latLngPair[1].toDouble()
                                    val latLng = LatLng(lat, lng)
                                    // A point already added, such as the end of one leg that
                                    // starts the next, is kept once at its first position.
                                    if (!polylines.contains(latLng)) {
                                        polylines.add(latLng)
                                    }
                                    // first and last point of each leg are marked as stops
                                    if (index == 0) {
                                        if (!busStops.contains(latLng)) {
                                            busStops.add(latLng)
                                        }
                                    }
                                    // For a one-point leg index 0 is also the last index, and the
                                    // contains check keeps that stop to a single marker.
                                    if (index == points.size - 1) {
                                        if (!busStops.contains(latLng)) {
                                            busStops.add(latLng)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //polyline path
        val polyLineOptions = PolylineOptions()
            .width(13f)
            .color(Color.BLUE)
            .zIndex(30f)
            .geodesic(true)

        // Points from all drawn legs are joined into one polyline in the order they were parsed.
        polylines.forEach {
            polyLineOptions.add(it)
        }

        googleMap.addPolyline(polyLineOptions)



        // LatLngBounds.Builder.build throws when nothing was included, so markers, bounds and the
        // click listener are only set up when there is at least one stop.
        if (busStops.isNotEmpty()) {

            busStops.forEach {

                val markerOptions = MarkerOptions()
                    .icon(getBitmapDescriptor(R.drawable.ic_bust_stop_marker_default))
                    .position(it)

                googleMap.addMarker(markerOptions)
            }


            val boundsBuilder = LatLngBounds.Builder()
            busStops.forEach {
                boundsBuilder.include(it)
            }

            val bounds = boundsBuilder.build()

            // Pads the fitted bounds by 60 pixels on each side so markers at the edges stay fully
            // visible.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds,
                MAP_BOUNDS_PADDING
            )

            googleMap.moveCamera(cameraUpdate) //move action without animation
            googleMap.animateCamera(cameraUpdate) //animate camera to the bounds

            //if there are markers, set the marker click listener
            googleMap.setOnMarkerClickListener(this)
        }
    }

    private fun getBitmapDescriptor(@DrawableRes id: Int): BitmapDescriptor {
        // Renders the drawable into a fixed 70 by 70 pixel bitmap because the map accepts only
        // bitmap icons; a null drawable leaves the bitmap blank.
        val vectorDrawable = ResourcesCompat.getDrawable(this.resources, id, null)
        val bitmap = Bitmap.createBitmap(DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable?.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable?.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        val latLng = marker.position
        val streetViewFragment = StreetViewFragment.newInstance(latLng.latitude, latLng.longitude, null)
        addFragmentToHomeActivity(streetViewFragment)
        // Returning false lets the map also run its default marker handling after Street View is
        // opened.
        return false
    }

    companion object {

        const val TAG = "JourneyMapFragment"

        private const val MAP_BOUNDS_PADDING = 60

        private const val EXTRAS_KEY_SELECTED_LEG_ID = "extras_key_selected_leg_id"
        private const val EXTRAS_KEY_SELECTED_JOURNEY_ID = "extras_key_selected_journey_id"
        private const val EXTRAS_KEY_IS_DISPLAY_ALL_LEGS = "extras_key_is_display_all_legs"

        private const val DEFAULT_MARKER_SIZE = 70

        /**
         * A null id is not stored, so onCreate reads 0 for it rather than keeping -1.
         */
        fun newInstance(
            isDisplayAllLegs: Boolean,
            selectedJourneyId: Int?,
            selectedLegId: Int?
        ): JourneyMapFragment {
            val fragment = JourneyMapFragment()
            val bundle = Bundle().apply {
                selectedLegId?.let {
                    putInt(EXTRAS_KEY_SELECTED_LEG_ID, it)
                }

                selectedJourneyId?.let {
                    putInt(EXTRAS_KEY_SELECTED_JOURNEY_ID, it)
                }

                putBoolean(EXTRAS_KEY_IS_DISPLAY_ALL_LEGS, isDisplayAllLegs)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
