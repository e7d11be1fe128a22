/*
 * Shows the stored user preferences in editable controls and sends the user's changes back. When
 * the view is created, the fragment gets PreferencesViewModel and fills the distance field and
 * checkbox from the stored preferences straight away. It also observes three lookup lists. As each
 * list arrives, it installs a spinner adapter and selects the option whose key matches the stored
 * value. On submit, every control is read into a new UserPreferences and sent through the view
 * model, and the request's status drives a progress dialog and then a toast.
 */
package norsanex.domain.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import norsanex.domain.authentication.createaccount.MaxChangeOptionsAdapter
import norsanex.domain.authentication.createaccount.TransportModesAdapter
import norsanex.domain.authentication.createaccount.WalkSpeedOptionsAdapter
import norsanex.model.UserPreferences
import norsanex.util.extensions.asString
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class AccountPreferencesFragment: Fragment() {

    private lateinit var viewModel: PreferencesViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_preferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the same instance is returned for this fragment while it
        // lives; it is then registered as an observer of the fragment's lifecycle.
        viewModel = ViewModelProviders.of(this).get(PreferencesViewModel::class.java)
        lifecycle.addObserver(viewModel)

        initViews()
    }

    private fun initViews() {
        // Read once here and captured by the spinner observers below, which match options against
        // this same object even if the list arrives later.
        val userPreferences = viewModel.getUserPreferences()

        view!!.findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.account__account_title)

        view!!.findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        view!!.findViewById<AppCompatTextView>(R.id.accountPreferencesBtnSubmit).setOnClickListener {
            patchUserPreferences(userPreferences)
        }

        // A null preferences object or null distance passes null text, which leaves the field
        // empty.
        view!!.findViewById<AppCompatEditText>(R.id.accountPreferencesMaxWalkDistanceEditText).setText(userPreferences?.maxWalkDistanceInMetres?.toString())

        // Only a value of exactly 1 checks the box; any other value, or null preferences, keeps
        // the layout's default state.
        if (userPreferences?.mobileTimetableGridView == 1)
            view!!.findViewById<AppCompatCheckBox>(R.id.accountPreferencesViewTimetablesCheckBox).isChecked = true

        viewModel.getMaxChangeOptions()?.let { maxChangeOptions ->
            maxChangeOptions.observe(this) {
                // A null emission is ignored, leaving any adapter set earlier in place.
                it?.let { options ->
                    view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesMaxChangesSpinner).adapter = MaxChangeOptionsAdapter(activity!!, options)

                    // The loop does not stop at the first match, so if two options share the
                    // stored key the later index wins. With no match, or no stored value (compared
                    // as an empty string), the spinner keeps its default first position.
                    options.forEachIndexed { index, maxChangeOption ->
                        if (maxChangeOption.key.contentEquals(userPreferences?.maxChanges ?: ""))
                            view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesMaxChangesSpinner).setSelection(index)
                    }
                }
            }
        }

        // Same pattern as max changes: adapter from the delivered list, selection from the stored
        // walk speed key.
        viewModel.getWalkSpeedOptions()?.let { walkSpeedOptions ->
            walkSpeedOptions.observe(this) {
                it?.let { options ->
                    view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesWalkSpeedSpinner).adapter = WalkSpeedOptionsAdapter(activity!!, options)

                    options.forEachIndexed { index, walkSpeedOption ->
                        if (walkSpeedOption.key.contentEquals(userPreferences?.walkSpeed ?: ""))
                            view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesWalkSpeedSpinner).setSelection(index)
                    }
                }
            }
        }

        // Same pattern again; the stored transportModes value is one key, so one mode is selected.
        viewModel.getTransportModes()?.let { transportModes ->
            transportModes.observe(this) {
                it?.let { modes ->
                    view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesTransportModesSpinner).adapter = TransportModesAdapter(activity!!, modes)

                    modes.forEachIndexed { index, transportMode ->
                        if (transportMode.key.contentEquals(userPreferences?.transportModes ?: ""))
                            view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesTransportModesSpinner).setSelection(index)
                    }
                }
            }
        }
    }

    /**
     * Builds the request only from the current state of the controls, not from the preferences
     * passed in.
     */
    private fun patchUserPreferences(oldPreferences: UserPreferences?) {
        val newPreferences = UserPreferences()

        // If the lookup list has not arrived yet, the spinner has no adapter, the nullable cast
        // yields null and maxChanges is sent as null; otherwise the selected option's key is used.
        // The next two spinners work the same way.
        newPreferences.maxChanges = ((view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesMaxChangesSpinner).adapter as MaxChangeOptionsAdapter?)?.getItem(view!!.findViewById<AppCompatSpinner>(
            R.id.accountPreferencesMaxChangesSpinner).selectedItemPosition))?.key

        newPreferences.walkSpeed = ((view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesWalkSpeedSpinner).adapter as WalkSpeedOptionsAdapter?)?.getItem(view!!.findViewById<AppCompatSpinner>(
            R.id.accountPreferencesWalkSpeedSpinner).selectedItemPosition))?.key

        newPreferences.transportModes = ((view!!.findViewById<AppCompatSpinner>(R.id.accountPreferencesTransportModesSpinner).adapter as TransportModesAdapter?)?.getItem(view!!.findViewById<AppCompatSpinner>(
            R.id.accountPreferencesTransportModesSpinner).selectedItemPosition))?.key

        // Text that is not a whole number becomes null: "1500" gives 1500, while "" or "1.5" gives
        // null.
        newPreferences.maxWalkDistanceInMetres = view!!.findViewById<AppCompatEditText>(R.id.accountPreferencesMaxWalkDistanceEditText).asString().toIntOrNull()

        // Maps the checkbox to the 1/0 flag that initViews checks for when filling the screen.
        if (view!!.findViewById<AppCompatCheckBox>(R.id.accountPreferencesViewTimetablesCheckBox).isChecked)
            newPreferences.mobileTimetableGridView = 1
        else
            newPreferences.mobileTimetableGridView = 0

        // Each submit starts a new request and adds a new observer tied to the fragment's
        // lifecycle; the status moves from loading to success or error.
        viewModel.patchUserPreferences(newPreferences)?.observe(this) {
            when (it.status) {
                // loading
                ApiResult.STATUS_LOADING -> {
                    // The dialog stays up until a success or error status hides it.
                    AppViewUtils.showProgressDialog(activity)
                }
                // complete
                ApiResult.STATUS_SUCCESS -> {
                    AppViewUtils.hideProgressDialog()
                    toast(R.string.account__user_data_updated)
                }
                // error
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    // Shows the message carried by the failed ApiResult.
                    toast(it.errorMessage)
                }
            }
        }
    }

}
