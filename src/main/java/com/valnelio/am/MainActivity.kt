/*
 * Shows a web app in a WebView, or a no-internet layout when the device is offline at startup.
 * onCreate binds the progress and offline views and calls init only when a connection exists. init
 * sets up the WebView with a chrome client, which drives the progress bar and opens popup windows,
 * and a view client, which checks connectivity on each link. Links ending in .pdf go to an
 * external viewer. ReconnectWebSite reruns init, and Back walks the WebView history before closing
 * the activity.
 */
package com.valnelio.am

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView
    private lateinit var myWebViewClient: WebViewClient
    internal lateinit var superProgressBar: ProgressBar
    /**
     * Held as Any and cast to View? wherever visibility changes.
     */
    internal lateinit var myProgressBarLayout: Any
    internal lateinit var no_internet_layout: Any
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        superProgressBar = findViewById<View>(R.id.myProgressBar) as ProgressBar
        myProgressBarLayout = findViewById<View>(R.id.myProgressBarLayout)
        no_internet_layout = findViewById<View>(R.id.no_internet_layout)
        // When offline, init never runs, so myWebView stays uninitialized until ReconnectWebSite
        // is called.
        val connectionAvailable = DetectConnection.checkInternetConnection(this)
        if (!connectionAvailable) {

            (no_internet_layout as View?)?.visibility = View.VISIBLE

        } else {

            init()

        }

    }

    /**
     * Can run more than once: each call replaces both clients and reloads the start page.
     */
    fun init() {
        myWebView = findViewById<View>(R.id.myURL) as WebView
        myWebView.settings.javaScriptEnabled = true
        // Enable Multiple Windows
        myWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        myWebView.settings.setSupportMultipleWindows(true)

        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar is shown again on every progress update and hidden only in
                // onPageFinished.
                superProgressBar.visibility = View.VISIBLE
                (myProgressBarLayout as View?)?.visibility = View.VISIBLE
                super.onProgressChanged(view, newProgress)
                superProgressBar.progress = newProgress
            }

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                (resultMsg.obj as WebView.WebViewTransport).webView = WebView(view.context).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, url: String) = myWebViewClient.shouldOverrideUrlLoading(myWebView, url)
                    }
                }
                // Hands the new view back to the WebView that asked for it; returning true reports
                // that a window was created.
                resultMsg.sendToTarget()
                return true
            }

        }

        // The base class loads every URL itself; this subclass adds the connectivity check and PDF
        // handling.
        myWebViewClient = object : HelloWebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                superProgressBar.visibility = View.GONE
                (myProgressBarLayout as View?)?.visibility = View.GONE

            }

            // Online, non-PDF URLs are loaded here; offline, only the no-internet layout is shown.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Checked again on each navigation, not only at startup.
                val connectionAvailable = DetectConnection.checkInternetConnection(this@MainActivity)

                if (!connectionAvailable) {

                    (no_internet_layout as View?)?.visibility = View.VISIBLE

                } else if (!url.endsWith(".pdf")) {

                    view.loadUrl(url)

                }


                // PDFs are handed to an external viewer
                if (url.endsWith(".pdf")) {
                    // For example, a link ending in "/guide.pdf" is opened with ACTION_VIEW
                    // instead of in the WebView.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
                // Returns true in every branch, so the WebView never loads the URL itself; offline
                // navigation is dropped.
                return true
            }


        }
        myWebView.webViewClient = myWebViewClient


        myWebView.loadUrl("https://webapp.example")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Check if the key event was the Back button and if there's history
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // The isInitialized check covers the offline start, where init was skipped.
                    if (::myWebView.isInitialized && myWebView.canGoBack()) {
                        myWebView.goBack()
                    } else {
                        // No web page history: close the activity
                        finish()
                    }
                    // Consumes the key so the system does not also handle Back.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private open inner class HelloWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

    } // end class helloWebViewClient


    /**
     * init starts loading before connectivity is checked; the offline layout is hidden only if a
     * connection is found.
     */
    fun ReconnectWebSite(view: View) {

        init()

        val connectionAvailable = DetectConnection.checkInternetConnection(this)

        if (connectionAvailable) {

            (no_internet_layout as View?)?.visibility = View.GONE

        }

    }// ReconnectWebSite
}
