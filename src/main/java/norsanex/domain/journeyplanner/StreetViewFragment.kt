/*
 * Shows a Street View panorama centred on a place whose latitude, longitude and optional title
 * come in through the arguments built by newInstance. onCreate reads those arguments,
 * onViewCreated sets up the toolbar and asks the nested panorama fragment for its panorama, and
 * onStreetViewPanoramaReady then moves the panorama to the stored point and listens for changes.
 * The coordinates are read in onCreate because the async callback, which runs later, depends on
 * them.
 */
package norsanex.domain.journeyplanner

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.pelvodex.activity.R

import norsanex.util.extensions.toast

class StreetViewFragment : Fragment(), OnStreetViewPanoramaReadyCallback {

    private var streetViewPanoramaFragment: SupportStreetViewPanoramaFragment? = null

    private var placeLat = 0.0
    private var placeLon = 0.0
    private var title: String? = null

    private lateinit var viewModel: JourneyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle falls back to 0.0, the same value getDouble returns for an
        // absent key, so a fragment made without newInstance centres on latitude 0, longitude 0.
        placeLat = arguments?.getDouble(EXTRAS_KEY_LATITUDE) ?: 0.0
        placeLon = arguments?.getDouble(EXTRAS_KEY_LONGITUDE) ?: 0.0
        title = arguments?.getString(EXTRAS_KEY_TITLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_street_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to the host activity, so any fragment asking the same activity
        // gets the same instance; it is also registered as an observer of this fragment's
        // lifecycle.
        viewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)
        lifecycle.addObserver(viewModel)

        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        // A null or blank title falls back to the generic journey details string.
        if (title.isNullOrBlank()) {
            requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle)
                .setText(R.string.journey__details_title)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).text = title
        }

        // The cast allows null, so if the layout has no panorama fragment under this id the async
        // request is skipped and the callback never runs.
        streetViewPanoramaFragment =
                childFragmentManager.findFragmentById(R.id.journeyMapStreetView) as SupportStreetViewPanoramaFragment?
        streetViewPanoramaFragment?.getStreetViewPanoramaAsync(this)
    }

    override fun onStreetViewPanoramaReady(streetViewPanorama: StreetViewPanorama) {
        streetViewPanorama.position = LatLng(placeLat, placeLon)
        streetViewPanorama.setOnStreetViewPanoramaChangeListener { location ->
            if (location.links != null) {
                val bearing = getBearing(
                    location.position.latitude, location.position.longitude,
                    placeLat, placeLon
                )
                val annotatedPov = StreetViewPanoramaCamera.Builder()
                    .bearing(bearing)
                    .build()
            } else {
                toast(R.string.alert_street_view_is_not_available)
            }
        }
    }

    /**
     * Returns degrees east of true north from start to end, as given by Location.bearingTo. For
     * example, start (0, 0) and end (0, 1) give 90, and end (1, 0) gives 0. The provider strings
     * are only labels.
     */
    private fun getBearing(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ): Float {
        val startLocation = Location("startlocation")
        val endLocation = Location("endlocation")
        startLocation.latitude = startLat
        startLocation.longitude = startLng

        endLocation.latitude = endLat
        endLocation.longitude = endLng

        return startLocation.bearingTo(endLocation)
    }


    companion object {
        const val TAG = "JourneyStreetViewFragment"

        private const val EXTRAS_KEY_LATITUDE = "extras_key_latitude"
        private const val EXTRAS_KEY_LONGITUDE = "extras_key_longitude"
        private const val EXTRAS_KEY_TITLE = "extras_key_title"

        /**
         * Puts the arguments in a Bundle so that onCreate can read them back, including after the
         * system recreates the fragment.
         */
        fun newInstance(lat: Double, lon: Double, title: String?): StreetViewFragment {
            val fragment = StreetViewFragment()
            val bundle = Bundle()
            bundle.putDouble(EXTRAS_KEY_LATITUDE, lat)
            bundle.putDouble(EXTRAS_KEY_LONGITUDE, lon)
            bundle.putString(EXTRAS_KEY_TITLE, title)
            fragment.arguments = bundle
            return fragment
        }
    }
}
