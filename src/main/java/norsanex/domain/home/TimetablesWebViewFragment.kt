/*
 * Shows a timetable web page in a fragment and lets a signed-in user save that timetable as a
 * favourite. newInstance puts the address, title and favourite flag into the arguments, and
 * onCreate reads them back. onViewCreated wires the toolbar, configures the web view and loads the
 * address through SilverRailApi.serverUrl. Each finished page whose address contains routeNum
 * shows the favourite button and may store its address in timetableUrl. Tapping the button fetches
 * that page on a worker thread to build selectedTimetable, then saveFavourite sends it through the
 * view model on the UI thread.
 */
package norsanex.domain.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.pelvodex.activity.R
import com.pelvodex.http.SilverRailApi

import kotlin.concurrent.thread

import norsanex.domain.authentication.AuthActivity
import norsanex.domain.favourites.FavouriteTimetable
import norsanex.util.MyApp
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

import java.io.IOException
import java.net.UnknownHostException

class TimetablesWebViewFragment : Fragment() {

    /**
     * True when the screen was opened for a timetable that is already a favourite. The first
     * timetable page that finishes loading consumes the flag: it disables the button and resets
     * the flag to false.
     */
    private var isFavourite : Boolean = false
    private var url: String? = null
    private var urlTitle: String? = null
    /**
     * Written on the worker thread in parseHTMLtoGetDescription and read on the UI thread in
     * saveFavourite; each save attempt replaces it with a new instance.
     */
    var selectedTimetable : FavouriteTimetable = FavouriteTimetable()
    /**
     * Address of the last finished timetable page that was not already a favourite. It is null
     * until such a page loads, and while it is null a signed-in user's tap does nothing.
     */
    private var timetableUrl : String? = null
    /**
     * Assigned in onViewCreated; saveFavourite uses it, so it can only run once the view exists.
     */
    private lateinit var viewModel: TimetablesViewModel

