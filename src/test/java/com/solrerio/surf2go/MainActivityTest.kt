/*
 * Drives MainActivity under Robolectric through the launcher intent and checks its behavior
 * through the WebView shadow. It covers splash timing, which links are kept, handed out or
 * blocked, the error screen and its retry, back handling and the menu, file picking, JavaScript
 * dialogs, downloads, and state restore. The companion object holds helpers that UpdateTest
 * imports: launch pauses the Choreographer so frames advance only when idle moves the clock, and
 * pageLoaded fakes the WebView's progress and finished callbacks. Tests reach the WebView through
 * web, which takes the container's first child, so each call sees whatever instance is there now.
 */
package com.solrerio.surf2go

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsSplashUntilThePageHasLoaded() {
        // No page load has happened yet, so the splash must still be up and the start URL already
        // requested.
        val a = launch().get()
        assertEquals(R.style.Theme_SolreRio, shadowOf(a).callGetThemeResId())
        assertEquals(Config.startUrl, shadowOf(web(a)).lastLoadedUrl)
        val splash = a.findViewById<View>(R.id.splash)
        assertEquals(View.VISIBLE, splash.visibility)

        // Progress reaches 100 and the page finishes; from here the splash ends only once its
        // minimum time has passed.
        pageLoaded(a)
        idle(4_000)
        // Done, but the splash is held for at least 5 s.
        assertEquals(View.VISIBLE, splash.visibility)
        // Six seconds in all, past the five-second hold. The percentage label shows its final
        // value and the splash is hidden.
        idle(2_000)
        assertEquals("100%", a.findViewById<TextView>(R.id.splashPercent).text.toString())
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun linksStayInTheAppOrAreHandedOut() {
        val a = launch().get()
        val wv = web(a)
        // Calls the client directly, as the WebView would for a main-frame navigation with a user
        // gesture.
        val client = shadowOf(wv).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(wv, request(url))

        // false means the WebView loads the URL itself: an internal portal host stays in the app
        // even over plain http.
        assertFalse(open("http://prepaid.isp-portal.example/plans"))
        assertNull(shadowOf(a).nextStartedActivity)

        // true means the app took the URL over; an outside https link goes out as a browsable VIEW
        // intent.
        assertTrue(open("https://news.example.org/story"))
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("https://news.example.org/story", view.dataString)

        // A file URL is consumed but starts nothing, and the WebView stays on the start page.
        assertTrue(open("file:///sdcard/secret.txt"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(Config.startUrl, shadowOf(wv).lastLoadedUrl)

        // Non-web schemes such as tel are handed out with their full data string.
        assertTrue(open("tel:+639171234567"))
        assertEquals("tel:+639171234567", shadowOf(a).nextStartedActivity.dataString)

        // No app takes the intent: its https fallback opens in the WebView.
        shadowOf(a.application).checkActivities(true)
        // The fallback URL is percent-encoded inside the intent URI and must arrive decoded.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fscanner.example.com%2Fget;end"))
        assertEquals("https://scanner.example.com/get", shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun navPolicyRules() {
        // The defaults model a tapped link while the start host is current; tests override gesture
        // or current to reach the other branches.
        fun decide(url: String, gesture: Boolean = true, current: String? = "prepaid.isp-portal.example") =
            NavPolicy.decide(Uri.parse(url), gesture, current)
        val inApp = NavPolicy.Decision.InApp
        // Internal subdomains and payment hosts stay in the WebView.
        assertEquals(inApp, decide("https://pay.isp-portal.example/topup"))
        assertEquals(inApp, decide("https://checkout.paymongo.com/x"))
        // Without a user gesture, an outside link is not handed out but loads in place.
        assertEquals(inApp, decide("https://ads.example.net/", gesture = false))
        // An external chain keeps going inside the WebView.
        assertEquals(inApp, decide("https://b.example.net/", current = "a.example.net"))
        // javascript URLs are left to the WebView.
        assertEquals(inApp, decide("javascript:void(0)"))
        // An outside host with a gesture, even over plain http, and a mailto link are both
        // External.
        assertTrue(decide("http://example.net/") is NavPolicy.Decision.External)
        assertTrue(decide("mailto:help@isp-portal.example") is NavPolicy.Decision.External)
        // An https URL with no host, and a content URL, are refused outright.
        assertEquals(NavPolicy.Decision.Block, decide("https:no-host"))
        assertEquals(NavPolicy.Decision.Block, decide("content://contacts/1"))
        assertTrue(decide("intent://x#Intent;end") is NavPolicy.Decision.IntentScheme)

        // Host matching ignores case and needs a whole domain label, so a host that merely ends in
        // the same letters is not internal.
        assertTrue(Config.isInternalHost("ISP-Portal.example"))
        assertFalse(Config.isInternalHost("evilisp-portal.example"))
        // Payment hosts match as a domain suffix, so a domain that only begins with a payment
        // domain's name is refused.
        assertTrue(Config.isPaymentHost("m.gcash.com"))
        assertFalse(Config.isPaymentHost("gcash.com.evil.example"))
        // The start-page check ignores the case of scheme and host, and ignores the query and
        // fragment, but not the path.
        assertTrue(Config.isStartPage("HTTP://PREPAID.isp-portal.example/surf.php?a=1#top"))
        assertFalse(Config.isStartPage("http://prepaid.isp-portal.example/other.php"))
    }

    @Test
    fun loadErrorShowsTheRecoveryScreenAndRetryReloads() {
        val a = launch().get()
        val wv = web(a)
        val errorView = a.findViewById<View>(R.id.errorView)
        // Reports a host-lookup failure as a main-frame error, since request marks every request
        // as main-frame.
        fun fail(url: String) = shadowOf(wv).webViewClient.onReceivedError(wv, request(url), NetError)

        // Retry reloads the URL that failed, and the splash comes back while it does.
        fail("https://portal-cdn.example.com/page")
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.splash).visibility)
        a.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.splash).visibility)
        assertEquals("https://portal-cdn.example.com/page", shadowOf(wv).lastLoadedUrl)

        // For this outside host, retry goes back to the start page instead of the failed URL.
        fail("http://tracker.example.net/")
        a.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(Config.startUrl, shadowOf(wv).lastLoadedUrl)

        // A certificate error covers the page only when it is the page's own, not a subresource's.
        pageLoaded(a)
        fun sslFail(url: String) = shadowOf(wv).webViewClient.onReceivedSslError(
            wv, object : SslErrorHandler() {}, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), url))
        // A certificate error on an image URL, which is not the page's own URL, leaves the page
        // visible.
        sslFail("https://img.badcert.example/logo.png")
        assertEquals(View.GONE, errorView.visibility)
        // Navigating there first makes the checkout URL the page's own, so its certificate error
        // then shows the recovery screen.
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request("https://pay.gcash.com/checkout"))
        sslFail("https://pay.gcash.com/checkout")
        assertEquals(View.VISIBLE, errorView.visibility)
        a.findViewById<View>(R.id.retryButton).performClick()

        // A dead renderer reloads the page being viewed, not the last failed one.
        wv.loadUrl("http://prepaid.isp-portal.example/account")
        pageLoaded(a)
        shadowOf(wv).webViewClient.onRenderProcessGone(wv, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertEquals("http://prepaid.isp-portal.example/account", shadowOf(web(a)).lastLoadedUrl)
    }

    @Test
    fun backFinishesDuringSplashThenGoesBackOrOpensTheMenu() {
        // Back while the splash is showing finishes the activity.
        val first = launch().get()
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)

        val a = launch().get()
        val wv = web(a)
        pageLoaded(a)
        // Past the splash, back with history goes back once in the WebView instead of finishing.
        idle(6_000)
        shadowOf(wv).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)

        // With no history, back opens the menu. Loading a non-start URL first lets the test see
        // Reload return to the start page.
        shadowOf(wv).setCanGoBack(false)
        wv.loadUrl("http://prepaid.isp-portal.example/account")
        val menu = showMenu(a)
        assertEquals(listOf("Reload", "Check for updates", "Exit"),
            (0 until 3).map { menu.listView.adapter.getItem(it).toString() })
        // Reload shows the splash again and loads the start URL.
        pick(menu, 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.splash).visibility)
        assertEquals(Config.startUrl, shadowOf(wv).lastLoadedUrl)

        pageLoaded(a)
        idle(6_000)
        // Exit, the third entry, finishes the activity.
        pick(showMenu(a), 2)
        assertTrue(a.isFinishing)
    }

    @Test
    fun fileChooserAnswersThePage() {
        val a = launch().get()
        val wv = web(a)
        val chrome = shadowOf(wv).webChromeClient
        var picked: Array<Uri>? = null
        val file = Uri.parse("content://media/external/images/1")
        // The WebView provider, the device's part, turns the picker's result into the file list.
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { name, args ->
            if (name == "parseFileChooserResult") arrayOf((args[1] as Intent).data!!) else null
        }
        val provider = proxy(WebViewFactoryProvider::class.java) { name, _ -> if (name == "getStatics") statics else null }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)

        // true tells the WebView the chooser was started and its callback will be answered later.
        assertTrue(chrome.onShowFileChooser(wv, { picked = it }, Picker))
        val started = shadowOf(a).nextStartedActivityForResult
        // Delivers the picker's result to the activity, which passes it through the provider to
        // the page's callback.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())

        // Nothing can pick: a toast, and the callback is dropped, also when the activity goes.
        shadowOf(a.application).checkActivities(true)
        var answered = false
        // false tells the WebView the request was not taken.
        assertFalse(chrome.onShowFileChooser(wv, { answered = true }, Picker))
        assertEquals(a.getString(R.string.toast_no_app), ShadowToast.getTextOfLatestToast())
        // Finishing the activity and running the looper must not answer the dropped callback.
        a.finish()
        idle()
        assertFalse(answered)
    }

    @Test
    fun jsAlertAndConfirmAnswerThePage() {
        val a = launch().get()
        val wv = web(a)
        val chrome = shadowOf(wv).webChromeClient
        val answers = mutableListOf<Boolean>()
        // Each JsResult built here adds its result to answers when its receiver is called, so an
        // accepted dialog adds true.
        fun jsResult() = JsResult { answers.add(it.result) }
        // Robolectric's JsResult records cancel() instead of answering the receiver.
        fun cancelled(r: JsResult) = shadowOf(r).wasCancelled()

        // true tells the WebView the app shows its own dialog for the alert.
        assertTrue(chrome.onJsAlert(wv, Config.startUrl, "Saved", jsResult()))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Saved", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val refused = jsResult()
        chrome.onJsConfirm(wv, Config.startUrl, "Buy?", refused)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        chrome.onJsConfirm(wv, Config.startUrl, "Buy?", jsResult())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The refused confirm was cancelled, and only the two accepting clicks reached a receiver.
        assertTrue(cancelled(refused))
        assertEquals(listOf(true, true), answers)
    }

    @Test
    fun downloadsAreQueuedWithTheSessionOrDropped() {
        val a = launch().get()
        val listener = shadowOf(web(a)).downloadListener
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val url = "https://files.isp-portal.example/receipt.pdf"
        // The WebView's cookie for the file's URL must travel with the queued request.
        CookieManager.getInstance().setCookie(url, "sid=42")

        // An internal https download is queued with the page's user agent and session cookie, and
        // a toast confirms it.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=receipt.pdf", "application/pdf", 10)
        assertEquals(1, dm.requestCount)
        val headers = shadowOf(dm.getRequest(0)).requestHeaders
        assertTrue(headers.contains(Pair("User-Agent", "UA/1")))
        assertTrue(headers.contains(Pair("Cookie", "sid=42")))
        assertEquals(a.getString(R.string.toast_downloading), ShadowToast.getTextOfLatestToast())

        // An outside http archive is not queued, so the request count stays at one.
        listener.onDownloadStart("http://files.example.net/x.apk", "UA/1", null, "application/octet-stream", 10)
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun recreatedActivityRestoresTheWebViewState() {
        // Makes the account page the current history entry, so the saved state carries it.
        val first = launch()
        shadowOf(web(first.get())).pushEntryToHistory("http://prepaid.isp-portal.example/account")
        val state = Bundle()
        first.saveInstanceState(state)
        // Recreating from the bundle restores that history into the new WebView.
        val wv = web(launch(state).get())
        // The start URL is not loaded again.
        assertEquals("http://prepaid.isp-portal.example/account", shadowOf(wv).lastLoadedUrl)
    }

    /**
     * Builds an instance of an interface that routes every call by method name to answer; null
     * args become an empty array.
     */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m.name, args ?: arrayOf()) })

    /**
     * A host-lookup failure with the description a DNS error would report.
     */
    private object NetError : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Chooser parameters asking for one image; createIntent is the intent the activity starts.
     */
    private object Picker : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    companion object {
        /**
         * Starts MainActivity the way the launcher does, through the manifest's launch intent.
         * Frames wait for the clock: otherwise the splash's endless animations move it on by
         * seconds.
         */
        fun launch(state: Bundle? = null): ActivityController<MainActivity> {
            val context = RuntimeEnvironment.getApplication()
            // Going through the launch intent also checks that the manifest's launcher entry is
            // MainActivity.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            ShadowChoreographer.setPaused(true)
            // setup runs create, start, postCreate, resume and visible; when given a bundle it
            // also restores the saved state from it.
            return Robolectric.buildActivity(MainActivity::class.java, intent)
                .let { if (state == null) it.setup() else it.setup(state) }
        }

        /**
         * The WebView is the container's first child.
         */
        fun web(a: Activity) = a.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView

        /**
         * Lets [ms] pass a frame at a time, as the splash ticker expects; at least one frame, so
         * that a pending layout pass no longer holds back the queue.
         */
        fun idle(ms: Long = 16) = repeat(maxOf(1, ms / 16).toInt()) {
            // For example, idle(5_000) runs 312 steps of 16 ms (about 4.99 s), while idle() runs a
            // single step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }

        /** The page reports it has loaded. */
        fun pageLoaded(a: Activity) {
            val wv = web(a)
            // Progress first, then finished, in the order a real load reports them. The URL is
            // whichever one the shadow recorded last.
            shadowOf(wv).webChromeClient.onProgressChanged(wv, 100)
            shadowOf(wv).webViewClient.onPageFinished(wv, wv.url)
        }

        /** Back with no history opens the menu. */
        fun showMenu(a: MainActivity): AlertDialog {
            // Back opens the menu only when the splash is gone and the WebView cannot go back; the
            // latest dialog is then taken to be the menu.
            a.onBackPressedDispatcher.onBackPressed()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

        fun pick(menu: AlertDialog, which: Int) {
            // Clicks the list row at position which; idle then lets the work the click posted run.
            menu.listView.performItemClick(null, which, which.toLong())
            idle()
        }

        /**
         * Every request claims the main frame and a gesture, so navigations go through the rules
         * for a user's tap.
         */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
