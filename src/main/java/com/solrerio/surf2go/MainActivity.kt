/*
 * Hosts a site in a WebView and covers it with a splash overlay whose progress bar blends elapsed
 * time with the WebView's reported progress, then fades out and schedules an update check. The
 * WebViewClient routes each main-frame navigation through NavPolicy. Main-frame load failures and
 * main-frame certificate failures become an error screen whose retry reloads the failed URL. The
 * flags hadError, pageDone and splashActive are shared between the WebView callbacks, the ticker
 * and the error path: an error keeps pageDone from being set, and pageDone lets the ticker reach
 * 100%. A crashed renderer is replaced by a new WebView and retried, while file choosing,
 * JavaScript dialogs, external links and downloads are handed to system components.
 */
package com.solrerio.surf2go

import android.animation.ObjectAnimator
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.math.pow

/**
 * A WebView shows the site; a separate splash overlay carries the logo animation,
 * a determinate progress bar and status text until the page has loaded. Load errors
 * hide the splash and show an in-app recovery screen.
 */
class MainActivity : AppCompatActivity() {

    // Views
    private lateinit var root: FrameLayout
    /**
     * Holds the one live WebView; createWebView destroys any previous WebView before adding a new
     * one, so at most one is attached.
     */
    private lateinit var webContainer: FrameLayout
    private lateinit var splash: View
    private lateinit var splashLogo: ImageView
    private lateinit var splashBar: LinearProgressIndicator
    private lateinit var splashPercent: TextView
    private lateinit var splashStatus: TextView
    /**
     * Three ring views; each ring's position in this list sets its animation start delay to 0, 800
     * or 1600 ms.
     */
    private lateinit var rings: List<View>
    private lateinit var errorView: View

    /**
     * Null between destroyWebView and the next createWebView; callers use safe calls, so calls in
     * that window do nothing.
     */
    private var webView: WebView? = null
    /**
     * Pending file-chooser answer from the WebView; it is answered once by the activity result, by
     * a newer chooser request or by onDestroy.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Splash state
    private var splashActive = false
    /**
     * elapsedRealtime taken when the splash started; the ticker measures elapsed time from it.
     */
    private var splashStart = 0L
    /**
     * Set by showError and cleared by onPageStarted, retry and the menu's reload; while it is
     * true, neither finish callback sets pageDone.
     */
    private var hadError = false
    /**
     * Once true, the ticker may raise the progress above 90% and finish after MIN_SPLASH_MS.
     */
    private var pageDone = false

    // Animated, never-decreasing progress in 0..1000 (one decimal of a %).
    // Displayed as the integer percent (shown / 10).
    private var shownProgress = 0
    /**
     * Last WebView progress in 0..100; the ticker multiplies it by 9, so a fully loaded page alone
     * reaches 900, the cap used before pageDone.
     */
    private var pageProgress = 0
    /**
     * Last status stage shown, 1..4; 0 makes the next text update rewrite the status.
     */
    private var lastStatus = 0
    /**
     * Every running ring and pulse animator, kept so stopSplashEffects can cancel them together.
     */
    private val splashAnims = mutableListOf<ObjectAnimator>()

