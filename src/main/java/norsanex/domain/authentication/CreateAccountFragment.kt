/*
 * Runs the account sign-up screen: it fills the language, gender, age and region spinners from the
 * view model's LiveData, sets up the newsletter spinner from a string array, checks the form,
 * sends a sign-up request and then signs in with the same email and password before opening the
 * home screen. On a submit click, inputFieldsAreValid gates signUp, whose success result calls
 * onSignUp, whose success result starts HomeActivity. Every step reads the form straight from the
 * view, and all steps share one AuthViewModel taken from the host activity. That view model has to
 * be assigned before any loader or network call runs.
 */
package norsanex.domain.authentication

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import norsanex.domain.authentication.createaccount.AgeAdapter
import norsanex.domain.authentication.createaccount.GenderAdapter
import norsanex.domain.authentication.createaccount.LanguagesAdapter
import norsanex.domain.authentication.createaccount.NewsLettersAdapter
import norsanex.domain.authentication.createaccount.RegionsAdapter
import norsanex.domain.home.HomeActivity
import norsanex.util.extensions.asString
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class CreateAccountFragment : Fragment() {

    /**
     * Set in onViewCreated. Because it is scoped to the activity, other fragments of the same
     * activity get this same instance.
     */
    private lateinit var viewModel: AuthViewModel

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment machinery, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment is not attached. Using the activity as owner makes the
        // view model outlive this fragment.
        viewModel = ViewModelProviders.of(activity!!)
                .get(AuthViewModel::class.java)

        // The view model now gets this fragment's lifecycle events, which assumes AuthViewModel is
        // a LifecycleObserver.
        lifecycle.addObserver(viewModel)

        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.create_account__title)

        // These calls only subscribe to data, so a spinner stays empty until its LiveData emits.
        getLanguages()
        getGender()
        getAge()
        getRegions()
        setNewslettersSpinner()

        requireView().findViewById<AppCompatTextView>(R.id.createAccountSubmitTextView).setOnClickListener {
            // A failed check shows its own toast and sends nothing.
            if (inputFieldsAreValid()) {
                signUp()
            }
        }
    }

    /**
     * The branches run in order and stop at the first failure, so only one toast appears. For
     * example, a blank first name plus a bad email reports only the first name. For every spinner,
     * position 0 counts as "nothing chosen".
     */
    private fun inputFieldsAreValid(): Boolean {
        return when {

            requireView().findViewById<AppCompatEditText>(R.id.createAccountFirstNameEditText).asString().isBlank() -> {
                toast(R.string.create_account__error_blank_first_name)
                false
            }
            requireView().findViewById<AppCompatEditText>(R.id.createAccountLastNameEditText).asString().isBlank() -> {
                toast(R.string.create_account__error_blank_last_name)
                false
            }
            requireView().findViewById<AppCompatEditText>(R.id.createAccountPasswordEditText).asString().isBlank() -> {
                toast(R.string.create_account__error_blank_password)
                false
            }
            // A blank email fails this pattern too, so there is no separate blank check for it.
            !Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<AppCompatEditText>(R.id.createAccountEmailEditText).asString()).matches() -> {
                toast(R.string.create_account__error_invalid_email)
                false
            }
            requireView().findViewById<AppCompatSpinner>(R.id.createAccountLanguagesSpinner).selectedItemPosition == 0 -> {
                toast(R.string.create_account__error_select_language)
                false
            }
            // Region, age and gender are only required when newsletters are wanted
            requireView().findViewById<AppCompatSpinner>(R.id.createAccountEmailNewsLettersSpinner).selectedItemPosition == 1 -> {

                // Example: newsletters at position 1 with a region chosen but age still at 0 gives
                // the age toast and returns false.
                if (requireView().findViewById<AppCompatSpinner>(R.id.createAccountRegionSpinner).selectedItemPosition == 0) {
                    toast(R.string.create_account__error_region_required)
                    false
                } else if (requireView().findViewById<AppCompatSpinner>(R.id.createAccountAgeSpinner).selectedItemPosition == 0) {
                    toast(R.string.create_account__error_age_required)
                    false
                } else if (requireView().findViewById<AppCompatSpinner>(R.id.createAccountGenderSpinner).selectedItemPosition == 0) {
                    toast(R.string.create_account__error_gender_required)
                    false
                } else {
                    true
                }
            }
            else -> {
                // Any newsletter position other than 1 passes without a region, age or gender.
                true
            }
        }
    }


    private fun setNewslettersSpinner() {
        // A mutable copy of the resource array is handed to the adapter.
        val newsLetters: MutableList<String> =
                resources.getStringArray(R.array.create_account__receive_news_letters).toMutableList()
        val newsLettersSpinner = requireView().findViewById<AppCompatSpinner>(R.id.createAccountEmailNewsLettersSpinner)
        newsLettersSpinner.adapter = NewsLettersAdapter(activity!!, newsLetters)

        newsLettersSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 1 is the same index that validation and signUp treat as "wants
                // newsletters".
                if (position == 1) {
                    requireView().findViewById<LinearLayout>(R.id.createAccountNewsLettersDetailsContainer).visibility = View.VISIBLE
                } else {
                    // The boxes are cleared before the container is hidden, so a hidden box cannot
                    // still set a flag in signUp.
                    requireView().findViewById<AppCompatCheckBox>(R.id.createAccountEventsCheckBox).isChecked = false
                    requireView().findViewById<AppCompatCheckBox>(R.id.createAccountTransportNewsCheckBox).isChecked = false
                    requireView().findViewById<AppCompatCheckBox>(R.id.createAccountCymruUpdatesCheckBox).isChecked = false
                    requireView().findViewById<LinearLayout>(R.id.createAccountNewsLettersDetailsContainer).visibility = View.GONE
                }
            }
        }
    }

    private fun getLanguages() {

        // The safe call skips subscribing when the view model returns null, and the inner let
        // ignores null emissions. Each emission replaces the adapter, which resets the selection.
        viewModel.getLanguages()?.observe(this, Observer {
            it?.let {
                requireView().findViewById<AppCompatSpinner>(R.id.createAccountLanguagesSpinner).adapter = LanguagesAdapter(activity!!, it)
            }
        })
    }

    private fun getRegions() {
        // Works the same way as getLanguages, but for the region spinner.
        viewModel.getRegions()?.observe(this, Observer {
            it?.let {
                requireView().findViewById<AppCompatSpinner>(R.id.createAccountRegionSpinner).adapter = RegionsAdapter(activity!!, it)
            }
        })
    }

    private fun getGender() {
        // Works the same way as getLanguages, but for the gender spinner.
        viewModel.getGender()?.observe(this, Observer {
            it?.let {
                requireView().findViewById<AppCompatSpinner>(R.id.createAccountGenderSpinner).adapter = GenderAdapter(activity!!, it)
            }
        })
    }

    private fun getAge() {
        // Works the same way as getLanguages, but for the age spinner.
        viewModel.getAge()?.observe(this, Observer {
            it?.let {
                requireView().findViewById<AppCompatSpinner>(R.id.createAccountAgeSpinner).adapter = AgeAdapter(activity!!, it)
            }
        })
    }

    private fun signUp() {
        // Fields that are not assigned below keep whatever defaults SignUpRequest gives them.
        val request = SignUpRequest()
        request.firstName = requireView().findViewById<AppCompatEditText>(R.id.createAccountFirstNameEditText).asString()
        request.lastName = requireView().findViewById<AppCompatEditText>(R.id.createAccountLastNameEditText).asString()
        request.password = requireView().findViewById<AppCompatEditText>(R.id.createAccountPasswordEditText).asString()
        request.email = requireView().findViewById<AppCompatEditText>(R.id.createAccountEmailEditText).asString()
        // The mobile number is sent only when the field is not blank.
        if (!requireView().findViewById<AppCompatEditText>(R.id.createAccountMobileEditText).asString().isBlank()) {
            request.telephoneNumber = requireView().findViewById<AppCompatEditText>(R.id.createAccountMobileEditText).asString()
        }
        val languagesSpinner = requireView().findViewById<AppCompatSpinner>(R.id.createAccountLanguagesSpinner)
        // Validation has already ruled out position 0. The as? cast gives null when the adapter is
        // not a LanguagesAdapter, for example when no languages have loaded yet.
        request.language = (languagesSpinner.adapter as? LanguagesAdapter)?.getItem(languagesSpinner.selectedItemPosition)?.key

        val regionSpinner = requireView().findViewById<AppCompatSpinner>(R.id.createAccountRegionSpinner)
        // Region, age and gender are sent whenever one is chosen, even when newsletters are not
        // wanted.
        if (regionSpinner.selectedItemPosition != 0) {
            request.region = (regionSpinner.adapter as? RegionsAdapter)?.getItem(regionSpinner.selectedItemPosition)?.key
        }

        val ageSpinner = requireView().findViewById<AppCompatSpinner>(R.id.createAccountAgeSpinner)
        if (ageSpinner.selectedItemPosition != 0) {
            request.age = (ageSpinner.adapter as? AgeAdapter)?.getItem(ageSpinner.selectedItemPosition)?.key
        }

        val genderSpinner = requireView().findViewById<AppCompatSpinner>(R.id.createAccountGenderSpinner)
        if (genderSpinner.selectedItemPosition != 0) {
            request.gender = (genderSpinner.adapter as? GenderAdapter)?.getItem(genderSpinner.selectedItemPosition)?.key
        }

        // Each opt-in is sent as 1 when chosen; otherwise the field is left as it is.
        if (requireView().findViewById<AppCompatSpinner>(R.id.createAccountEmailNewsLettersSpinner).selectedItemPosition == 1) {
            request.newsletter = 1
        }

        if (requireView().findViewById<AppCompatCheckBox>(R.id.createAccountEventsCheckBox).isChecked) {
            request.upcomingEventsInWales = 1
        }
        if (requireView().findViewById<AppCompatCheckBox>(R.id.createAccountTransportNewsCheckBox).isChecked) {
            request.latestTransportNews = 1
        }
        if (requireView().findViewById<AppCompatCheckBox>(R.id.createAccountCymruUpdatesCheckBox).isChecked) {
            request.travelineCymruUpdates = 1
        }


        // Each submit adds a new observer on the LiveData returned by this call. LOADING shows the
        // progress dialog, and ERROR or SUCCESS hides it.
        viewModel.signUp(request).observe(this, Observer {
            when (it.status) {
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(it.errorMessage)
                }
                ApiResult.STATUS_LOADING -> {
                    AppViewUtils.showProgressDialog(activity)
                }
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()

                    // The credentials are read from the fields again when the result arrives, not
                    // taken from the request.
                    onSignUp(requireView().findViewById<AppCompatEditText>(R.id.createAccountEmailEditText).asString(), requireView().findViewById<AppCompatEditText>(R.id.createAccountPasswordEditText).asString())

                }
            }
        })

    }

    private fun onSignUp(email: String, password: String) {
        // Signs in with the credentials just used to create the account. The progress dialog
        // follows the same LOADING, ERROR and SUCCESS pattern as signUp.
        viewModel.signIn(email, password).observe(this, Observer {

            when (it.status) {
                ApiResult.STATUS_ERROR -> {
                    var errorMessage = it.errorMessage

                    // Any error other than no connection is replaced with the
                    // incorrect-credentials message. For example, a server error id becomes
                    // sign_in__incorrect_credentials.
                    errorMessage = when (errorMessage) {
                        R.string.alert_no_connection -> {
                            errorMessage
                        }
                        else -> {
                            R.string.sign_in__incorrect_credentials
                        }
                    }

                    AppViewUtils.hideProgressDialog()
                    toast(errorMessage)
                }
                ApiResult.STATUS_LOADING -> {

                    AppViewUtils.showProgressDialog(activity)

                }
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()

                    // Finishing the host activity right after starting HomeActivity means Back
                    // does not return to this form.
                    HomeActivity.start(activity!!)

                    activity!!.finish()
                }
            }
        })
    }

}
