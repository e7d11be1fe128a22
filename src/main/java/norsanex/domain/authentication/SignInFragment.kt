/*
 * Sign-in screen inside an activity that must implement AuthFragmentsListener, which onAttach
 * checks. It shares one AuthViewModel with the host activity. The sign-in button reads the e-mail
 * and password fields, calls signIn and observes the result, which drives a progress dialog, an
 * error toast, or a move to the home screen that finishes the host activity. The underlined link
 * opens ResetPasswordWebViewActivity, and the create-account button is handed to the listener.
 */
package norsanex.domain.authentication

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.pelvodex.activity.R
import com.pelvodex.http.SilverRailApi

import norsanex.domain.home.HomeActivity
import norsanex.util.extensions.asString
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class SignInFragment : Fragment() {

    private lateinit var fragmentsListener: AuthFragmentsListener
    private lateinit var viewModel: AuthViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener fails here at attach time, with a
            // message naming the activity, rather than later on a click.
            fragmentsListener = activity as AuthFragmentsListener
        } catch (e: ClassCastException) {
            throw ClassCastException("${activity} must implement AuthFragmentsListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity, so every fragment of the same activity that
        // asks for it gets this same instance.
        viewModel = ViewModelProviders.of(activity!!).get(AuthViewModel::class.java)
        this.lifecycle.addObserver(viewModel)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener { activity?.onBackPressed() }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.sign_in__title)
        requireView().findViewById<AppCompatTextView>(R.id.signInClickHereTextView).paintFlags = requireView().findViewById<AppCompatTextView>(R.id.signInClickHereTextView).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<AppCompatTextView>(R.id.signInClickHereTextView).setOnClickListener { displayResetPassword() }
        requireView().findViewById<AppCompatTextView>(R.id.signInBtn).setOnClickListener { onSignInClick() }
        requireView().findViewById<AppCompatTextView>(R.id.signInBtnCreateAccount).setOnClickListener { fragmentsListener.onCreateAccountClick() }
    }

    private fun displayResetPassword() {
        ResetPasswordWebViewActivity.start(activity, getString(R.string.sign_in__reset_password_title), SilverRailApi.serverUrl("https://www.transport-info.example/password/?app=2"))
    }

    private fun onSignInClick() {
        val email = requireView().findViewById<AppCompatEditText>(R.id.signInEmailEditText).asString()
        val password = requireView().findViewById<AppCompatEditText>(R.id.signInPasswordEditText).asString()
        // Each tap calls signIn again and observes the LiveData it returns, with the fragment as
        // the lifecycle owner.
        viewModel.signIn(email, password).observe(this, Observer { result ->
            when (result.status) {
                // completed
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()
                    // The home screen is started before the auth activity finishes, so closing the
                    // auth activity leaves home in front.
                    HomeActivity.start(activity!!)
                    activity!!.finish()
                }
                // error
                ApiResult.STATUS_ERROR -> {
                    var errMessage = result.errorMessage
                    // errorMessage is a string resource id. Only the no-connection id is shown as
                    // it is; any other id, or null, becomes the incorrect-credentials message. For
                    // example, a server error id is shown to the user as incorrect credentials.
                    if (errMessage == null || errMessage != R.string.alert_no_connection) {
                        errMessage = R.string.sign_in__incorrect_credentials
                    }
                    AppViewUtils.hideProgressDialog()
                    toast(errMessage)
                }
                // loading
                ApiResult.STATUS_LOADING -> {
                    AppViewUtils.showProgressDialog(activity)
                }
                else -> {
                }
            }
        })
    }
}