    /**
     * Runs the ticker, the delayed pulse start and the deferred update check; onDestroy removes
     * all of its pending callbacks at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var prefs: AppPrefs
    private lateinit var updates: UpdateController

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts.
     */
    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = filePathCallback
            // Cleared before the value is delivered, so the same callback is never answered twice.
            filePathCallback = null
            cb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }

    /**
     * The theme is set before super.onCreate so it applies to the inflated layout; the splash
     * starts before the first page load so the first progress events are seen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_SolreRio)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Both light-appearance flags are off, so the system bars draw light icons.
        val ctrl = WindowCompat.getInsetsController(window, window.decorView)
        ctrl.isAppearanceLightStatusBars = false
        ctrl.isAppearanceLightNavigationBars = false

        root = findViewById(R.id.root)
        webContainer = findViewById(R.id.webContainer)
        splash = findViewById(R.id.splash)
        splashLogo = findViewById(R.id.splashLogo)
        splashBar = findViewById(R.id.splashBar)
        splashPercent = findViewById(R.id.splashPercent)
        splashStatus = findViewById(R.id.splashStatus)
        rings = listOf(findViewById(R.id.ring1), findViewById(R.id.ring2), findViewById(R.id.ring3))
        errorView = findViewById(R.id.errorView)
        findViewById<Button>(R.id.retryButton).setOnClickListener { retry() }

        prefs = AppPrefs(this)
        updates = UpdateController(this, prefs)

        applySplashSizing()
        createWebView()
        startSplash()

        // restoreState returns null when it cannot restore, so a null result means either no saved
        // state or a failed restore, and both cases load the start URL.
        val restored = savedInstanceState?.let { webView?.restoreState(it) }
        if (restored == null) webView?.loadUrl(Config.startUrl)

        // The callback is always enabled, so every back press goes to onBack instead of finishing
        // the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
    }

    // Re-fit the splash sizing when the configuration (e.g. orientation) changes.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applySplashSizing()
    }

    // --- lifecycle ---------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward history; onCreate restores it after recreation.
        webView?.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        updates.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        // Writes cookies to persistent storage so the session survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the ticker, a pending pulse start and a pending autoCheck from running after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        updates.onDestroy()
        // A chooser still open is answered with null so the WebView is not left waiting.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        destroyWebView()
        super.onDestroy()
    }

    // --- splash animation (independent of the page) ------------------------

    // Size the logo, bar and rings from the current configuration rather than
    // measured view sizes, so this can be re-applied on rotation. In landscape the
    // height budget usually limits the logo.
    private fun applySplashSizing() {
        val cfg = resources.configuration
        val density = resources.displayMetrics.density
        val sw = cfg.screenWidthDp.toFloat()
        val sh = cfg.screenHeightDp.toFloat()
        // Used as the logo's width-to-height ratio: the height is the width divided by it, and the
        // height budget is turned into a width by multiplying by it.
        val asp = 1.1381f

        // The logo must fit both the width budget (62% of screen width) and the
        // height budget (40% of screen height), capped at 320dp.
        val lw = minOf(minOf(sw * 0.62f, (sh * .40f) * asp), 320f)
        // Example: 360x640dp gives min(223.2, 291.4, 320) = 223.2 wide and about 196.1 high;
        // 640x360dp gives min(396.8, 163.9, 320) = 163.9, so the height budget wins.
        val lh = lw / asp

        splashLogo.layoutParams = splashLogo.layoutParams.apply {
            width = (lw * density).toInt(); height = (lh * density).toInt()
        }

        // The bar sits below the logo; its width follows the logo within 160..280dp
        // and its gap is smaller on short screens.
        splashBar.layoutParams = splashBar.layoutParams.apply {
            (this as ViewGroup.MarginLayoutParams).apply {
                // Example: a 223.2dp logo gives a 223.2dp bar; a 150dp logo gives 160dp; a 300dp
                // logo gives 280dp.
                width = (minOf(maxOf(lw, 160f), 280f) * density).toInt()
                topMargin = ((if (sh < 420f) 16f else 28f) * density).toInt()
            }
        }

        // Ripple rings are sized to the logo.
        val ringSize = (0.78f * lw * density).toInt()
        rings.forEach { r ->
            r.layoutParams = r.layoutParams.apply { width = ringSize; height = ringSize }
            r.requestLayout()
        }
        splashLogo.requestLayout()
        splashBar.requestLayout()
    }

    /**
     * Resets all progress state; onCreate, retry and the menu's reload all come through here
     * before loading.
     */
    private fun startSplash() {
        splashActive = true
        splashStart = SystemClock.elapsedRealtime()
        shownProgress = 0
        pageProgress = 0
        pageDone = false
        splashBar.setProgress(0)

        // Cancelling stops a fade-out still running from endSplash, and with it the end action
        // that would hide the splash again.
        splash.animate().cancel()
        splash.alpha = 1f
        splash.visibility = View.VISIBLE

        splashLogo.alpha = 0f
        splashLogo.scaleX = .92f
        splashLogo.scaleY = .92f
        // The 600 ms fade-in ends before the pulse starts at 650 ms, so both animations never
        // drive the logo's scale together.
        splashLogo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600L).start()

        startSplashEffects()
        // Removing before posting keeps a single ticker chain even when a ticker is already
        // scheduled.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun startSplashEffects() {
        // Cancels earlier animators first so a restart does not stack infinite animations.
        stopSplashEffects()
        lastStatus = 0
        splashPercent.text = "0%"
        splashStatus.setText(R.string.splash_status_1)
        // Each ring grows from 0.55 to 1.9 while fading from 0.55 to 0 over 2400 ms; delays of 0,
        // 800 and 1600 ms space the three rings evenly across one cycle.
        rings.forEachIndexed { i, ring ->
            ring.alpha = 0f
            ringAnimator(ring, i, "scaleX", .55f, 1.9f)
            ringAnimator(ring, i, "scaleY", .55f, 1.9f)
            ringAnimator(ring, i, "alpha", .55f, 0f)
        }
        // Start the logo pulse once the fade-in is over.
        handler.postDelayed({
            // The splash may have ended or hit an error during the delay; the check avoids pulsing
            // a hidden logo.
            if (!splashActive) return@postDelayed
            // Both axes scale from 1 to 1.06 and back, 900 ms each way, forever until cancelled.
            listOf("scaleX", "scaleY").forEach { prop ->
                val a = ObjectAnimator.ofFloat(splashLogo, prop, 1f, 1.06f).apply {
                    duration = 900L
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                }
                a.start()
                splashAnims.add(a)
            }
        }, 650L)
    }

    /**
     * Adds the animator to splashAnims before starting it, so stopSplashEffects can always reach
     * it.
     */
    private fun ringAnimator(v: View, i: Int, prop: String, from: Float, to: Float): ObjectAnimator {
        val a = ObjectAnimator.ofFloat(v, prop, from, to).apply {
            duration = 2400L
            // startDelay applies only before the first run; later repeats follow one another
            // without delay, so the stagger is kept.
            startDelay = i * 800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        splashAnims.add(a)
        a.start()
        return a
    }

    private fun stopSplashEffects() {
        // Cancelling leaves each ring at its current frame, so ring alpha is reset to hide the
        // rings.
        splashAnims.forEach { it.cancel() }
        splashAnims.clear()
        rings.forEach { it.alpha = 0f }
    }

    // Percent eases toward a non-decreasing target; capped at 90 until truly done.
    private val ticker = object : Runnable {
        // Reposts itself every 16 ms while splashActive; it stops when the splash ends or
        // showError removes it.
        override fun run() {
            if (!splashActive) return
            val now = SystemClock.elapsedRealtime()
            val elapsed = now - splashStart
            // The splash may finish once the page is done and 5 s have passed, or after 40 s in
            // any case.
            val canFinish = (pageDone && elapsed >= MIN_SPLASH_MS) || elapsed >= MAX_SPLASH_MS

            val t = minOf(1.0, elapsed / MIN_SPLASH_MS.toDouble())
            // Ease-out time curve over MIN_SPLASH_MS: at 2500 ms, t = 0.5 and (0.5)^1.8 ≈ 0.287,
            // so time ≈ 712; at 5000 ms, time = 1000.
            val time = (1000 * (1 - (1 - t).pow(1.8))).toInt()
            val cap = if (pageDone) 1000 else 900
            // Example: at 2500 ms with page progress 50, target = min(900, max(712, 450)) = 712; a
            // page still loading after 5 s stays at 900 (90%) until it is done or 40 s pass.
            val target = if (canFinish) 1000 else minOf(cap, maxOf(time, pageProgress * 9))

            if (shownProgress < target) {
                // Moves 12% of the remaining gap, at least 2: from 0 toward 712, it steps by 85,
                // then 75, and so on. The minimum of 2 keeps small gaps from stalling, since a gap
                // of 16 gives only 1.
                val step = maxOf(2, ((target - shownProgress) * 0.12).toInt())
                // Never overshoots the target; shownProgress only ever grows, because it changes
                // only while below target.
                shownProgress = minOf(target, shownProgress + step)
                splashBar.setProgress(shownProgress)
                updateSplashTexts()
            }
            // Ends only when the shown value reaches 1000, so the bar visibly fills before the
            // fade.
            if (canFinish && shownProgress >= 1000) endSplash()
            else handler.postDelayed(this, 16L)
        }
    }

    private fun updateSplashTexts() {
        // Integer division truncates, so 899 shows as 89%.
        val pct = shownProgress / 10
        splashPercent.text = "$pct%"
        val stage = when {
            pct < 25 -> 1
            pct < 55 -> 2
            pct < 85 -> 3
            else -> 4
        }
        // Status text changes only on a stage boundary, not on every tick.
        if (stage != lastStatus) {
            lastStatus = stage
            splashStatus.setText(
                when (stage) {
                    1 -> R.string.splash_status_1
                    2 -> R.string.splash_status_2
                    3 -> R.string.splash_status_3
                    else -> R.string.splash_status_4
                },
            )
        }
    }

    private fun endSplash() {
        // Guards against ending twice, for example if showError already stopped the splash.
        if (!splashActive) return
        splashActive = false
        handler.removeCallbacks(ticker)
        splashPercent.text = "100%"
        // Fades for 350 ms, then removes the overlay from layout and stops the ring and pulse
        // animators.
        splash.animate()
            .alpha(0f)
            .setDuration(350L)
            .withEndAction { splash.visibility = View.GONE; stopSplashEffects() }
            .start()
        // Automatic update check, deferred until the app has settled.
        handler.postDelayed({ updates.autoCheck() }, UPDATE_CHECK_DELAY_MS)
    }

    // --- error / recovery --------------------------------------------------

    private fun showError(url: String) {
        // Records the URL for retry. Unlike endSplash, the splash is dropped at once without a
        // fade, and no update check is scheduled.
        hadError = true
        failedUrl = url
        if (splashActive) {
            splashActive = false
            handler.removeCallbacks(ticker)
            // Also cancels a fade already running from endSplash.
            splash.animate().cancel()
            splash.visibility = View.GONE
            stopSplashEffects()
        }
        errorView.visibility = View.VISIBLE
    }

    /**
     * The main-frame URL that failed, or the page shown when the renderer died; retry reloads it.
     */
    private var failedUrl: String? = null
    /**
     * Last main-frame URL that NavPolicy allowed in the app; onReceivedSslError compares
     * certificate errors against it.
     */
    private var mainFrameUrl: String? = null

    /**
     * The splash restarts before the load so progress is shown from 0 again.
     */
    private fun retry() {
        errorView.visibility = View.GONE
        hadError = false
        startSplash()
        // With no WebView, the splash runs but nothing is loaded.
        val w = webView ?: return
        val target = failedUrl
        // Only an https URL, or a URL whose host Config.isInternalHost accepts, is reloaded; a
        // null URL or, for example, plain http on another host loads the start URL instead.
        if (target != null && (target.startsWith("https://") ||
                Config.isInternalHost(Uri.parse(target).host))
        ) {
            w.loadUrl(target)
        } else {
            w.loadUrl(Config.startUrl)
        }
    }

    // --- navigation / menu -------------------------------------------------

    private fun onBack() {
        // Priority: the error screen opens the menu, a visible splash exits, history goes back,
        // and otherwise the menu opens.
        val w = webView
        when {
            errorView.visibility == View.VISIBLE -> showMenu()
            splashActive -> finish()
            w != null && w.canGoBack() -> w.goBack()
            else -> showMenu()
        }
    }

    private fun showMenu() {
        // The listener below matches on position: 0 reloads, 1 checks for updates and any other
        // item exits.
        val items = arrayOf(
            getString(R.string.menu_reload),
            getString(R.string.menu_check_updates),
            getString(R.string.menu_exit),
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.menu_title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Reload always goes to the start URL, not the current page, and clears
                        // any error screen first.
                        errorView.visibility = View.GONE
                        hadError = false
                        startSplash()
                        webView?.loadUrl(Config.startUrl)
                    }
                    1 -> updates.checkNow()
                    else -> finish()
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Also called from onRenderProcessGone to replace a WebView whose renderer has died.
     */
    private fun createWebView() {
        destroyWebView()
        val wv = WebView(this)
        wv.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        wv.setBackgroundColor(android.graphics.Color.WHITE)
        wv.overScrollMode = View.OVER_SCROLL_NEVER

        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // File and content URLs cannot be loaded by the page.
        s.allowFileAccess = false
        s.allowContentAccess = false
        // In compatibility mode the WebView decides which insecure subresources an HTTPS page may
        // still load.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.setSupportZoom(true)
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.mediaPlaybackRequiresUserGesture = true
        // Appends the app name and version to the browser user agent sent with each request.
        s.userAgentString = s.userAgentString + " SolreRioApp/${BuildConfig.VERSION_NAME}"

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView only.
        cm.setAcceptThirdPartyCookies(wv, true)

        wv.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are always left to the WebView without asking NavPolicy.
                if (!request.isForMainFrame) return false
                return when (val d = NavPolicy.decide(
                    request.url, request.hasGesture(), Uri.parse(view.url ?: "").host,
                )) {
                    NavPolicy.Decision.InApp -> {
                        // Kept so that a certificate error on this page is told from a
                        // subresource's.
                        mainFrameUrl = request.url.toString()
                        false
                    }
                    // Returning true with no further action drops the navigation.
                    NavPolicy.Decision.Block -> true
                    is NavPolicy.Decision.Load -> {
                        // The original navigation is cancelled and the URL given by the decision
                        // is loaded instead.
                        view.loadUrl(d.url)
                        true
                    }
                    is NavPolicy.Decision.External -> {
                        openExternal(d.uri)
                        true
                    }
                    is NavPolicy.Decision.IntentScheme -> {
                        openIntentScheme(d.raw)
                        true
                    }
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each new page clears the error flag so that this load can set pageDone.
                hadError = false
            }

            // onPageFinished means "finished, with or without error" in Android's
            // WebView — it is NOT a success signal. Only declare success here if no
            // error handler fired during this load; an errored load instead went
            // through onReceivedError / onReceivedSslError, which owns the state.
            override fun onPageFinished(view: WebView, url: String?) {
                if (hadError) return
                pageDone = true
                // Persists cookies after each successful page.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Failures of subresources are ignored; only main-frame failures show the error
                // screen.
                if (req.isForMainFrame) showError(req.url.toString())
            }

            // The SSL error is never proceeded; the load is cancelled. An error on the page itself
            // is handled like any main-frame failure; a subresource is only left out.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
                // The error counts as a page failure when it matches the current URL or the last
                // in-app main-frame URL.
                if (error.url == view.url || error.url == mainFrameUrl) showError(error.url)
            }

            // The WebView cannot be reused once its renderer is gone, so a new one replaces it and
            // the page being viewed, or the failed URL on the error screen, is retried. Returning
            // true tells the system the app handled it, so the app process is not killed.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // On the error screen failedUrl already holds the failed URL, so it is kept;
                // otherwise the current page is recorded.
                if (!hadError) failedUrl = view.url
                createWebView()
                // retry loads on the new WebView, because createWebView has already replaced
                // webView.
                retry()
                return true
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Stored in 0..100 for the ticker, which scales it to 0..900.
                pageProgress = newProgress
                // A finishing page counts as done unless an error already claimed the
                // load; keep the guard consistent with onPageFinished above.
                if (newProgress >= 100 && !hadError) pageDone = true
            }

            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An older pending request is answered with null before it is replaced, so no
                // callback is left unanswered.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    // The intent is built by the WebView from the page's file input.
                    fileChooser.launch(params.createIntent())
                    true
                } catch (e: ActivityNotFoundException) {
                    // Returning false tells the WebView no chooser opened, so the callback is
                    // dropped without being called.
                    filePathCallback = null
                    Toast.makeText(this@MainActivity, R.string.toast_no_app, Toast.LENGTH_SHORT).show()
                    false
                }
            }

            // Material dialogs for the site's alert()/confirm(). prompt() keeps the
            // default handling. The cancel listener makes sure every result is answered.
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                // No dialog is shown while finishing; the result is cancelled so the page's script
                // does not stay blocked.
                if (isFinishing) { result.cancel(); return true }
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok) { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                // Returning true means the app answers the result itself.
                return true
            }

            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                if (isFinishing) { result.cancel(); return true }
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok) { _, _ -> result.confirm() }
                    .setNegativeButton(R.string.action_cancel) { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }

        // Downloads go to the app-specific Downloads directory. Only HTTPS URLs, or
        // cleartext HTTP from an internal host, are downloaded.
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }

        // The view is attached first and only then published in webView.
        webContainer.addView(wv)
        webView = wv
    }

    private fun destroyWebView() {
        // The field is cleared first so that calls made during teardown see no WebView.
        val wv = webView ?: return
        webView = null
        webContainer.removeView(wv)
        wv.stopLoading()
        // Removing the chrome client stops progress and chooser callbacks from reaching the
        // activity during teardown.
        wv.webChromeClient = null
        wv.destroy()
    }

    // --- external handoff (delegated to the system) ------------------------

    private fun openExternal(uri: Uri) {
        try {
            // BROWSABLE limits the target to activities that accept links from a browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.toast_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Open an intent:// link as a BROWSABLE intent with no explicit component or
     * selector. If nothing can receive it, fall back to an https browser_fallback_url,
     * otherwise show a message.
     */
    private fun openIntentScheme(raw: String) {
        try {
            // parseUri throws on a malformed URI; that is caught below along with the case where
            // no activity is found.
            val intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector leaves only implicit resolution, so the link
            // cannot name a specific app component.
            intent.component = null
            intent.selector = null
            startActivity(intent)
        } catch (e: Exception) {
            var fallback: String? = null
            try {
                // The string is parsed again because the first intent is out of scope here; a
                // parse failure leaves fallback null.
                fallback = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME)
                    .getStringExtra("browser_fallback_url")
            } catch (ignored: Exception) {
            }
            // Only an https fallback is loaded in the WebView; anything else shows the no-app
            // message.
            if (fallback != null && fallback.startsWith("https://")) {
                webView?.loadUrl(fallback)
            } else {
                Toast.makeText(this, R.string.toast_no_app, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // --- downloads ---------------------------------------------------------

    private fun startDownload(url: String, userAgent: String?, disposition: String?, mime: String?) {
        // Same scheme rule as retry: https, or plain http to an internal host; any other URL is
        // ignored without a message.
        if (!url.startsWith("https://") &&
            !(url.startsWith("http://") && Config.isInternalHost(Uri.parse(url).host))
        ) return
        try {
            val req = DownloadManager.Request(Uri.parse(url))
            req.setMimeType(mime)
            // Sends the WebView's user agent, or an empty header when none was given.
            req.addRequestHeader("User-Agent", userAgent ?: "")
            // The WebView's cookies for this URL go with the request so the download uses the same
            // session.
            CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            val name = URLUtil.guessFileName(url, disposition, mime)
            req.setTitle(name)
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Saves into the app's own external files directory, under its Downloads folder.
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            Toast.makeText(this, R.string.toast_downloading, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure while building or enqueuing the request shows the same generic message.
            Toast.makeText(this, R.string.toast_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Upper bound on the splash: after 40 s it finishes even if the page never completes.
         */
        private const val MAX_SPLASH_MS = 40_000L
        /**
         * Lower bound on the splash, and also the duration of the time-based progress curve.
         */
        private const val MIN_SPLASH_MS = 5_000L
        /**
         * Delay after the splash ends before the automatic update check runs.
         */
        private const val UPDATE_CHECK_DELAY_MS = 4_000L
    }
}
