/*
 * Shows one web page in a WebView under a toolbar that carries a title, for the password reset
 * flow. Callers go through start(), which puts the URL and title into intent extras. onCreate
 * reads them back, or reads the saved state when the intent has no extras, and onSaveInstanceState
 * writes them again. While a page loads, a placeholder container takes the WebView's place, and
 * the two swap back when loading ends. When a page finishes at the server root URL, the activity
 * closes and shows a toast that the reset e-mail was sent.
 */
package norsanex.domain.authentication

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvodex.activity.R
import com.pelvodex.http.SilverRailApi

import norsanex.util.extensions.toast

class ResetPasswordWebViewActivity : AppCompatActivity() {

    /**
     * Page to load and toolbar title. Both stay null when neither the intent nor the saved state
     * carries them, and then no page is loaded and the title is blank.
     */
    private var url: String? = null
    private var urlTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        // Intent extras win whenever the intent has any. The saved bundle is read only when the
        // intent carries no extras at all.
        val extras = intent.extras ?: savedInstanceState
        getExtras(extras)
        initViews()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putString(EXTRAS_URL, url)
        bundle.putString(EXTRAS_TITLE, urlTitle)
    }

    private fun getExtras(bundle: Bundle?) {
        this.url = bundle?.getString(EXTRAS_URL)
        this.urlTitle = bundle?.getString(EXTRAS_TITLE)
    }

    private fun initViews() {
        findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener { onBackPressed() }
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = urlTitle
        findViewById<WebView>(R.id.inAppBrowserWebView)?.apply {
            settings?.apply {
                // Every load goes to the network rather than to the WebView cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
                loadsImagesAutomatically = true
                javaScriptEnabled = true
                allowContentAccess = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                // Pages may run scripts, open windows and use DOM storage, but they cannot read
                // local files through file URLs.
                allowFileAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                supportMultipleWindows()
            }
        }
        // Back steps through WebView history when it can, and then the key is consumed so the
        // activity does not also close. Other keys, and back with no history, go on as usual.
        findViewById<WebView>(R.id.inAppBrowserWebView).setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // The listener is set on this WebView itself, so the view passed in is always that
                // WebView and the cast holds.
                val webView = view as WebView
                when {
                    keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() -> { webView.goBack(); return@setOnKeyListener true }
                }
            }
            false
        }
        findViewById<WebView>(R.id.inAppBrowserWebView).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        findViewById<WebView>(R.id.inAppBrowserWebView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // landing back on the home page means the reset e-mail was sent
                if (url == SilverRailApi.serverUrl("https://www.transport-info.example/")) {
                    finish()
                    toast(R.string.sign_in__reset_password_email_sent)
                } else {
                    // The swap happens only when the layout includes the placeholder container;
                    // otherwise the WebView keeps whatever visibility it has.
                    if (findViewById<ConstraintLayout>(R.id.profileNoDataContainer) != null) {
                        findViewById<ConstraintLayout>(R.id.profileNoDataContainer)?.visibility = ConstraintLayout.GONE
                        findViewById<WebView>(R.id.inAppBrowserWebView)?.visibility = WebView.VISIBLE
                    }
                }
            }

            @Suppress("DEPRECATION")
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // This is the reverse of onPageFinished: the WebView is hidden and the placeholder
                // shown until the finished callback swaps them back.
                if (findViewById<ConstraintLayout>(R.id.profileNoDataContainer) != null) {
                    findViewById<ConstraintLayout>(R.id.profileNoDataContainer)?.visibility = ConstraintLayout.VISIBLE
                    findViewById<WebView>(R.id.inAppBrowserWebView)?.visibility = WebView.GONE
                }
            }
        }

        // Loading starts only after the client is attached, so onPageStarted and onPageFinished
        // also run for this first page.
        url?.let { findViewById<WebView>(R.id.inAppBrowserWebView).loadUrl(it) }
    }

    companion object {

        const val EXTRAS_URL = "extra_url"
        const val EXTRAS_TITLE = "extra_title"

        /**
         * Returns without starting anything when ctx is null. A null title or url is still put as
         * an extra and is read back as null.
         */
        fun start(ctx: Context?, title: String?, url: String?) {
            val intent = Intent(ctx ?: return, ResetPasswordWebViewActivity::class.java)
            intent.putExtra(EXTRAS_URL, url)
            intent.putExtra(EXTRAS_TITLE, title)
            ctx?.startActivity(intent)
        }
    }

}
