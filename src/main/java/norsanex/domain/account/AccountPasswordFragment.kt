/*
 * Lets the user set a new password by typing it twice. The submit handler compares the two fields.
 * Only when they match does it send a User holding just the password through PreferencesViewModel.
 * The observed result shows or hides the shared progress dialog and toasts either success or the
 * returned error message.
 */
package norsanex.domain.account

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
import norsanex.model.User
import norsanex.util.extensions.asString
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class AccountPasswordFragment : Fragment() {

    /**
     * Set in onViewCreated before the submit handler can run, since that handler is attached after
     * it.
     */
    private lateinit var viewModel: PreferencesViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PreferencesViewModel::class.java)
        lifecycle.addObserver(viewModel)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.account__account_title)
        requireView().findViewById<AppCompatTextView>(R.id.accountPasswordBtnSubmit).setOnClickListener {
            val password = requireView().findViewById<AppCompatEditText>(R.id.accountPasswordEditText).asString()
            val confirmPassword = requireView().findViewById<AppCompatEditText>(R.id.accountConfirmPasswordEditText).asString()
            // The two strings from asString must be exactly equal; on any difference nothing is
            // sent and only the mismatch toast appears.
            if (password == confirmPassword) patchUser(password)
            else toast(R.string.account__passwords_dont_match)
        }
    }

    private fun patchUser(password: String) {
        // Only password is set, so every other field keeps the value the User constructor gives
        // it.
        val user = User()
        user.password = password
        // A null result leaves the tap with no progress dialog and no toast.
        val data = viewModel.patchUser(user)
        // status: 1 = success, 0 = in progress, -1 = error
        data?.observe(this, Observer<ApiResult<User>> { requestResponse ->
            when (requestResponse.status) {
                // Both success and error hide the dialog that the loading state opened before
                // showing their toast.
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
}
