/*
 * Lets the signed-in user edit name, email, phone and language, then sends the changes through
 * PreferencesViewModel. onViewCreated gets the view model first and then builds the screen. The
 * text fields are filled from the stored user. The language spinner is filled once the language
 * list arrives, and it is set to the user's current language. Submit reads every field back into a
 * new User and observes the patch result, which shows or hides the progress dialog and the toasts.
 */
package norsanex.domain.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import norsanex.domain.authentication.createaccount.LanguagesAdapter
import norsanex.model.Language
import norsanex.model.User
import norsanex.util.extensions.asString
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class AccountEditFragment : Fragment() {

    /**
     * Scoped to this fragment by ViewModelProviders and set in onViewCreated; because it is
     * lateinit, reading it before then throws.
     */
    private lateinit var viewModel: PreferencesViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initViews, which reads viewModel directly and through getLanguages.
        viewModel = ViewModelProviders.of(this).get(PreferencesViewModel::class.java)
        // addObserver only accepts a LifecycleObserver, so the view model receives this fragment's
        // lifecycle events.
        lifecycle.addObserver(viewModel)
        initViews()
    }

    private fun initViews() {
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.account__account_title)
        requireView().findViewById<AppCompatTextView>(R.id.accountEditBtnSubmit).setOnClickListener { patchUser() }
        // If this is null the fields keep their layout defaults, but getLanguages still runs with
        // the null user.
        val loggedUserData = viewModel.getLoggedUserData()
        if (loggedUserData != null) {
            requireView().findViewById<AppCompatEditText>(R.id.accountEditFirstNameEditText).setText(loggedUserData.firstName)
            requireView().findViewById<AppCompatEditText>(R.id.accountEditLastNameEditText).setText(loggedUserData.lastName)
            requireView().findViewById<AppCompatEditText>(R.id.accountEditEmailEditText).setText(loggedUserData.email)
            requireView().findViewById<AppCompatEditText>(R.id.accountEditMobileEditText).setText(loggedUserData.phone)
        }
        getLanguages(loggedUserData)
    }

    private fun patchUser() {
        // A new User that holds only what the form shows, so any field not set here keeps the
        // value the User constructor gives it.
        val user = User()
        user.firstName = requireView().findViewById<AppCompatEditText>(R.id.accountEditFirstNameEditText).asString()
        user.lastName = requireView().findViewById<AppCompatEditText>(R.id.accountEditLastNameEditText).asString()
        user.email = requireView().findViewById<AppCompatEditText>(R.id.accountEditEmailEditText).asString()
        user.phone = requireView().findViewById<AppCompatEditText>(R.id.accountEditMobileEditText).asString()
        // Until the language list arrives the adapter is not a LanguagesAdapter, so the cast
        // yields null and the user is sent with a null language.
        user.language = (requireView().findViewById<AppCompatSpinner>(R.id.accountEditLanguagesSpinner).adapter as? LanguagesAdapter)?.getItem(requireView().findViewById<AppCompatSpinner>(R.id.accountEditLanguagesSpinner).selectedItemPosition)?.key
        // A null result means nothing is observed and no feedback is shown; each tap observes a
        // new result with this fragment as owner.
        val data = viewModel.patchUser(user)
        // status: 1 = success, 0 = in progress, -1 = error
        data?.observe(this, Observer<ApiResult<User>> { requestResponse ->
            when (requestResponse.status) {
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()
                    toast(R.string.account__user_data_updated)
                }
                ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(activity)
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(requestResponse.errorMessage)
                }
            }
        })
    }

    private fun getLanguages(loggedUser: User?) {
        viewModel.getLanguages()?.observe(this, Observer<List<Language>> { values ->
            if (values != null) {
                // activity!! throws if the fragment is detached when the list is delivered.
                requireView().findViewById<AppCompatSpinner>(R.id.accountEditLanguagesSpinner).adapter = LanguagesAdapter(activity!!, values)
                // The fallback keeps the comparison non-null when there is no user or no stored
                // language.
                val loggedUserLanguage = loggedUser?.language ?: ""
                // The loop does not stop at the first match, so with duplicate keys the last match
                // wins; e.g. keys en, de, fr and user language de select position 1.
                values.forEachIndexed { pos, language ->
                    if (language.key.contentEquals(loggedUserLanguage)) {
                        requireView().findViewById<AppCompatSpinner>(R.id.accountEditLanguagesSpinner).setSelection(pos)
                    }
                }
            }
        })
    }
}
