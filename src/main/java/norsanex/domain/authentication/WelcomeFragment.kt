/*
 * Entry screen of the authentication flow. Its guest, sign-in and create-account labels only pass
 * the tap to the host activity through AuthFragmentsListener, which onAttach requires the host to
 * implement. A toolbar label names the language a tap would switch to. Tapping it clears cached
 * data, swaps the stored language and recreates the activity.
 */
package norsanex.domain.authentication

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.pelvodex.activity.R

import norsanex.util.MyApp
import norsanex.util.db.RepositoryFactory

class WelcomeFragment : Fragment() {

    private lateinit var fragmentsListener: AuthFragmentsListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // This is the same check as in SignInFragment: a host without the listener fails here
            // with a message naming it.
            fragmentsListener = activity as AuthFragmentsListener
        } catch (e: ClassCastException) {
            throw ClassCastException("${activity} must implement AuthFragmentsListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.welcomeGuestTextView).setOnClickListener { proceedAsGuestUser() }
        requireView().findViewById<AppCompatTextView>(R.id.welcomeSignInTextView).setOnClickListener { signIn() }
        requireView().findViewById<AppCompatTextView>(R.id.welcomeCreateAccountTextView).setOnClickListener { createAccount() }
        // language
        setChangeLanguageLabel()
        requireView().findViewById<AppCompatTextView>(R.id.companyToolbarToggleLanguageTextView).setOnClickListener { changeLanguage() }
    }

    private fun changeLanguage() {
        // clear the repository cache
        RepositoryFactory.clearCache()
        // and the AuthViewModel's lookups, which recreate() would otherwise keep in the old language
        activity?.viewModelStore?.clear()
        // The preference is swapped before recreate, so the recreated activity and its views read
        // the new language.
        MyApp.prefs.swapLanguage()
        activity?.recreate()
    }

    private fun setChangeLanguageLabel() {
        // The label names the language a tap would switch to, so an English locale shows the other
        // language's label, and any other locale shows the English label.
        if (MyApp.prefs.isEnglishLocale) {
            requireView().findViewById<AppCompatTextView>(R.id.companyToolbarToggleLanguageTextView).setText(R.string.text__language_cymraeg)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.companyToolbarToggleLanguageTextView).setText(R.string.text__language_english)
        }
    }

    private fun proceedAsGuestUser() {
        fragmentsListener.proceedAsGuest()
    }

    private fun signIn() {
        fragmentsListener.onSignInClick()
    }

    private fun createAccount() {
        fragmentsListener.onCreateAccountClick()
    }

}
