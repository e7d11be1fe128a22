/*
 * Entry screen for favourites, with a toolbar and three buttons. Each button opens the journey,
 * bus stop or timetable list fragment on the home activity.
 */
package norsanex.domain.favourites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.pelvodex.activity.R
import norsanex.util.extensions.addFragmentToHomeActivity

class FavouritesHomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_favourites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set up toolbar
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            // activity?. makes the back button do nothing if the fragment is detached.
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.account__favourites)

        // A new list fragment instance is created on every click, so repeated taps add separate
        // fragments.
        requireView().findViewById<RelativeLayout>(R.id.favouritesBtnJourneys).setOnClickListener { addFragmentToHomeActivity(this, FavouriteJourneysFragment()) }
        requireView().findViewById<RelativeLayout>(R.id.favouritesBtnBusStops).setOnClickListener { addFragmentToHomeActivity(this, FavouriteBusStopsFragment()) }
        requireView().findViewById<RelativeLayout>(R.id.favouritesBtnTimetables).setOnClickListener { addFragmentToHomeActivity(this, FavouriteTimetablesFragment()) }
    }
}
