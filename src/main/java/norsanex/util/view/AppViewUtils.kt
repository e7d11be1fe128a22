/*
 * Keeps one shared progress dialog in a static field, so one screen can show it and any later call
 * can hide it. It also builds the guest sign-in alert. It rebuilds a context in the locale stored
 * in preferences, using a new configuration context on Android N and later and an in-place
 * resource update before that. showProgressDialog and hideProgressDialog work as a pair: a second
 * show is ignored until hide clears the field.
 */
package norsanex.util.view

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.pelvodex.activity.R

import java.util.Locale

import norsanex.util.MyApp

object AppViewUtils {

    private var progressDialog: TransparentProgressDialog? = null
    private var alertDialog: AlertDialog? = null

    fun showProgressDialog(context: Context?) {
        // A call while a dialog is still held, or with a null context, does nothing, so at most
        // one dialog created here exists at a time.
        if (progressDialog == null && context != null) {
            progressDialog = TransparentProgressDialog(context)
            progressDialog!!.show()
        }
    }

    fun hideProgressDialog() {
        try {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
            // The field is cleared on both paths, so a failed dismiss still lets the next show
            // create a fresh dialog.
            progressDialog = null
        } catch (e: Exception) {
            Log.e("Error hiding dialog", "" + e)
            progressDialog = null
        }
    }

    fun showGuestUserAlert(context: Context?, listener: DialogInterface.OnClickListener) {
        if (context != null) {
            val dialogBuilder = AlertDialog.Builder(context).apply {
                setCancelable(true)
                setTitle(R.string.sign_in__guest_alert_title)
                setMessage(R.string.sign_in__guest_alert_message)
                setPositiveButton(android.R.string.ok, listener)
                setNegativeButton(android.R.string.cancel, null)
            }
            val alert = dialogBuilder.create()
            alert.show()
        }
    }

    /**
     * Also sets the JVM default locale; a null context gives back null on either branch.
     */
    fun updateBaseContextLocale(context: Context?): Context? {
        val locale = Locale(MyApp.prefs.locale)

        Locale.setDefault(locale)
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                updateResourcesLocale(context, locale)
            }
            else -> {
                updateResourcesLocaleLegacy(context, locale)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResourcesLocale(context: Context?,  locale: Locale): Context? {
        val configuration: Configuration? = context?.resources?.configuration
        configuration?.setLocale(locale)

        // With no configuration to read, the original context is returned as it was.
        return configuration?.let { context?.createConfigurationContext(it) } ?: context
    }

    @Suppress("DEPRECATION")
    private fun updateResourcesLocaleLegacy(context: Context?,  locale: Locale): Context? {
        val resources: Resources? = context?.resources
        val configuration: Configuration? = resources?.configuration
        configuration?.locale = locale

        // The existing resources are changed in place, which is why the same context object is
        // returned.
        resources?.updateConfiguration(configuration, resources.displayMetrics)
        return context
    }
}
