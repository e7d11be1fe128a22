/*
 * Lets the user choose the start or end address of a journey from three sources: recent addresses,
 * a search that geocodes typed text, or the device's current location. Every path ends in
 * setAddress, which writes the choice into the activity-scoped journey view model and leaves the
 * screen. A boolean argument set through newInstance decides whether the choice fills the from or
 * the to side. Typing is debounced by a 500 ms timer before the text is geocoded. Only the latest
 * search's LiveData stays observed. Current location first needs location permission, which is
 * requested when it is missing.
 */
package norsanex.domain.journeyplanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvodex.activity.R

import java.util.Timer
import java.util.TimerTask

import norsanex.model.Address
import norsanex.util.GoogleLocation
import norsanex.util.GoogleLocationCallback
import norsanex.util.extensions.hideKeyboard
import norsanex.util.extensions.isLocationPermissionsGranted
import norsanex.util.extensions.startLocationPermissionRequest
import norsanex.util.extensions.toast
import norsanex.util.view.OnListItemClickListener
import norsanex.util.web.ApiResult

class JourneyPlannerAddressFragment : Fragment(), GoogleLocationCallback {

    companion object {
        const val TAG = "JourneyAddressFragment"
        const val EXTRAS_KEY_IS_ADDRESS_FROM = "extras_key_is_address_from"
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34

        /**
         * Stores the side flag in the arguments bundle, which onCreate reads back; Android keeps
         * fragment arguments when it recreates the fragment.
         */
        fun newInstance(isAddressFrom: Boolean): JourneyPlannerAddressFragment {
            return JourneyPlannerAddressFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRAS_KEY_IS_ADDRESS_FROM, isAddressFrom)
                }
            }
        }
    }

    /**
     * Shared with other screens of the same activity; it is assigned in onViewCreated, so touching
     * it earlier throws.
     */
    lateinit var journeyViewModel: JourneyViewModel

    /**
     * False, the default when no argument was given, sends the chosen address to addressTo.
     */
    private var isAddressFrom: Boolean = false

    /**
     * Rebuilt on every emission of the recent list; the item click listener reads the address back
     * through this field.
     */
    var recentAddressesAdapter: RecentAddressesAdapter? = null
    /**
     * Holds only the most recent debounce timer, replaced on every edit of the search text.
     */
    private var timer: Timer? = null
    /**
     * Kept so that the next search can detach this LiveData's observers before it starts.
     */
    private var geocodeResult: LiveData<ApiResult<List<Address>>>? = null

    /**
     * Created last in onViewCreated with this fragment as callback, so a fix arrives in
     * updateLocationListener.
     */
    private var googleLocation: GoogleLocation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isAddressFrom = it.getBoolean(EXTRAS_KEY_IS_ADDRESS_FROM)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity rather than the fragment is what lets the chosen address outlive
        // this screen after it pops back.
        journeyViewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)
        lifecycle.addObserver(journeyViewModel)

        view.findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.let {
                hideKeyboard(it, view.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete)!!)
            }
            activity?.onBackPressed()
        }

        view.findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.planner___toolbar_title)

        // With permission already granted the location is fetched at once; otherwise the request
        // flow runs and onRequestPermissionsResult fetches it on a grant.
        view.findViewById<AppCompatTextView>(R.id.journeyAddressUseCurrentLocation).setOnClickListener {
            if(activity != null && activity!!.isLocationPermissionsGranted()) {
                googleLocation?.getCurrentLocation()
            } else {
                requestPermissions()
            }
        }

        getRecentAddresses()

        setSearchAutoCompleteListener()

        googleLocation = GoogleLocation(activity!!, this)
    }

    override fun onDestroyView() {
        // A search still waiting for its 500 ms ends with the screen, and so does its thread.
        timer?.cancel()
        super.onDestroyView()
    }

    /**
     * lat and lng may be null and are passed through unchanged; the context check skips the update
     * when the fragment is detached, since getString needs a context.
     */
    override fun updateLocationListener(lat: Double?, lng: Double?) {
       context?.let {
           setAddress(Address(getString(R.string.planner__current_location), lat, lng))
       }
    }

    /**
     * If the view model returns null, nothing is observed and the header and list keep their
     * layout visibility.
     */
    private fun getRecentAddresses() {
        val recentAddresses = journeyViewModel.getRecentAddresses()

        recentAddresses?.observe(this, Observer { recentAddresses ->
            if (recentAddresses != null && recentAddresses.isNotEmpty()) {
                // A non-empty list shows the header and the RecyclerView; a null or empty list
                // hides both.
                recentAddressesAdapter = RecentAddressesAdapter(recentAddresses, object: OnListItemClickListener {
                    override fun onItemClick(position: Int) {
                        val recentAddress = recentAddressesAdapter?.getItem(position)
                        recentAddress?.let {
                            // Unlike a search pick, a recent pick is not saved to recents again;
                            // it is only converted to an Address and applied.
                            val address = Address(it)
                            setAddress(address)
                        }
                    }

                })

                view!!.findViewById<AppCompatTextView>(R.id.journeyAddressRecentLocationsTextView).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.journeyAddressRecentsRecyclerView).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.journeyAddressRecentsRecyclerView).setHasFixedSize(false)
                view!!.findViewById<RecyclerView>(R.id.journeyAddressRecentsRecyclerView).layoutManager = LinearLayoutManager(activity)
                view!!.findViewById<RecyclerView>(R.id.journeyAddressRecentsRecyclerView).adapter = recentAddressesAdapter

            } else {
                view!!.findViewById<AppCompatTextView>(R.id.journeyAddressRecentLocationsTextView).visibility = View.GONE
                view!!.findViewById<RecyclerView>(R.id.journeyAddressRecentsRecyclerView).visibility = View.GONE
            }
        })
    }

    private fun setSearchAutoCompleteListener() {
        // Debounce: onTextChanged cancels the pending timer and afterTextChanged starts a new one.
        // If "Card" is typed with 200 ms between keys, the first three timers are cancelled and
        // only the one started after "d" fires, 500 ms later.
        view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the geocode call is posted
                        // to the UI thread; blank text, such as the empty string set by
                        // setAddress, starts no search.
                        activity?.runOnUiThread {
                            if (text.toString().isNotBlank()){
                                geocodeAddress(text.toString())
                            }
                        }
                    }
                }, 500)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                timer?.cancel()
            }
        })
    }

    /**
     * Success with non-null data replaces the drop-down adapter and opens it. Success with null
     * data is ignored, an error shows a toast, and any other status does nothing.
     */
    fun geocodeAddress(address: String) {
       // Only the latest search is observed, so an older answer arriving late is dropped.
       geocodeResult?.removeObservers(this)
       journeyViewModel.geocodeAddress(address).also { geocodeResult = it }.observe(this, Observer { result ->
           when (result.status) {
               ApiResult.STATUS_SUCCESS -> {
                   result.data?.let {
                       val addressSearchAdapter = AddressSearchAdapter(activity!!, it,
                           object : OnListItemClickListener {
                           override fun onItemClick(position: Int) {
                               // The address is read from whichever adapter is on the field at
                               // click time and saved to recents before setAddress clears that
                               // adapter.
                               val address = (view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete).adapter as AddressSearchAdapter).getItem(position)
                               address?.let {
                                   //save to recents
                                   journeyViewModel.saveRecentAddress(address)
                                   setAddress(address)
                               }
                           }
                       })
                       view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete).setAdapter(addressSearchAdapter)
                       view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete).showDropDown()
                   }
               }
               ApiResult.STATUS_ERROR -> {
                   toast(result.errorMessage)
               }
           }
       })
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(TAG, "onRequestPermissionResult")
        // Only the first grant result is checked, matching a request made through
        // startLocationPermissionRequest.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                googleLocation?.getCurrentLocation()
            } else {
                // Permission denied.
                showLocationSettingsAlert()
            }
        }
    }

    private fun showLocationSettingsAlert() {
        // Explain that the location permission was denied and offer to open the app settings.
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.settings)
            .setMessage(R.string.permission_denied_explanation)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                // Build intent that displays the App settings screen.
                val intent = Intent()
                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // Points the settings screen at the package named in this URI, not at one read
                // from the context.
                val uri = Uri.fromParts("package", "com.pelvodex.travelinecymru", null)
                intent.data = uri
                // The settings screen is started as a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            .setNegativeButton(android.R.string.no) { _, _ ->
                //do nothing
            }
            .create()
            .show()
    }

    private fun requestPermissions() {
        // The rationale check looks only at coarse location; when it is true the settings dialog
        // is shown instead of a new system request.
        val shouldProvideRationale =  ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                Manifest.permission.ACCESS_COARSE_LOCATION)

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.")
            showLocationSettingsAlert()
        } else {
            Log.i(TAG, "Requesting permission")
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".

            activity?.startLocationPermissionRequest(REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * Clears the adapter first so that clearing the text cannot reopen stale suggestions. The
     * setText("") call starts a timer whose blank text is skipped. The address then goes to the
     * side chosen by isAddressFrom, and notifyDataSetChanged lets observers of the request see it.
     * The keyboard is hidden and the screen pops back. The view must exist when this runs.
     */
    fun setAddress(address: Address) {
        view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete).setAdapter(null)
        view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete).setText("")

        if(isAddressFrom) {
            journeyViewModel.journeyPlannerRequest.addressFrom = address
        } else {
            journeyViewModel.journeyPlannerRequest.addressTo = address
        }

        journeyViewModel.journeyPlannerRequest.notifyDataSetChanged()
        
        activity?.let {
            hideKeyboard(it, view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.journeyAddressSearchAutocomplete)!!)
        }
        activity?.onBackPressed()
    }

}
