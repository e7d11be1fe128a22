/*
 * Shows the account menu. Its rows open the profile, password, preferences and favourites screens
 * through addFragmentToHomeActivity, and the sign-out row ends the session. The fragment keeps no
 * state of its own.
 */
package norsanex.domain.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.pelvodex.activity.R
import norsanex.domain.authentication.AuthActivity
import norsanex.domain.favourites.FavouritesHomeFragment
import norsanex.util.MyApp
import norsanex.util.db.RepositoryFactory
import norsanex.util.extensions.addFragmentToHomeActivity

class AccountFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.account__account_title)
        requireView().findViewById<AppCompatTextView>(R.id.accountSignOutTextView).setOnClickListener { signOut() }
        requireView().findViewById<AppCompatTextView>(R.id.accountProfileTextView).setOnClickListener {
            // Every tap passes a new fragment instance.
            addFragmentToHomeActivity(this, AccountEditFragment())
        }
        requireView().findViewById<AppCompatTextView>(R.id.accountPasswordTextView).setOnClickListener {
            addFragmentToHomeActivity(this, AccountPasswordFragment())
        }
        requireView().findViewById<AppCompatTextView>(R.id.accountPreferencesTextView).setOnClickListener {
            addFragmentToHomeActivity(this, AccountPreferencesFragment())
        }
        requireView().findViewById<AppCompatTextView>(R.id.accountFavouritesTextView).setOnClickListener {
            addFragmentToHomeActivity(this, FavouritesHomeFragment())
        }
    }

    private fun signOut() {
        // The token and the cache are cleared before AuthActivity starts, so the login flow begins
        // without the old token or the data cached for the signed-out user.
        MyApp.prefs.authToken = ""
        RepositoryFactory.clearCache()
        AuthActivity.start(activity)
        // Finishing the host activity takes it off the back stack, so Back from the login screen
        // does not return here; if the fragment is detached the safe call does nothing.
        activity?.finish()
    }
}
