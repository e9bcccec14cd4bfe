/*
 * Robolectric tests that drive MainActivity through its WebView and offline layout under faked
 * connectivity. Each test sets the shadow ConnectivityManager's active network with network, then
 * calls launch so the activity sees that state during setup. Extension helpers find the views,
 * open a popup window through the chrome client and send a back key press. Assertions read the
 * shadow WebView's last loaded URL, view visibility and the intents the activity starts.
 */
package com.valnelio.am

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo.State
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val start = "https://webapp.example"

    /**
     * A null state clears the active network entirely, while a non-null state installs a Wi-Fi
     * NetworkInfo carrying that state; calling it mid-test changes what later connectivity checks
     * see.
     */
    private fun network(state: State?) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setActiveNetworkInfo(state?.let {
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, it)
        })
    }

    /**
     * network must run before buildActivity, because setup() runs the lifecycle whose checks read
     * the active network.
     */
    private fun launch(state: State?): MainActivity {
        network(state)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.web() = findViewById<WebView>(R.id.myURL)
    private fun MainActivity.noInternet() = findViewById<ViewGroup>(R.id.no_internet_layout)
    /**
     * Simulates a page asking for a new window: onCreateWindow gets a message holding a fresh
     * transport, and the test returns whatever WebView the client stored in it.
     */
    private fun MainActivity.window() = web().WebViewTransport().also {
        shadowOf(web()).webChromeClient.onCreateWindow(web(), false, true, Handler(mainLooper).obtainMessage(0, it))
    }.webView
    private fun MainActivity.back() =
        onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun j1_launchOnline() {
        val a = launch(State.CONNECTED)
        assertEquals(start, shadowOf(a.web()).lastLoadedUrl)
        assertTrue(with(a.web().settings) { javaScriptEnabled && javaScriptCanOpenWindowsAutomatically && supportMultipleWindows() })
        assertEquals(View.GONE, a.noInternet().visibility)
    }

    @Test
    fun j2_launchOffline() {
        // Both a missing network and a disconnected one must count as offline, with no URL loaded.
        for (state in listOf(null, State.DISCONNECTED)) {
            val a = launch(state)
            assertEquals(View.VISIBLE, a.noInternet().visibility)
            assertNull(shadowOf(a.web()).lastLoadedUrl)
        }
    }

    @Test
    fun j3_pageProgress() {
        val a = launch(State.CONNECTED)
        val bar = a.findViewById<ProgressBar>(R.id.myProgressBar)
        val layout = a.findViewById<View>(R.id.myProgressBarLayout)
        shadowOf(a.web()).webChromeClient.onProgressChanged(a.web(), 40)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, 40), listOf(bar.visibility, layout.visibility, bar.progress))
        shadowOf(a.web()).webViewClient.onPageFinished(a.web(), start)
        assertEquals(listOf(View.GONE, View.GONE), listOf(bar.visibility, layout.visibility))
    }

    @Test
    fun j4_linkTapped() {
        val a = launch(State.CONNECTED)
        val web = a.web()
        // A true return shows the client handles the link itself by loading it into the main
        // WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$start/a"))
        assertEquals("$start/a", shadowOf(web).lastLoadedUrl)
        val window = a.window()
        // A link followed inside the popup window is expected to load in the main WebView, not the
        // popup.
        shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, "$start/c")
        assertEquals("$start/c", shadowOf(web).lastLoadedUrl)
        // After the network is dropped, a tapped link shows the offline layout and the main
        // WebView keeps "$start/c".
        network(null)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$start/b")
        assertEquals(View.VISIBLE, a.noInternet().visibility)
        assertEquals("$start/c", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun j5_pdfLink() {
        val a = launch(State.CONNECTED)
        // The PDF case is checked for both the main view and a popup; each time the main URL stays
        // at start and an ACTION_VIEW intent for the PDF is started instead.
        for (web in listOf(a.web(), a.window())) {
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$start/f.pdf"))
            assertEquals(start, shadowOf(a.web()).lastLoadedUrl)
            with(shadowOf(a).nextStartedActivity) { assertEquals(listOf(Intent.ACTION_VIEW, "$start/f.pdf"), listOf(action, dataString)) }
        }
    }

    @Test
    fun j6_back() {
        val a = launch(State.CONNECTED)
        // With history, back goes back once and keeps the activity; without history, or when
        // launched offline, back finishes it.
        shadowOf(a.web()).setCanGoBack(true)
        assertTrue(a.back())
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web()).setCanGoBack(false)
        assertTrue(a.back() && a.isFinishing)
        with(launch(null)) { assertTrue(back() && isFinishing) }
    }

    @Test
    fun j7_retryButton() {
        val a = launch(null)
        // Child index 1 of the offline layout is taken as the retry button, so reordering that
        // layout breaks this lookup.
        val retry = a.noInternet().getChildAt(1)
        retry.performClick()
        // Retrying while still offline keeps the offline layout shown.
        assertEquals(View.VISIBLE, a.noInternet().visibility)
        network(State.CONNECTED)
        retry.performClick()
        assertEquals(start, shadowOf(a.web()).lastLoadedUrl)
        assertEquals(View.GONE, a.noInternet().visibility)
    }
}
