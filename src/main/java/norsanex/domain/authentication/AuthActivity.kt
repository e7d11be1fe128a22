/*
 * Sends a user to the sign-in screens only when the saved preferences mark them as a guest; anyone
 * else is forwarded to the home screen and this screen closes. For guests it shows a welcome
 * fragment and starts loading the lookup lists through the view model. The fragments report clicks
 * back through AuthFragmentsListener, which either adds a sign-in or create-account fragment or
 * leaves for home.
 */
package norsanex.domain.authentication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import norsanex.domain.home.HomeActivity
import norsanex.util.MyApp
import norsanex.util.extensions.addFragmentToAuthActivity
import norsanex.util.view.AppViewUtils

class AuthActivity : AppCompatActivity(), AuthFragmentsListener {

    private lateinit var viewModel: AuthViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (MyApp.prefs.isGuestUser) {
            setContentView(R.layout.activity_auth)
            viewModel = ViewModelProviders.of(this).get(AuthViewModel::class.java)
            // Registering the view model ties it to this activity's lifecycle events.
            lifecycle.addObserver(viewModel)
            supportFragmentManager.beginTransaction().replace(R.id.authFragmentsContainer, WelcomeFragment()).commitAllowingStateLoss()
            // These calls fill the view model's cached LiveData, so later calls return the same
            // objects instead of new repository requests.
            viewModel.getLanguages()
            viewModel.getRegions()
            viewModel.getAge()
            viewModel.getGender()
        } else {
            HomeActivity.start(this)
            // Finishing removes this screen, so Back from home does not return here.
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is wrapped before the activity uses it, so resources load in the locale
        // AppViewUtils picks.
        super.attachBaseContext(AppViewUtils.updateBaseContextLocale(newBase))
    }

    override fun onSignInClick() {
        addFragmentToAuthActivity(this, SignInFragment())
    }

    override fun onCreateAccountClick() {
        addFragmentToAuthActivity(this, CreateAccountFragment())
    }

    override fun proceedAsGuest() {
        HomeActivity.start(this)
        finish()
    }

    companion object {
        fun start(context: Context?) {
            // With a null context nothing is started.
            context?.startActivity(Intent(context, AuthActivity::class.java))
        }
    }
}