    companion object {
        const val TAG = "TimetablesWebViewFragment"
        private const val EXTRAS_KEY_URL = "extras_key_url"
        private const val EXTRAS_KEY_TITLE = "extras_key_title"
        private const val EXTRAS_KEY_IS_FAVOURITE = "extras_key_is_favourite"

        /**
         * The values go into the arguments bundle so that onCreate can read them again when the
         * fragment is re-created; the keys must match those onCreate reads.
         */
        fun newInstance(url: String, title: String, isFavourite: Boolean): TimetablesWebViewFragment {
            return TimetablesWebViewFragment().apply {
                val bundle = Bundle()
                bundle.putString(EXTRAS_KEY_URL, url)
                bundle.putString(EXTRAS_KEY_TITLE, title)
                bundle.putBoolean(EXTRAS_KEY_IS_FAVOURITE, isFavourite)
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extract extras from intent
        url = arguments?.getString(EXTRAS_KEY_URL)
        urlTitle = arguments?.getString(EXTRAS_KEY_TITLE)
        // A missing flag, or missing arguments, reads as false.
        isFavourite = arguments?.getBoolean(EXTRAS_KEY_IS_FAVOURITE, false)?:false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timetables_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (ViewModelProviders.of(this).get(TimetablesViewModel::class.java)).also { viewModel = it }
        lifecycle.addObserver(viewModel)
        // Back button
        requireView().findViewById<AppCompatImageView>(R.id.timetablesToolbarBackBtn)
            .setOnClickListener {
                // Go back in the web view history if possible, else leave the screen
                it.let {
                    if (requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).canGoBack()) requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).goBack()
                    else activity?.onBackPressed()
                }
            }
        // Show url title
        requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarTitle).text = urlTitle
        //favourite button
        requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite).setOnClickListener{
            onAddToFavouriteClick()
        }
        // Init webView and load in the url (passed in)
        val webSettings = requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView)?.settings
        // Settings are applied only when the web view is found. Pages load without the cache, with
        // JavaScript, DOM storage and zoom controls enabled, and with file URLs barred from
        // reading other files or other origins.
        webSettings?.let {
            it.cacheMode = WebSettings.LOAD_NO_CACHE
            it.loadsImagesAutomatically = true
            it.javaScriptEnabled = true
            it.allowContentAccess = true
            it.domStorageEnabled = true
            it.javaScriptCanOpenWindowsAutomatically = true
            it.allowFileAccess = true
            it.allowFileAccessFromFileURLs = false
            it.allowUniversalAccessFromFileURLs = false
            it.builtInZoomControls = true
            it.displayZoomControls = true
            it.supportMultipleWindows()
        }
        // A back key press is consumed only when the web view has history to step back to. A key
        // release, any other key, or back with no history returns false and goes on to normal
        // handling.
        requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> if (requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).canGoBack()) {
                        requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).goBack()
                        // The history step consumes the key, so the screen is not left as well.
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // A load that finishes after the screen was left finds no fragment view.
                if (this@TimetablesWebViewFragment.view == null) return
                // Only addresses containing routeNum count as timetable pages and show the
                // favourite button; any other page hides it. For example, an address ending in
                // ?routeNum=5 shows the button.
                if (url.contains("routeNum")){
                    requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite)?.visibility = View.VISIBLE
                    if(isFavourite){
                        requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite)?.isEnabled = false
                        requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite)?.setBackgroundColor(ContextCompat.getColor(activity!!,
                            R.color.action_btn_bg
                        ))
                        // Resetting the flag here means only the first timetable page after
                        // opening is treated as already saved. Later timetable pages take the else
                        // branch and become saveable.
                        isFavourite = false
                    }
                    else{
                        // Only a page that is not already a favourite becomes the target of the
                        // next favourite tap.
                        timetableUrl = url
                        requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite)?.isEnabled = true
                    }
                    // Injects script into the loaded page that hides the first element with class
                    // favourite-timetable.
                    view.loadUrl("javascript:(function() {" +
                            "document.getElementsByClassName('favourite-timetable')[0].style.display='none'; " +
                            "})()")
                }
                else
                    requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite)?.visibility = View.GONE
                // Same placeholder swap as in the activity: once a page finishes, the no-data
                // container is hidden and the web view is shown.
                if (requireView().findViewById<ConstraintLayout>(R.id.profileNoDataContainer) != null){
                    requireView().findViewById<ConstraintLayout>(R.id.profileNoDataContainer)?.visibility = View.GONE
                    requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView)?.visibility = View.VISIBLE
                }
            }
        }
        // A download link is not fetched by the web view. Its address is handed in an ACTION_VIEW
        // intent to whichever app handles it.
        requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView)
            .setDownloadListener { path, _, _, _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(path)
                startActivity(intent)
            }
        // The passed address goes through SilverRailApi.serverUrl before it is loaded. With no
        // address, nothing is loaded.
        if (url != null) requireView().findViewById<WebView>(R.id.timetablesInAppBrowserWebView)
            .loadUrl(SilverRailApi.serverUrl(url!!))
    }

    /**
     * Builds selectedTimetable from the query parameters of url, then fetches and parses the page
     * on a new thread so the network call stays off the UI thread. For example,
     * direction_id=1&timetable_key=K&routeNum=5 gives direction "1", key "K" and route code "5"; a
     * missing parameter gives null. The service field is always set to the same fixed code.
     */
    private fun parseHTMLtoGetDescription(url: String){

        thread{
            val uri = Uri.parse(url)
            // A fresh instance for each attempt stops a description from an earlier save from
            // carrying over.
            selectedTimetable = FavouriteTimetable()
            selectedTimetable.service = "X13"
            selectedTimetable.direction = uri.getQueryParameter("direction_id")
            selectedTimetable.timetableKey = uri.getQueryParameter("timetable_key")
            selectedTimetable.routeCode  = uri.getQueryParameter("routeNum")
            try {

                // Jsoup.connect(url).get() blocks this worker thread until the page arrives;
                // network and HTTP failures raise IOException subtypes, which the catch below
                // handles.
                val doc: Document = Jsoup.connect(url).get()
                val summaryRoute: Element? = doc.select("ul.timetable-summary-route").first()
                val li: Elements? = summaryRoute?.select("li")
                // The description is set only when the summary list is there with at least two
                // items. For example, items "A" and "B" give "A - B"; otherwise it keeps its default.
                if(li != null && li.size > 1 ) selectedTimetable.description = String.format("%s - %s", li[0].text(), li[1].text())
                // The save starts only after a successful fetch; on IOException nothing is saved,
                // the progress dialog is hidden and the error is shown.
                activity?.runOnUiThread { saveFavourite() }
                }catch (e: IOException){
                e.printStackTrace()
                // Views and toasts must be touched on the UI thread. An unknown host reports no
                // connection; any other IOException reports a server error.
                activity?.runOnUiThread {
                    AppViewUtils.hideProgressDialog()
                    toast(if (e is UnknownHostException) R.string.alert_no_connection else R.string.alert_server_error)
                }
            }

        }
    }
    /**
     * if user is guest show auth alert
     * else call api to add timetable
     */
    private fun onAddToFavouriteClick(){
        // For a guest, the alert callback closes the hosting activity and then starts
        // AuthActivity.
        if (MyApp.prefs.isGuestUser)
            AppViewUtils.showGuestUserAlert(activity!!) { _, _ ->
                activity?.finish()
                AuthActivity.start(activity!!)
            }
        else{
            // The progress dialog opened here is closed by the failed-fetch path in
            // parseHTMLtoGetDescription or by an error or success result in saveFavourite.
            if(timetableUrl != null){
                AppViewUtils.showProgressDialog(activity!!)
                parseHTMLtoGetDescription(timetableUrl!!)
            }
        }

    }

    /**
     * call favourite repository and save favourite
     */
    fun saveFavourite(){
        // The observer is bound to this fragment's lifecycle, and only the error and success
        // statuses act; any other status leaves the dialog showing. On success the button is
        // disabled and recoloured the same way as for an existing favourite, until a later
        // timetable page enables it again.
        viewModel.addFavouriteTimetable(selectedTimetable).observe(this, Observer { result ->
            when(result.status){
                ApiResult.STATUS_ERROR -> {
                    AppViewUtils.hideProgressDialog()
                    toast(result.errorMessage)
                }
                ApiResult.STATUS_SUCCESS ->{
                    AppViewUtils.hideProgressDialog()
                    requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite).isEnabled = false
                    requireView().findViewById<AppCompatTextView>(R.id.timetablesToolbarBtnFavourite).setBackgroundColor(ContextCompat.getColor(activity!!,
                        R.color.action_btn_bg
                    ))
                }
            }
        })
    }


}
