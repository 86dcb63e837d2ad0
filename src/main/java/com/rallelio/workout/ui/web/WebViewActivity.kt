/*
 * Shows either a bundled HTML asset or a remote URL in a WebView, with an optional toolbar title,
 * and closes at once when neither source is supplied. The companion builds launch intents, and
 * onCreate reads their extras, configures the WebView, shows the progress bar and starts the load.
 * The inner client hides the progress bar when a page finishes and sends mailto links to an e-mail
 * app through newEmailIntent. Back and toolbar-home presses step back through the WebView history
 * before the activity is left.
 */
package com.rallelio.workout.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.MailTo
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.rallelio.workout.R
import com.rallelio.workout.utils.ui.KeyboardUtils
import java.lang.ref.WeakReference

class WebViewActivity: AppCompatActivity() {

    /**
     * Extra keys shared by the intent builders and onCreate; a file intent and a URL intent differ
     * only in which source key they fill.
     */
    companion object {
        const val LOCAL_HTML_FILE_PARAM = "LOCAL_HTML_FILE_PARAM"
        const val URL_PARAM = "URL_PARAM"
        const val TITLE_PARAM = "TITLE_PARAM"

        fun getStartIntent(context: Context, title: String, fileAddress: String): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(TITLE_PARAM, title)
                putExtra(LOCAL_HTML_FILE_PARAM, fileAddress)
            }
        }

        fun getStartUrlIntent(context: Context, title: String, url: String): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(TITLE_PARAM, title)
                putExtra(URL_PARAM, url)
            }
        }

        fun startActivityUrl(context: Context, title: String, url: String) {
            context.startActivity(getStartUrlIntent(context, title, url))
        }

        fun startActivity(context: Context, title: String, fileAddress: String) {
            context.startActivity(getStartIntent(context, title, fileAddress))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val fileAddress = intent.getStringExtra(LOCAL_HTML_FILE_PARAM)
        val url = intent.getStringExtra(URL_PARAM)

        // TextUtils.isEmpty treats null and "" alike, so an intent with neither source, or with
        // both blank, finishes before any view is set up.
        if (TextUtils.isEmpty(fileAddress) && TextUtils.isEmpty(url)) {
            finish()
            return
        }

        // A missing or empty title leaves whatever title the toolbar already has.
        intent.getStringExtra(TITLE_PARAM)?.also {
            if (!TextUtils.isEmpty(it)) {
                findViewById<Toolbar>(R.id.toolbarWebView).title = it
            }
        }

        // The anonymous subclass is the only place the progress bar is hidden, once per finished
        // page, before the base handling runs.
        findViewById<WebView>(R.id.webview).webViewClient = object : MyAppWebViewClient(this) {
            override fun onPageFinished(view: WebView, url: String) {
                hideHorizontalProgress()
                super.onPageFinished(view, url)
            }
        }

        WebView.setWebContentsDebuggingEnabled(false)

        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.mediaPlaybackRequiresUserGesture = false
        findViewById<WebView>(R.id.webview).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webview).settings.blockNetworkImage = false
        findViewById<WebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).setBackgroundColor(Color.WHITE)
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
        // The bar stays visible from here until the first onPageFinished.
        showHorizontalProgress()

        // A non-empty URL wins, so if both extras are set, the asset name is ignored.
        if (!TextUtils.isEmpty(url)) {
            findViewById<WebView>(R.id.webview).loadUrl(url)
        } else {
            findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/html/$fileAddress")
        }
    }

    private fun showHorizontalProgress() {
        findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
    }

    fun hideHorizontalProgress() {
        findViewById<ProgressBar>(R.id.pbLoading).visibility = View.INVISIBLE
    }

    /**
     * Home first asks KeyboardUtils.hideKeyboard; only when that returns false does it fall
     * through to back navigation, and the event is reported as handled in both cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (!KeyboardUtils.hideKeyboard(this)) {
                    onBackPressed()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * While the WebView has history, back moves one page back; the activity closes only once that
     * history is used up.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webview).canGoBack()) findViewById<WebView>(R.id.webview).goBack()
        else super.onBackPressed()
    }

    /**
     * The message/rfc822 type narrows the ACTION_SEND targets to mail apps; subject, body and cc
     * may be null and are still put as extras.
     */
    private fun newEmailIntent(address: String, subject: String?, body: String?, cc: String?): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_CC, cc)
        intent.type = "message/rfc822"
        return intent
    }

    /**
     * Declared open so onCreate can subclass it, and inner so it can reach newEmailIntent; the
     * activity is held only through a WeakReference.
     */
    open inner class MyAppWebViewClient(activity: Activity) : WebViewClient() {

        private val mActivityRef = WeakReference(activity)
        /**
         * The String overload and the WebResourceRequest overload both funnel into handleUrl, so
         * older and newer platform callbacks behave the same.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrl(view, request.url.toString())
        }

        // mailto: links are handed to an e-mail app instead of being loaded
        private fun handleUrl(view: WebView, url: String): Boolean {
            // Returning true consumes the link only when it is mailto and the activity is still
            // reachable; otherwise false lets the WebView load the URL itself.
            if (url.startsWith("mailto:")) {
                mActivityRef.get()?.also {
                    val mailTo = MailTo.parse(url)
                    it.startActivity(newEmailIntent(mailTo.to, mailTo.subject, mailTo.body, mailTo.cc))
                    view.reload()
                    return true
                }
            }
            return false
        }
    }
}
