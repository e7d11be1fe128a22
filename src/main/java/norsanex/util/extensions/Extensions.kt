package norsanex.util.extensions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pelvodex.activity.R
import java.net.URLEncoder

private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Shows fragment in AuthActivity's container; Back returns to the previous screen.
 */
fun addFragmentToAuthActivity(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction()
        .replace(R.id.authFragmentsContainer, fragment)
        .addToBackStack(null)
        .commitAllowingStateLoss()
}

/**
 * Shows fragment in HomeActivity's container in place of what is there; Back returns to it.
 */
fun addFragmentToHomeActivity(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction()
        .replace(R.id.homeContainer, fragment)
        .addToBackStack(null)
        .commitAllowingStateLoss()
}

/**
 * Adds destFragment on top of sourceFragment, which is hidden (its view and state kept) until
 * Back. Does nothing once sourceFragment has left its activity.
 */
fun addFragmentToHomeActivity(sourceFragment: Fragment, destFragment: Fragment) {
    sourceFragment.activity?.supportFragmentManager?.beginTransaction()
        ?.hide(sourceFragment)
        ?.add(R.id.homeContainer, destFragment)
        ?.addToBackStack(null)
        ?.commitAllowingStateLoss()
}

@JvmName("addFragmentOnTopToHomeActivity")
fun Fragment.addFragmentToHomeActivity(destFragment: Fragment) = addFragmentToHomeActivity(this, destFragment)

fun TextView.asString(): String = text.toString()

fun encodeUriInUtf8(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun hideKeyboard(activity: Activity, view: View) {
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.inflate(@LayoutRes layout: Int, root: ViewGroup?, attachToRoot: Boolean = false): View =
    LayoutInflater.from(this).inflate(layout, root, attachToRoot)

/**
 * True when fine or coarse location may be read.
 */
fun isLocationPermissionsGranted(context: Context): Boolean =
    LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

fun Activity.isLocationPermissionsGranted(): Boolean = isLocationPermissionsGranted(this)

/**
 * Asks for location through the fragment on top of HomeActivity's container, which is the one
 * asking, so the answer reaches its onRequestPermissionsResult; through the activity otherwise.
 */
@Suppress("DEPRECATION")
fun startLocationPermissionRequest(activity: Activity, requestCode: Int) {
    val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.homeContainer)
    if (fragment != null) fragment.requestPermissions(LOCATION_PERMISSIONS, requestCode)
    else ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode)
}

@JvmName("startLocationPermissionRequestFrom")
fun Activity.startLocationPermissionRequest(requestCode: Int) = startLocationPermissionRequest(this, requestCode)

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

@JvmName("makeViewVisible")
fun makeVisible(view: View) = view.makeVisible()

@JvmName("makeViewGone")
fun makeGone(view: View) = view.makeGone()

/**
 * A null message shows nothing.
 */
fun Context.toast(@StringRes message: Int?) {
    message?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
}

fun Fragment.toast(@StringRes message: Int?) {
    context?.toast(message)
}
