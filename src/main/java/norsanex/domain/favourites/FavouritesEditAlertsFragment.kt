/*
 * Lets the user edit the SMS and email alert settings of one favourite, then sends the change to
 * the server. The favourite is placed in the arguments by newInstance and read back in onCreate.
 * onViewCreated fills the title and checkboxes from it. Submitting copies the checkbox states onto
 * the favourite and picks the journey, bus stop or timetable patch by its type. Each patch
 * observes the request's result and, on success, copies the new flags into the matching list held
 * by the activity-scoped FavouritesViewModel before going back.
 */
package norsanex.domain.favourites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class FavouritesEditAlertsFragment : Fragment() {

    /**
     * Null when the arguments lack a BaseFavouriteModel. The title is then empty, both boxes are
     * unchecked and submitting sends nothing.
     */
    private var favourite: BaseFavouriteModel? = null
    private lateinit var viewModel: FavouritesViewModel

    companion object {
        const val TAG = "FavouritesEditAlertsFragment"
        private const val EXTRAS_KEY_FAVOURITE = "extras_key_favourite"

        /**
         * The only shown way to supply the favourite. A fragment built with the plain constructor
         * has a null favourite.
         */
        fun newInstance(favourite: BaseFavouriteModel): FavouritesEditAlertsFragment {
            val fragment = FavouritesEditAlertsFragment()
            val args = Bundle()
            // Every favourite type must implement Serializable to be stored in the arguments.
            args.putSerializable(EXTRAS_KEY_FAVOURITE, favourite)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as? cast gives null instead of throwing when the stored value is missing or of
        // another type.
        favourite = arguments?.getSerializable(EXTRAS_KEY_FAVOURITE) as? BaseFavouriteModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_favourites_edit_alerts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity, so its favourite lists are the same instance
        // other fragments of that activity get, and the updates made on success are visible to
        // them.
        viewModel = ViewModelProviders.of(activity!!).get(FavouritesViewModel::class.java)
        lifecycle.addObserver(viewModel)

        //set up toolbar
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.favourites__fragment_title)

        requireView().findViewById<AppCompatTextView>(R.id.favouritesEditAlertsTitle).text = favourite?.description

        // The ?: false fallback only applies when favourite itself is null.
        requireView().findViewById<AppCompatCheckBox>(R.id.favouritesEditAlertsSmsCheckBox).isChecked = favourite?.notifyBySms ?: false
        requireView().findViewById<AppCompatCheckBox>(R.id.favouritesEditAlertsEmailCheckBox).isChecked = favourite?.notifyByEmail ?: false

        requireView().findViewById<AppCompatTextView>(R.id.favouritesEditAlertsBtnSubmit).setOnClickListener {
            submitChanges()
        }
    }

    private fun submitChanges() {
        favourite?.run {
            // The flags are written onto the favourite object before the request is sent, and the
            // patch methods read them from here.
            notifyBySms = requireView().findViewById<AppCompatCheckBox>(R.id.favouritesEditAlertsSmsCheckBox).isChecked
            notifyByEmail = requireView().findViewById<AppCompatCheckBox>(R.id.favouritesEditAlertsEmailCheckBox).isChecked

            // Any other type sends no request and leaves the screen open.
            when (type) {
                BaseFavouriteModel.TYPE.JOURNEY -> patchFavouriteJourney(this)
                BaseFavouriteModel.TYPE.BUS_STOP -> patchFavouriteBusStop(this)
                BaseFavouriteModel.TYPE.TIMETABLE -> patchFavouriteTimetable(this)
                else -> {
                }
            }
        }
    }

    // status: -1 error, 0 loading, 1 completed
    private fun patchFavouriteJourney(fav: BaseFavouriteModel) {
        // A null id is sent as 0. The observer is tied to this fragment's lifecycle, so results
        // arriving after it is destroyed are not delivered.
        viewModel.patchFavouriteJourney(fav.id ?: 0, fav.notifyBySms, fav.notifyByEmail)?.observe(this, Observer { result ->
            when (result.status) {
                // The dialog shown on LOADING is hidden again by both the success and the error
                // branch.
                ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(activity)
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()

                    // The cached list is skipped if it is still null. Every entry with the same id
                    // gets the new flags; for example, saving favourite 7 with SMS on sets
                    // notifyBySms true on the cached entry 7.
                    viewModel.favouriteJourneys?.forEach {
                        if (it.id == fav.id) {
                            it.notifyBySms = fav.notifyBySms
                            it.notifyByEmail = fav.notifyByEmail
                        }
                    }
                    // The screen is left only on success; on error it stays open so the user can
                    // submit again.
                    activity!!.onBackPressed()
                }
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(result.errorMessage)
                }
            }
        })
    }

    private fun patchFavouriteBusStop(fav: BaseFavouriteModel) {
        // Same flow as patchFavouriteJourney, but updates the cached bus stop list.
        viewModel.patchFavouriteBusStop(fav.id ?: 0, fav.notifyBySms, fav.notifyByEmail)?.observe(this, Observer { result ->
            when (result.status) {
                ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(activity)
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()

                    viewModel.favouriteBusStops?.forEach {
                        if (it.id == fav.id) {
                            it.notifyBySms = fav.notifyBySms
                            it.notifyByEmail = fav.notifyByEmail
                        }
                    }
                    activity!!.onBackPressed()
                }
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(result.errorMessage)
                }
            }
        })
    }

    private fun patchFavouriteTimetable(fav: BaseFavouriteModel) {
        // Same flow as patchFavouriteJourney, but updates the cached timetable list.
        viewModel.patchFavouriteTimetable(fav.id ?: 0, fav.notifyBySms, fav.notifyByEmail)?.observe(this, Observer { result ->
            when (result.status) {
                ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(activity)
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()

                    viewModel.favouriteTimetables?.forEach {
                        if (it.id == fav.id) {
                            it.notifyBySms = fav.notifyBySms
                            it.notifyByEmail = fav.notifyByEmail
                        }
                    }
                    activity!!.onBackPressed()
                }
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(result.errorMessage)
                }
            }
        })
    }
}
