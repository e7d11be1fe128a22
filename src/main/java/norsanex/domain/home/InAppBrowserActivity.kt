/*
 * Shows one web page inside the app, under a toolbar with a back button and a title. start packs
 * the address and title into intent extras. onCreate reads them into the two fields, and initViews
 * then wires the toolbar, configures the web view and loads the address. onSaveInstanceState
 * writes the same two keys that getExtras reads, so both values survive re-creation of the
 * activity.
 */
package norsanex.domain.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvodex.activity.R

class InAppBrowserActivity : AppCompatActivity() {

    /**
     * Address to load; when neither the intent nor the saved state carries it, it stays null and
     * no page is loaded.
     */
    private var url: String? = null
    private var urlTitle: String? = null

    companion object {
        const val EXTRAS_URL = "extra_url"
        const val EXTRAS_TITLE = "extra_title"

        /**
         * When ctx is null nothing starts, because the intent is only launched through the safe
         * call; a null title or url is still stored as an extra.
         */
        fun start(
            ctx: Context?,
            title: String?,
            url: String?
        ) {
            Intent(ctx, InAppBrowserActivity::class.java).apply {
                putExtra(EXTRAS_URL, url)
                putExtra(EXTRAS_TITLE, title)
            }.run { ctx?.startActivity(this) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app_browser)

        // Extract extras from intent
        getExtras(intent.extras ?: savedInstanceState)
        // This must run after getExtras because it reads urlTitle and url. Saved state is used
        // only when the intent has no extras bundle at all.
        initViews()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putString(EXTRAS_URL, url)
        bundle.putString(EXTRAS_TITLE, urlTitle)
    }

    /**
     * Both keys come from one bundle, either the intent extras or the saved state. A null bundle
     * leaves both fields null.
     */
    private fun getExtras(extras: Bundle?) {
        url = extras?.getString(EXTRAS_URL)
        urlTitle = extras?.getString(EXTRAS_TITLE)
    }

    private fun initViews() {
        // Back button
        findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            onBackPressed()
        }

        // Show url title
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = urlTitle

        // Init webView and load in the url (passed in)
        val webSettings = findViewById<WebView>(R.id.inAppBrowserWebView).settings
        webSettings.javaScriptEnabled = true

        // A back key that steps back in the page history is consumed; any other key, or back
        // with no history left, passes on to normal handling.
        findViewById<WebView>(R.id.inAppBrowserWebView).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val webView = v as WebView
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> if (webView.canGoBack()) {
                        webView.goBack()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        findViewById<WebView>(R.id.inAppBrowserWebView).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        findViewById<WebView>(R.id.inAppBrowserWebView).webViewClient = object : WebViewClient() {

            // When any page finishes, the placeholder container is hidden and the web view is
            // shown. The null check skips this swap when the layout has no such container.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (findViewById<ConstraintLayout>(R.id.profileNoDataContainer) != null){
                    findViewById<ConstraintLayout>(R.id.profileNoDataContainer).visibility = View.GONE
                    findViewById<WebView>(R.id.inAppBrowserWebView).visibility = View.VISIBLE
                }
            }
        }
        // The load runs last, after the client is attached, so onPageFinished already handles the
        // first page.
        url?.let { findViewById<WebView>(R.id.inAppBrowserWebView).loadUrl(it) }
    }
}
