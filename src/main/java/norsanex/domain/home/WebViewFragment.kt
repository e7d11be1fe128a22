/*
 * Shows one web page inside the app, under a toolbar with a title and a back button. The page
 * address and title travel in the fragment arguments set by newInstance, are read back in
 * onCreate, and are used in onViewCreated, where the WebView is configured before the URL is
 * loaded. Back presses from the toolbar or the hardware key first step through the page history,
 * and the toolbar button hands the press to the activity once no history remains. When a page
 * finishes loading, a no-data container, if the layout has one, is hidden and the WebView is
 * shown.
 */
package norsanex.domain.home

import android.annotation.SuppressLint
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
import androidx.fragment.app.Fragment
import com.pelvodex.activity.R

class WebViewFragment : Fragment() {

    companion object {
        const val TAG = "WebViewFragment"
        const val EXTRAS_URL: String = "extra_url"
        const val EXTRAS_TITLE: String = "extra_title"

        /**
         * Use this instead of the constructor: the values go into the arguments bundle, which the
         * framework keeps when it recreates the fragment.
         */
        fun newInstance(url: String, title: String): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString(EXTRAS_URL, url)
            args.putString(EXTRAS_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both stay null when no arguments were set; a null url means nothing is loaded, and a null
     * title clears the toolbar title.
     */
    private var url: String? = null
    private var urlTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = arguments?.getString(EXTRAS_URL)
        urlTitle = arguments?.getString(EXTRAS_TITLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_in_app_browser,
            container,
            false
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The WebView is looked up again on each click rather than held in a field, so the
        // listener always reads the current view's history.
        requireView().findViewById<AppCompatImageView>(
            R.id.toolbarBackBtn
        ).setOnClickListener {

            if (requireView().findViewById<WebView>(
                    R.id.inAppBrowserWebView
                ).canGoBack()) {
                requireView().findViewById<WebView>(
                    R.id.inAppBrowserWebView
                ).goBack()
            } else {
                activity?.onBackPressed()
            }
        }

        requireView().findViewById<AppCompatTextView>(
            R.id.toolbarTitle
        ).text = urlTitle

        // The settings are applied before the client and the URL below, so the first load already
        // runs with them; LOAD_NO_CACHE makes each load fetch from the network.
        requireView().findViewById<WebView>(
            R.id.inAppBrowserWebView
        )?.settings?.apply {
            cacheMode = WebSettings.LOAD_NO_CACHE
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            allowContentAccess = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            supportMultipleWindows()
        }

        // Only key-down is handled, so the single back press is acted on once and not again on its
        // key-up.
        requireView().findViewById<WebView>(
            R.id.inAppBrowserWebView
        ).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val webView = v as WebView
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
            }
            // Returning false leaves the key event unconsumed, so it keeps propagating; a history
            // step above consumes it instead.
            false
        }

        // Downloads are not handled in the app: the link is passed on as an ACTION_VIEW intent to
        // whichever app handles it.
        requireView().findViewById<WebView>(
            R.id.inAppBrowserWebView
        )
            .setDownloadListener { url, _, _, _, _ ->
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }

        // Setting a client keeps followed links loading inside this WebView instead of handing
        // them to another app.
        requireView().findViewById<WebView>(R.id.inAppBrowserWebView)
            .apply {
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        super.onPageFinished(view, url)
                        // A load that finishes after the screen was left finds no fragment view.
                        if (this@WebViewFragment.view == null) return
                        // findViewById returns null when the layout has no such container, so the
                        // swap to the WebView only happens when the container exists.
                        if (requireView().findViewById<ConstraintLayout>(
                                R.id.profileNoDataContainer
                            ) != null
                        ) {
                            requireView().findViewById<ConstraintLayout>(
                                R.id.profileNoDataContainer
                            ).visibility = View.GONE
                            requireView().findViewById<WebView>(
                                R.id.inAppBrowserWebView
                            ).visibility = View.VISIBLE
                        }
                    }
                }
            }

        // Loading comes last, so the listeners and client above are in place for the first page.
        url?.let {
            requireView().findViewById<WebView>(
                R.id.inAppBrowserWebView
            ).loadUrl(
                it
            )
        }
    }
}
