/*
 * Runs a WebView browser screen and connects it to navigation and pages, ad and tracker blocking,
 * downloads, page permission prompts and voice commands. onCreate builds the view stack and
 * installs a WebViewClient and a WebChromeClient. Their callbacks update shared state: the current
 * page host, the atomic per-page blocked counter, the tab list and the back callback's enabled
 * flag. Other methods read that state. Top-level navigations pass through
 * shouldOverrideUrlLoading, and subresources pass through shouldInterceptRequest, where
 * blockResponse may return a stub body. User actions arrive from the site menu, the settings menu,
 * the Menu key, incoming intents and recognized speech, and most of them end in loadInput,
 * openInNewPage or a dialog.
 */
package com.privarix.app.roles.browser

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.privarix.app.R
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.browser.ab.AbRuntime
import com.privarix.app.roles.browser.ab.AbUpdateJob
import com.privarix.app.roles.browser.ab.AbUrl
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray

/**
 * In-app browser: a WebView with ad blocking, pages, history, bookmarks, downloads and spoken
 * commands. Site controls live behind the site menu button at the bottom.
 */
open class BrowserActivity : AppCompatActivity() {

    /**
     * The one WebView behind every page: tabs only stores URLs, so switching pages reloads a URL
     * into this view and all pages share its back and forward history.
     */
    internal lateinit var web: WebView
    private lateinit var titleView: TextView
    /**
     * Page-load bar driven by onProgressChanged; it is visible only while progress is between 1
     * and 99.
     */
    private lateinit var progress: ProgressBar
    /** Download progress bar, driven by [dlUi]. */
    private lateinit var dlProgress: ProgressBar
    /**
     * Records whether dmDone is registered, so onStart registers it only once and onDestroy
     * unregisters only a receiver that was actually registered.
     */
    private var dmRegistered = false
    /** Custom-tab mode: tints the bars and closes after handing a link to another app. */
    protected open val customTab: Boolean = false
    /** Announces a line to accessibility services through the page. */
    internal var announceHook: (String) -> Unit = { t ->
        try { web.announceForAccessibility(t) } catch (_: Exception) {}
    }
    /** Announces page loads; cancelled in onDestroy. */
    internal val announcer by lazy { PageAnnouncer(Handler(mainLooper), { announceHook(it) }) }

    /** Back goes into web history (not into other Activities); enabled only while a page can go back. */
    private val backInHistory = object : OnBackPressedCallback(false) {
        // Runs only while enabled, which syncBack ties to the WebView having history.
        override fun handleOnBackPressed() {
            if (web.canGoBack()) web.goBack() else {
                // The callback disables itself before re-dispatching, so the dispatcher passes the
                // press to the next handler instead of calling this one again.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }
    /** Open pages by URL; [tabIndex] is the current one. */
    private val tabs = mutableListOf<String>()
    /**
     * Index into tabs of the page shown in web. openInNewPage sets it to lastIndex, and the
     * close-page action clamps it after a removal.
     */
    private var tabIndex = 0
    /** Ad/tracker requests blocked on the CURRENT page (reset on navigation start). */
    private val pageBlocked = AtomicInteger(0)
    /**
     * Host of the page being loaded. onPageStarted sets it, and blocking, script injection, the
     * allow-site action and the title line read it. It stays null before the first start or when
     * the URL has no host or fails to parse.
     */
    private var pageHost: String? = null
    /** Whether scripts run at document start; otherwise they are injected on page start and finish. */
    private var docStartSupported = false
    /** Element-hiding script from the assets. */
    private val cosmeticJs: String by lazy {
        // A missing or unreadable asset gives an empty script, so injection still happens but does
        // nothing.
        try { assets.open("adblock/cosmetic.js").bufferedReader().use { it.readText() } } catch (_: Exception) { "" }
    }
    /** YouTube-only script from the assets. */
    private val youtubeJs: String by lazy {
        // Loaded the same way as the cosmetic script; an empty string results on any read error.
        try { assets.open("adblock/youtube.js").bufferedReader().use { it.readText() } } catch (_: Exception) { "" }
    }

    /** Moves input focus to the page, and accessibility focus once the window has focus. */
    private fun focusContent() {
        // Incremented on every call, including the first one from onCreate, before any focus work.
        contentFocusRequests++
        web.requestFocus()
        // Without window focus, the accessibility focus waits for [onWindowFocusChanged].
        if (hasWindowFocus()) a11yFocusWeb() else pendingA11yFocus = true
    }

    /** Pending accessibility focus on the page, fired by [onWindowFocusChanged]. */
    private var pendingA11yFocus = false

    /** Number of times content focus was requested. */
    internal var contentFocusRequests = 0

    /** Puts accessibility focus on the page. */
    private fun a11yFocusWeb() {
        // Cleared first, so a later window-focus gain does not repeat the action even when the
        // call below throws.
        pendingA11yFocus = false
        try { web.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) } catch (_: Exception) {}
    }

    /**
     * Only a gain of focus while a request is pending fires the action; losing focus leaves the
     * pending flag for the next gain.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && pendingA11yFocus) a11yFocusWeb()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These run on every creation, before the WebView that consults AdBlock exists. The
        // AbRuntime blocked totals load through its async entry point, and the filter update job
        // is scheduled again each time.
        AdBlock.load(this); AbRuntime.loadAsync(this); AbUpdateJob.schedule(this)
        // Vertical stack in order: title line, page progress, download progress, WebView with
        // weight 1, menu bar.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Title line: page title and host.
        titleView = TextView(this).apply {
            text = getString(R.string.fmd_browser_title)
            textSize = 14f; isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(24, 6, 24, 4)
            // Decorative: not focusable and hidden from accessibility services.
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(titleView)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // Page load progress is not exposed to accessibility services.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = View.GONE
        }
        // Height 6 is in raw pixels, not density-independent units.
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6))
        // Download progress bar: focusable and readable by accessibility services, no live region.
        dlProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            // Focusable, so a screen reader can land on the bar and read the range info supplied
            // below.
            isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // No live region: progress changes are not announced automatically, and spoken updates
            // come only through dlUi.say.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
            contentDescription = getString(R.string.fmd_dl_in_progress)
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                // Reports the download percentage as range info.
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // Range info is reported only in determinate mode, so an indeterminate bar
                    // exposes no percentage. Example: progress 42 reports current value 42 on a 0
                    // to 100 percent range.
                    if (!this@apply.isIndeterminate) {
                        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0f, 100f, this@apply.progress.toFloat())
                    }
                }
            }
        }
        // 16 raw pixels tall, taller than the page-load bar above it.
        root.addView(dlProgress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 16))
        web = WebView(this).apply {
            contentDescription = null   // the title line speaks for the page
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = true; isFocusableInTouchMode = true
            // evaluateJavascript injection, document-start scripts and the FmdAB bridge all rely
            // on JavaScript being on.
            settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            // With multiple-window support on, target=_blank links and window.open reach
            // onCreateWindow instead of replacing the current page.
            settings.setSupportMultipleWindows(true)
            // Popups only open through onCreateWindow.
            settings.javaScriptCanOpenWindowsAutomatically = false
            // Compatibility mode lets the WebView decide which http subresources may load on https
            // pages.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Exposes AbBridge to page scripts as window.FmdAB. Its methods are called on a
            // WebView background thread, not on the UI thread.
            addJavascriptInterface(AbBridge(), "FmdAB")
            // When document-start scripts are supported, this reads both lazy scripts now and sets
            // docStartSupported, which decides whether onPageStarted and onPageFinished inject by
            // hand.
            installDocStart(this)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    // Subframe navigations are never intercepted. Top-level loads go through the
                    // scheme, download, sign-in and URL-cleaning checks below, in that order.
                    if (!req.isForMainFrame) return false
                    // A request without a URL is left to the WebView.
                    val u = req.url?.toString() ?: return false
                    if (!u.startsWith("http")) return openNonHttp(u)   // non-http schemes are handled here
                    // A likely download is handed to handleDownload and the navigation is
                    // cancelled, so the current page stays shown.
                    if (BrowserDownloads.looksLikeDownload(u)) {
                        handleDownload(u, view.settings.userAgentString, null, null)
                        return true
                    }
                    // Google sign-in: offer the real browser, the page still loads here.
                    if (isGoogleSignIn(u)) offerGoogleHandoff(u)
                    // With blocking off, http(s) navigations load unchanged.
                    if (!AdBlock.enabled(this@BrowserActivity)) return false
                    val a = AbUrl.clean(u)
                    // If AbUrl.clean returns a different URL, this navigation is cancelled and the
                    // cleaned URL is loaded instead. That load comes back through this method as a
                    // new navigation.
                    if (a != u) { view.loadUrl(a); return true }
                    return false
                }
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // A parse failure leaves the host null. That skips the allow-list check and
                    // YouTube injection for this page.
                    pageHost = try { Uri.parse(url).host } catch (_: Exception) { null }
                    // The announcer decides whether this start should move focus; focus goes to
                    // the page only when it returns true.
                    if (announcer.onStarted()) focusContent()
                    syncBack()
                    // Add the last page's blocked count to the total and start fresh.
                    AbRuntime.addTotal(this@BrowserActivity, pageBlocked.getAndSet(0))
                    // Without document-start support the scripts are injected both here and again
                    // in onPageFinished, so each load gets two injections.
                    if (!docStartSupported) injectNow(view)
                }
                override fun onPageFinished(view: WebView, url: String) {
                    val h = try { Uri.parse(url).host ?: "" } catch (_: Exception) { "" }
                    titleView.text = getString(R.string.fmd_browser_title_line,
                        view.title?.takeIf { it.isNotBlank() && it != url } ?: h, h.removePrefix("www."))
                    syncBack()
                    // Each finished load, including reloads and page switches, is passed to
                    // BrowserStore.addHistory with an empty title when none is set.
                    BrowserStore.addHistory(this@BrowserActivity, view.title ?: "", url)
                    // Current tab follows the URL.
                    if (tabs.isEmpty()) { tabs += url; tabIndex = 0 } else tabs[tabIndex] = url
                    updatePages()
                    if (!docStartSupported) injectNow(view)
                    // A title supplier is passed instead of a string, so the title is read when
                    // the announcer calls it, not at this moment.
                    announcer.onSettling { currentTitle() }
                }
                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    // History-API navigations skip onPageStarted; keep the back state in sync.
                    syncBack()
                }
                override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                    // Main-frame requests are never blocked here. Only subresources reach
                    // blockResponse, whose null result lets the request load normally.
                    if (req.isForMainFrame) return null
                    return blockResponse(req)
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, p: Int) {
                    this@BrowserActivity.progress.progress = p
                    // The bar is hidden at 0 and at 100. Example: p=37 shows 37 percent, and p=100
                    // hides the bar and also asks for a settling announcement, which
                    // onPageFinished asks for too.
                    this@BrowserActivity.progress.visibility = if (p >= 100 || p < 1) View.GONE else View.VISIBLE
                    if (p >= 100) announcer.onSettling { currentTitle() }
                }
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // Uses pageHost from onPageStarted. A blank title leaves the line as it is
                    // until onPageFinished rewrites it.
                    val h = (pageHost ?: "").removePrefix("www.")
                    if (!title.isNullOrBlank()) titleView.text = getString(R.string.fmd_browser_title_line, title, h)
                }
                /** target=_blank / window.open → becomes a page as well. */
                override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, msg: android.os.Message): Boolean {
                    // Popups without a user gesture count as blocked while ad blocking is on.
                    if (!userGesture && AdBlock.enabled(this@BrowserActivity)) { pageBlocked.incrementAndGet(); return false }
                    // A throwaway WebView catches the popup's first navigation. It is never added
                    // to the layout and only forwards the target URL to a new page in the main
                    // WebView.
                    val temp = WebView(this@BrowserActivity)
                    temp.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                            // The popup's navigation becomes a new page. Destruction is posted, so
                            // the WebView is not destroyed inside its own callback.
                            r.url?.toString()?.let { openInNewPage(it) }
                            Handler(mainLooper).post { v.destroy() }
                            return true
                        }
                        override fun onPageStarted(v: WebView, u: String?, f: Bitmap?) {
                            // Null and about:blank starts are ignored, so only a real target URL
                            // opens a page; stopLoading halts the popup after the first one.
                            if (u == null || u.equals("about:blank", true)) return
                            v.stopLoading(); openInNewPage(u)
                            Handler(mainLooper).post { v.destroy() }
                        }
                    }
                    (msg.obj as WebView.WebViewTransport).webView = temp
                    // The transport hands temp to the WebView that asked for the window; returning
                    // true reports that a window was supplied.
                    msg.sendToTarget(); return true
                }
                /** A page asking for the microphone gets a consent dialog; other requests are denied. */
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // A null request or a null resource list returns without deny.
                    val res = request?.resources ?: return
                    val wantsMic = res.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                    // A request that does not include audio capture is denied at once.
                    if (!wantsMic) { try { request?.deny() } catch (_: Exception) {}; return }
                    // The dialog is built on the UI thread. OK grants audio capture only, even
                    // when the page asked for other resources in the same request.
                    runOnUiThread {
                        try {
                            androidx.appcompat.app.AlertDialog.Builder(this@BrowserActivity)
                                .setTitle(R.string.fmd_browser_mic_title)
                                .setMessage(R.string.fmd_browser_mic_msg)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    try { request?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) }
                                    catch (_: Exception) { try { request?.deny() } catch (_: Exception) {} }
                                }
                                .setNegativeButton(android.R.string.cancel) { _, _ -> try { request?.deny() } catch (_: Exception) {} }
                                .setOnCancelListener { try { request?.deny() } catch (_: Exception) {} }
                                .show()
                        } catch (_: Exception) { try { request?.deny() } catch (_: Exception) {} }
                    }
                }
                /** The page withdrew its request. */
                override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                    // Errors from deny are ignored here as everywhere else in this client.
                    try { request?.deny() } catch (_: Exception) {}
                }
            }
            // Downloads the WebView reports, with content disposition and MIME type, take the same
            // path as URLs that only look like downloads.
            setDownloadListener { durl, ua, cd, mime, _ -> handleDownload(durl, ua, cd, mime) }
        }
        // The generated id is needed for the accessibility traversal links set up below.
        web.id = View.generateViewId()
        // Zero height with weight 1 gives the WebView all the space left over by the bars.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Bottom bar holds only the site menu button.
        menuBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        siteMenuButton = Button(this).apply {
            id = View.generateViewId(); text = getString(R.string.fmd_browser_site_menu)
            contentDescription = null
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            setAccessibilityTraversalAfter(web.id)   // reached right after the page
            setOnClickListener { showSiteMenu() }
        }
        // Traversal is linked in both directions, page before button and button after page, so
        // screen readers move between them in that order.
        web.setAccessibilityTraversalBefore(siteMenuButton.id)
        menuBar.addView(siteMenuButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(menuBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)

        // Registered with this activity as lifecycle owner. It starts disabled, and syncBack
        // enables it once the page has history.
        onBackPressedDispatcher.addCallback(this, backInHistory)
        // Content is focused from the start.
        focusContent()
        // Accept cookies, including third-party ones.
        try {
            android.webkit.CookieManager.getInstance().setAcceptCookie(true)
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        } catch (_: Exception) {}
        // Custom tabs: tint the bars with the caller's toolbar color.
        if (customTab) applyToolbarColor(intent)
        // Default start page when the intent has no data, query or shared text.
        val first = startUrl(intent) ?: "https://duckduckgo.com"
        // Resets the page list to exactly the start value. The raw value is stored while loadInput
        // may load something else: "cats" is stored as typed but loads a search URL, and
        // onPageFinished later overwrites the entry with the real URL.
        tabs.clear(); tabs += first; tabIndex = 0
        updatePages(); loadInput(first)
    }

    /** Honors the toolbar color passed by the host app. */
    private fun applyToolbarColor(i: Intent?) {
        val c = try {
            // An absent extra gives null and keeps the default colors. A present extra is read
            // with 0 as its fallback.
            if (i != null && i.hasExtra(CT_TOOLBAR_COLOR)) i.getIntExtra(CT_TOOLBAR_COLOR, 0) else null
        } catch (_: Exception) { null }
        if (c != null) {
            titleView.setBackgroundColor(c); menuBar.setBackgroundColor(c)
            // Weighted brightness on a 0 to 255 scale; above 150 the title text turns black.
            // Example: yellow (255,255,0) gives about 225.9, so black text; blue (0,0,255) gives
            // 29.07, so white text.
            val lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
            titleView.setTextColor(if (lum > 150) Color.BLACK else Color.WHITE)
        }
    }

    /** Persist cookies when leaving. */
    override fun onPause() { super.onPause(); try { android.webkit.CookieManager.getInstance().flush() } catch (_: Exception) {} }

    private fun isGoogleSignIn(u: String): Boolean {
        // Exact host match, case-insensitive. Subdomains and other hosts do not count, and an
        // unparsable URL returns false.
        val h = try { Uri.parse(u).host?.lowercase() } catch (_: Exception) { null } ?: return false
        return h == "accounts.google.com"
    }

    /**
     * Last URL the handoff dialog was shown for. Only a repeat of the same URL is suppressed, so
     * alternating between two sign-in URLs shows the dialog each time.
     */
    private var googleWarned: String? = null
    private fun offerGoogleHandoff(u: String) {
        if (googleWarned == u) return; googleWarned = u   // ask once per URL
        val msg = getString(R.string.fmd_browser_google_signin)
        // Announced through the WebView and also shown as a dialog. Cancel only closes it, and the
        // page keeps loading.
        web.announceForAccessibility(msg)
        androidx.appcompat.app.AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(R.string.fmd_browser_open_external) { _, _ -> openExternal(u) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** URL or text from an incoming intent (data, "query" or EXTRA_TEXT). */
    private fun startUrl(i: Intent?): String? {
        // A data URI wins over extras, and "query" is checked before EXTRA_TEXT. Extras may be
        // free text, which loadInput turns into a search.
        i?.data?.let { return it.toString() }
        return i?.getStringExtra("query") ?: i?.getStringExtra(Intent.EXTRA_TEXT)
    }

    /** No page-list view to refresh. */
    private fun updatePages() {}

    /** Page title, or the host when the title is blank or just the URL. */
    internal fun currentTitle(): String {
        val u = web.url ?: ""
        val host = (try { Uri.parse(u).host } catch (_: Exception) { null } ?: "").removePrefix("www.")
        return web.title?.takeIf { it.isNotBlank() && it != u } ?: host
    }

    /** Back handling stays enabled only while the page has history. */
    private fun syncBack() { backInHistory.isEnabled = try { web.canGoBack() } catch (_: Exception) { false } }

    /**
     * Created in onCreate; a tap or the Menu key leads to showSiteMenu.
     */
    internal lateinit var siteMenuButton: Button
    /** Bottom bar holding the site menu button. */
    private lateinit var menuBar: LinearLayout
    /** The site menu dialog last shown. */
    internal var siteMenuDialog: androidx.appcompat.app.AlertDialog? = null

    /** Entries of the site menu. */
    internal fun siteMenuEntries() = listOf(
        SiteMenuEntry("back", getString(R.string.fmd_browser_back), web.canGoBack()) { web.goBack() },
        SiteMenuEntry("forward", getString(R.string.fmd_browser_forward), web.canGoForward()) { web.goForward() },
        SiteMenuEntry("reload", getString(R.string.fmd_browser_reload), true) { announcer.forceNext(); web.reload() },
        SiteMenuEntry("pages", getString(R.string.fmd_browser_pages_n, pageCount), true) { showTabs() },
        SiteMenuEntry("address", getString(R.string.fmd_browser_menu_address), true) { showAddress() },
        SiteMenuEntry("share", getString(R.string.fmd_browser_share), web.url?.isNullOrBlank() == false) { sharePage() },
        SiteMenuEntry("open_other", getString(R.string.fmd_browser_open_other_app), web.url?.isNullOrBlank() == false) { openExternal() },
        SiteMenuEntry("settings", getString(R.string.fmd_browser_settings), true) { showMenu() },
    )

    /** Number of pages, at least one. */
    internal val pageCount: Int get() = tabs.size.coerceAtLeast(1)

    /** Shows the site menu; disabled entries do nothing. */
    internal fun showSiteMenu() {
        // Entries are rebuilt each time the menu opens, so enabled flags, labels and the page
        // count reflect the state when the menu opened.
        val entries = siteMenuEntries()
        val labels = entries.map { it.label }
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            // Disabled rows cannot be picked, and the click handler checks enabled again before
            // invoking an action.
            override fun isEnabled(position: Int) = entries[position].enabled
        }
        val bld = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.fmd_browser_site_menu)
            .setAdapter(adapter) { _, which ->
                entries[which].takeIf { it.enabled }?.action?.invoke()
            }
            .setNegativeButton(android.R.string.cancel, null)
        // Only the most recent dialog is kept; this method does not dismiss earlier ones.
        siteMenuDialog = bld.show()
    }

    /** Address dialog: Go or Enter loads the input. */
    private fun showAddress() {
        val et = EditText(this).apply {
            hint = getString(R.string.fmd_browser_address_hint)
            contentDescription = getString(R.string.fmd_browser_address_cd)
            isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_GO
            inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_URI
            // Prefilled with the current URL and fully selected, so typing replaces it.
            setText(web.url ?: ""); selectAll()
        }
        val d = AlertDialog.Builder(this)
            .setTitle(R.string.fmd_browser_menu_address).setView(et)
            .setPositiveButton(R.string.fmd_browser_go) { _, _ -> loadInput(et.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null).create()
        // The keyboard Go action and a hardware Enter bypass the positive button, so this listener
        // dismisses the dialog itself. Returning true consumes the event.
        et.setOnEditorActionListener { _, action, event ->
            val enter = action == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            if (enter) { d.dismiss(); loadInput(et.text.toString()); true } else false
        }
        // Asks for the soft keyboard to appear as soon as the dialog opens.
        d.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        d.show(); et.requestFocus()
    }

    private fun sharePage() {
        // Nothing is shared before the WebView has a URL.
        val u = web.url ?: return
        try {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, u)
                .putExtra(Intent.EXTRA_SUBJECT, web.title ?: "")
            startActivity(Intent.createChooser(send, getString(R.string.fmd_browser_share)))
        } catch (_: Exception) { toast(R.string.fmd_browser_no_other) }
    }

    // The Menu key opens the site menu.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Handled on key up; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) { showSiteMenu(); return true }
        return super.onKeyUp(keyCode, event)
    }

    /** Adds [u] as a new page and switches to it. */
    internal fun openInNewPage(u: String) {
        // The new page is appended and made current. The previous URL stays in tabs, and back from
        // the new page returns to it because one WebView serves all pages.
        tabs += u; tabIndex = tabs.lastIndex; updatePages(); web.loadUrl(u)
    }

    private fun openNonHttp(u: String): Boolean {
        val l = u.lowercase()
        // These schemes are left to the WebView; returning false lets it load them.
        if (l.startsWith("javascript:") || l.startsWith("about:") || l.startsWith("data:") || l.startsWith("blob:")) return false
        // intent: URIs are parsed with the intent scheme, and other schemes parse as plain data
        // URIs. A URI that fails to parse is swallowed by returning true.
        val intent = try { Intent.parseUri(u, if (l.startsWith("intent:")) Intent.URI_INTENT_SCHEME else 0) } catch (_: Exception) { null }
            ?: return true
        // Read before the package, component and selector are changed below.
        val fallback = intent.getStringExtra("browser_fallback_url")
        // An intent whose data is an http(s) URL loads here.
        intent.data?.scheme?.lowercase()?.let { if (it == "http" || it == "https") { web.loadUrl(intent.dataString!!); return true } }
        // A browser as target package is not launched; its fallback URL loads here instead.
        val pkg = intent.`package`
        if (pkg != null && isBrowserPackage(pkg)) { if (!fallback.isNullOrBlank()) web.loadUrl(fallback); return true }
        // Limits the launch to browsable activities and drops any explicit component or selector,
        // so only action, data and categories decide the handler.
        intent.addCategory(Intent.CATEGORY_BROWSABLE); intent.component = null; intent.selector = null
        val ok = try {
            // intent: URIs launch only when an activity resolves. Other schemes are started
            // directly, and a missing handler throws, which counts as failure.
            if (intent.resolveActivity(packageManager) != null || !l.startsWith("intent:")) { startActivity(intent); true } else false
        } catch (_: Exception) { false }
        // In custom-tab mode with no page history, the tab closes after handing the link off;
        // otherwise the current page stays.
        if (ok) { if (customTab && !web.canGoBack()) finish(); return true }
        // No handler: load an http(s) browser_fallback_url, else swallow.
        if (!fallback.isNullOrBlank() && (fallback.startsWith("http://") || fallback.startsWith("https://"))) web.loadUrl(fallback)
        // Every path here returns true, so the WebView never loads a non-web scheme itself.
        return true
    }

    /**
     * A package counts as a browser when it has an activity for a browsable https VIEW intent. If
     * the query fails, the result falls back to one hardcoded package name.
     */
    private fun isBrowserPackage(pkg: String): Boolean = try {
        packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(pkg), 0).isNotEmpty()
    } catch (_: Exception) { pkg == "com.android.chrome" }

    // ---- Ad blocker: subresource blocking, cosmetic scripts, blocked counter ----
    /** Fallback injection when document-start scripts are unavailable. */
    private fun injectNow(w: WebView) {
        try {
            w.evaluateJavascript(cosmeticJs, null)
            // The YouTube script goes only to hosts ending in youtube.com, such as m.youtube.com.
            // Both scripts are evaluated without a result callback.
            if ((pageHost ?: "").endsWith("youtube.com")) w.evaluateJavascript(youtubeJs, null)
        } catch (_: Exception) {}
    }

    /** Speaks the blocked count for this page and in total. */
    private fun speakBlocked() {
        val pg = pageBlocked.get()
        // The page count is added because it moves into AbRuntime only when the next page starts.
        // Example: 5 on this page and 120 stored gives 5 and 125.
        val total = AbRuntime.total(this) + pg
        RoleSpeak.speak(this, getString(R.string.fmd_browser_blocked_say, pg, total))
    }

    /** Request type for the blocker: 1 script, 2 image, 3 stylesheet, 4 font, 5 media, 6 document, 0 other. */
    private fun reqType(r: WebResourceRequest): Int {
        // The header name is matched ignoring case. A missing Accept header becomes empty, leaving
        // only the path suffix to decide.
        val accept = r.requestHeaders?.entries?.firstOrNull { it.key.equals("Accept", true) }?.value ?: ""
        val p = r.url?.path?.lowercase() ?: ""
        return when {
            accept.startsWith("text/css") || p.endsWith(".css") -> 3
            accept.startsWith("image/") || p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") ||
                p.endsWith(".gif") || p.endsWith(".webp") || p.endsWith(".svg") || p.endsWith(".ico") -> 2
            p.endsWith(".js") || p.endsWith(".mjs") -> 1
            p.endsWith(".woff2") || p.endsWith(".woff") || p.endsWith(".ttf") || p.endsWith(".otf") -> 4
            p.endsWith(".mp4") || p.endsWith(".m3u8") || p.endsWith(".webm") || p.endsWith(".mp3") -> 5
            accept.startsWith("text/html") -> 6
            else -> 0
        }
    }

    private fun blockResponse(r: WebResourceRequest): WebResourceResponse? {
        // Returns null to let the request load; a non-null response replaces the network result.
        if (!AdBlock.enabled(this)) return null
        val url = r.url?.toString() ?: return null
        // Requests are judged against the top page's host. An empty host skips the allow-list but
        // can still be blocked.
        val host = pageHost ?: ""
        if (host.isNotEmpty() && AdBlock.isSiteAllowed(this, host)) return null   // allowed site
        val type = reqType(r)
        if (!BrowserBlocker.get(this).shouldBlock(url, host, type)) return null
        // Counted only for requests actually blocked. The counter is atomic because this runs on a
        // WebView background thread while the UI thread resets it in onPageStarted.
        pageBlocked.incrementAndGet()
        // Each type gets a stub instead of an error. Scripts get an empty function call, images
        // get the GIF1 bytes, stylesheets get an empty body, and everything else gets an empty 204
        // with a wildcard CORS header, so cross-origin fetches still complete.
        return when (type) {
            1 -> WebResourceResponse(
                "application/javascript", "utf-8", NOOP_JS.inputStream())
            2 -> WebResourceResponse("image/gif", null, GIF1.inputStream())
            3 -> WebResourceResponse("text/css", "utf-8", "".byteInputStream())
            else -> WebResourceResponse("text/plain", "utf-8", 204, "No Content",
                mapOf("Access-Control-Allow-Origin" to "*"), "".byteInputStream())
        }
    }

    private fun installDocStart(w: WebView) {
        try {
            // Throwable is caught, not just Exception, so a missing class or method in the WebView
            // library also leaves the fallback injection active.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The cosmetic script is registered for every origin through the "*" rule.
                WebViewCompat.addDocumentStartJavaScript(w, cosmeticJs, setOf("*"))
                // The YouTube script only runs on YouTube origins.
                WebViewCompat.addDocumentStartJavaScript(w, youtubeJs,
                    setOf("https://www.youtube.com", "https://m.youtube.com", "https://youtube.com"))
                // Set only after both registrations succeed.
                docStartSupported = true
            }
        } catch (_: Throwable) { docStartSupported = false }
    }

    private fun loadInput(raw: String) {
        // Input that is blank after trimming is ignored.
        val v = raw.trim(); if (v.isEmpty()) return
        val u = when {
            v.startsWith("http://") || v.startsWith("https://") -> v
            v.contains(".") && !v.contains(" ") -> "https://$v"
            else -> BrowserStore.searchEngine(this) + Uri.encode(v)
        }
        val cleanU = if (AdBlock.enabled(this)) AbUrl.clean(u) else u   // typed/pasted URLs get cleaned too
        // The download check runs on the cleaned URL, and a download is never loaded into the
        // WebView.
        if (BrowserDownloads.looksLikeDownload(cleanU)) { handleDownload(cleanU, web.settings.userAgentString, null, null); return }
        web.loadUrl(cleanU)
    }

    /** Settings menu. */
    private fun showMenu() {
        // Label resource and action pairs are kept in one list, so dialog position w maps straight
        // to its action.
        val items = listOf(
            R.string.fmd_browser_voice_cd to { askVoice() },
            R.string.fmd_browser_history to { showList(BrowserStore.history(this), R.string.fmd_browser_history) },
            R.string.fmd_browser_bookmarks to { showList(BrowserStore.bookmarks(this), R.string.fmd_browser_bookmarks) },
            R.string.fmd_browser_bookmark_cd to { BrowserStore.addBookmark(this, web.title ?: "", web.url ?: ""); toast(R.string.fmd_browser_bookmark_saved) },
            R.string.fmd_dl_title to { showDownloads() },
            R.string.fmd_browser_adblock_toggle to { val n = !AdBlock.enabled(this); AdBlock.setEnabled(this, n); toast(if (n) R.string.fmd_browser_adblock_on else R.string.fmd_browser_adblock_off) },
            R.string.fmd_browser_allow_site to { pageHost?.let { AdBlock.allowSite(this, it); toast(R.string.fmd_browser_site_allowed) } },
            R.string.fmd_browser_blocked_item to { speakBlocked() },
            R.string.fmd_browser_new_tab to {
                // New page opens the search engine's base URL, not a query URL.
                val base = BrowserStore.searchEngine(this).substringBefore("?").substringBefore("/search").ifBlank { "https://duckduckgo.com" }
                openInNewPage(base) },
            R.string.fmd_browser_engine to { chooseEngine() },
            R.string.fmd_browser_lightning_cmds to { showLightningHelp() },
            R.string.fmd_browser_stop_read to { RoleSpeak.stop() }
        )
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_settings)
            .setItems(items.map { getString(it.first) }.toTypedArray()) { _, w -> items[w].second() }.show()
    }

    private fun showTabs() {
        // Empty only if the list was emptied; onCreate and the close guard otherwise keep at least
        // one page.
        if (tabs.isEmpty()) { toast(R.string.fmd_browser_empty); return }
        val labels = tabs.mapIndexed { i, u ->
            // The current page shows its title, others their host (or the URL).
            val t = if (i == tabIndex) web.title else null
            // Only the current page shows its live title; the others show their host, or the
            // stored URL when it has none. Numbers start at 1.
            getString(R.string.fmd_browser_tab_n, i + 1, t?.takeIf { it.isNotBlank() } ?: (try { Uri.parse(u).host } catch (_: Exception) { null }) ?: u)
        }.toTypedArray()
        // Picking a page makes it current and reloads its URL. Close removes the current page only
        // when more than one exists, then clamps the index: closing the last of three pages moves
        // to index 1.
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_tabs)
            .setItems(labels) { _, w -> tabIndex = w; web.loadUrl(tabs[w]) }
            .setNeutralButton(R.string.fmd_browser_close_tab) { _, _ ->
                if (tabs.size > 1) { tabs.removeAt(tabIndex); tabIndex = tabIndex.coerceAtMost(tabs.lastIndex); web.loadUrl(tabs[tabIndex]); updatePages() }
            }.show()
    }

    private fun chooseEngine() {
        // Dialog order follows ENGINES, so position w stores that engine's query prefix.
        val labels = ENGINES.map { it.first }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_engine)
            .setItems(labels) { _, w -> BrowserStore.setSearchEngine(this, ENGINES[w].second); toast(R.string.fmd_browser_engine_saved) }.show()
    }

    /** Voice input: a browser command, otherwise a question about the page. */
    private fun askVoice() {
        try {
            // Recognition is requested with the "ar" language tag; handleLightningCommand checks
            // Arabic phrases plus a few English words.
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.fmd_browser_voice_cd))
            // The result comes back in onActivityResult under VOICE_REQ. A missing recognizer
            // throws and shows a toast instead.
            startActivityForResult(i, VOICE_REQ)
        } catch (_: Exception) { toast(R.string.fmd_browser_no_voice) }
    }
    /**
     * Request code shared by askVoice and onActivityResult.
     */
    private val VOICE_REQ = 6021
    @Deprecated("simple result")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VOICE_REQ && resultCode == RESULT_OK) {
            // Only the first recognition result is used; a cancelled or empty result does nothing.
            val said = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: return
            // Commands take priority, and any phrase that is not a command becomes a question
            // about the page.
            if (!handleLightningCommand(said)) askLightningAboutPage(said)
        }
    }

    /** Sends the voice question with the extracted page text to Lightning. */
    private fun askLightningAboutPage(question: String) {
        // At most 4000 characters of page text go with the question. The text arrives
        // asynchronously, so the prompt is built in the callback.
        pageText(4000) { text ->
            val prompt = getString(R.string.fmd_browser_ask_prompt, question, web.title ?: "", text)
            sendToLightning(prompt)
        }
    }

    /** Pulls the main readable text out of the page (article/main/body), cut at [max] chars. */
    private fun pageText(max: Int, cb: (String) -> Unit) {
        // Prefers an article element, then main, then the body. max is placed directly into the
        // script text as a number.
        val js = "(function(){var a=document.querySelector('article')||document.querySelector('main')||document.body;return a?a.innerText.substring(0,$max):'';})();"
        // evaluateJavascript delivers the value JSON-encoded, so unquote turns it back into plain
        // text before the callback gets it.
        web.evaluateJavascript(js) { raw -> cb(unquote(raw)) }
    }
    private fun unquote(raw: String?): String = try {
        // Wrapping in brackets lets JSONArray parse the JSON string literal and unescape it, and a
        // JavaScript null becomes empty. If parsing fails, only the surrounding quotes are
        // trimmed.
        if (raw == null || raw == "null") "" else JSONArray("[$raw]").getString(0)
    } catch (_: Exception) { raw?.trim('"') ?: "" }

    private fun sendToLightning(prompt: String) {
        try {
            // The prompt travels in the fmd_prompt extra with the new-task flag.
            startActivity(LightningActivity.intent(this, false)
                .putExtra("fmd_prompt", prompt).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { speakViaLightning(prompt.take(300)) }   // fallback: speak the prompt's start
    }

    private fun showList(list: List<BrowserStore.Entry>, title: Int) {
        // An empty list shows a toast. Otherwise a pick goes through loadInput, so stored URLs are
        // cleaned and checked for downloads again.
        if (list.isEmpty()) { toast(R.string.fmd_browser_empty); return }
        AlertDialog.Builder(this).setTitle(title)
            .setItems(list.map { it.title }.toTypedArray()) { _, w -> loadInput(list[w].url) }.show()
    }

    private fun openExternal(target: String? = null) {
        // Uses target when given and the current URL otherwise; with neither, nothing happens.
        val u = target ?: web.url ?: return
        try {
            // Exclude this app's own browser activities from the chooser.
            val chooser = Intent.createChooser(
                Intent(Intent.ACTION_VIEW, Uri.parse(u)).addCategory(Intent.CATEGORY_BROWSABLE),
                getString(R.string.fmd_browser_open_external))
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf<android.content.ComponentName>(
                android.content.ComponentName(this, BrowserActivity::class.java),
                android.content.ComponentName(this, BrowserEntryActivity::class.java),
                android.content.ComponentName(this, CustomTabActivity::class.java)))
            startActivity(chooser)
        } catch (_: Exception) { toast(R.string.fmd_browser_no_other) }
    }

    private fun showLightningHelp() {
        AlertDialog.Builder(this).setTitle(R.string.fmd_browser_lightning_cmds)
            .setMessage(R.string.fmd_browser_lightning_help).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Announces [t] to accessibility services and shows it as a toast. */
    private fun say(t: String) {
        try { web.announceForAccessibility(t) } catch (_: Exception) {}
        // Both announces and shows a toast, so the message is spoken and also visible.
        Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
    }

    /** Download UI for the APK flow: progress bar, spoken lines and the install step. */
    private val dlUi = object : BrowserDownloads.Ui {
        // Forwards to the activity's say; unlike the progress callbacks, it does not switch to the
        // UI thread itself.
        override fun say(text: String) { this@BrowserActivity.say(text) }
        override fun onProgress(pct: Int, indeterminate: Boolean) {
            // Posted to the UI thread before touching the bar. The percentage is clamped, so 120
            // shows as 100 and -5 as 0.
            runOnUiThread {
                dlProgress.isIndeterminate = indeterminate
                if (!indeterminate) dlProgress.progress = pct.coerceIn(0, 100)
                dlProgress.contentDescription = getString(R.string.fmd_dl_in_progress)
            }
        }
        override fun onDownloadUiStart(fileName: String) {
            // Starts indeterminate at 0 until the first determinate progress call.
            runOnUiThread { dlProgress.visibility = View.VISIBLE; dlProgress.isIndeterminate = true; dlProgress.progress = 0; dlProgress.contentDescription = getString(R.string.fmd_dl_in_progress) }
        }
        override fun onDownloadUiEnd(ok: Boolean) {
            runOnUiThread {
                // Success fills the bar to 100 with the done description, and failure leaves it as
                // it was. In both cases it hides 800 ms later.
                if (ok) { dlProgress.isIndeterminate = false; dlProgress.progress = 100; dlProgress.contentDescription = getString(R.string.fmd_dl_done_short) }
                dlProgress.postDelayed({ dlProgress.visibility = View.GONE }, 800)
            }
        }
        // Reached when the APK file is ready; tryInstall handles the permission round trip.
        override fun installReady(file: File) { this@BrowserActivity.tryInstall(file) }
    }

    private fun handleDownload(url: String, ua: String?, cd: String?, mime: String?) {
        // APKs take the in-app path with progress and install. Everything else goes to
        // downloadFile, whose second value fills the starting message.
        if (BrowserDownloads.isApk(url, mime, cd)) { BrowserDownloads.downloadApk(this, url, ua, cd, mime, dlUi); return }
        val r = BrowserDownloads.downloadFile(this, url, ua, cd, mime)
        // A null result means the download could not be started.
        say(if (r == null) getString(R.string.fmd_browser_download_fail) else getString(R.string.fmd_dl_starting, r.second))
    }
    /**
     * Installs the APK, or remembers it, asks for the unknown-sources permission and retries in onResume.
     */
    private fun tryInstall(f: File) {
        if (BrowserDownloads.canInstall(this)) {
            // Cleared before launching, so onResume does not start the same install again.
            BrowserDownloads.pendingInstall = null
            try { startActivity(BrowserDownloads.installIntent(this, f)) } catch (_: Exception) { say(getString(R.string.fmd_browser_download_fail)) }
        } else {
            // The file stays in pendingInstall until onResume finds the permission granted and the
            // file still present.
            BrowserDownloads.pendingInstall = f
            say(getString(R.string.fmd_dl_allow_unknown)); try { startActivity(BrowserDownloads.unknownSourcesIntent(this)) } catch (_: Exception) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the settings page: if the permission was granted now, the waiting APK installs.
        BrowserDownloads.pendingInstall?.let { if (BrowserDownloads.canInstall(this) && it.exists()) tryInstall(it) }
    }

    private val dmDone = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // -1 when the extra is missing. No listed item matches then, and the broadcast is
            // ignored, as it is for downloads this app did not list.
            val id = i.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val item = BrowserDownloads.list(c).firstOrNull { it.dmId == id } ?: return
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            var ok = false; try {
                // The status comes from the DownloadManager row. A query error, an empty cursor or
                // any status other than successful counts as failure.
                dm.query(android.app.DownloadManager.Query().setFilterById(id))?.use { cur ->
                    if (cur.moveToFirst()) ok = cur.getInt(cur.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS)) ==
                            android.app.DownloadManager.STATUS_SUCCESSFUL
                }
            } catch (_: Exception) {}
            if (!ok) { say(getString(R.string.fmd_dl_failed, item.name)); return }
            // Mark done, announce it and offer to open the file.
            BrowserDownloads.markDone(c, id)
            val msg = getString(R.string.fmd_dl_file_done, item.name)
            say(msg)
            // No dialog while finishing. The item is copied as done because the entry was read
            // before markDone ran.
            if (!isFinishing) androidx.appcompat.app.AlertDialog.Builder(this@BrowserActivity)
                .setMessage(msg)
                .setPositiveButton(R.string.fmd_dl_open) { _, _ -> openDownload(item.copy(done = true)) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }
    override fun onStart() { super.onStart()
        // Registered in onStart but unregistered only in onDestroy, so the receiver stays
        // registered while the activity is stopped; the flag prevents a second registration on
        // each restart.
        if (!dmRegistered) try {
            // Exported, so the system download-complete broadcast can reach it.
            androidx.core.content.ContextCompat.registerReceiver(this, dmDone, IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE), androidx.core.content.ContextCompat.RECEIVER_EXPORTED); dmRegistered = true
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Pending announcements are cancelled first, so none fire during or after teardown.
        announcer.cancel()
        if (dmRegistered) try { unregisterReceiver(dmDone) } catch (_: Exception) {}
        dmRegistered = false; super.onDestroy()
    }

    /** Opens a downloaded file: APKs go to the install flow, others to [BrowserDownloads.openIntent]. */
    private fun openDownload(i: BrowserDownloads.Item) {
        val path = i.path
        // APKs with a known path always go through tryInstall. Other files use openIntent, whose
        // null result means the file cannot be opened.
        if (i.mime == "application/vnd.android.package-archive" && path != null) { tryInstall(java.io.File(path)); return }
        val it = BrowserDownloads.openIntent(this, i)
        if (it == null) { say(getString(R.string.fmd_dl_missing)); return }
        try { startActivity(it) } catch (_: Exception) { say(getString(R.string.fmd_dl_no_app)) }
    }

    /** Lists downloads; tapping one opens it. */
    private fun showDownloads() {
        val l = BrowserDownloads.list(this)
        // An empty list is spoken and toasted instead of showing an empty dialog.
        if (l.isEmpty()) { say(getString(R.string.fmd_dl_empty)); return }
        AlertDialog.Builder(this).setTitle(R.string.fmd_dl_title)
            .setItems(l.map { getString(if (it.done) R.string.fmd_dl_row_done else R.string.fmd_dl_row_running, it.name) }.toTypedArray())
            { _, w -> openDownload(l[w]) }.show()
    }

    /** Runs a spoken browser command; returns false when [cmd] is not one. */
    fun handleLightningCommand(cmd: String): Boolean {
        val c = cmd.trim()
        // Checks run in order and the first match wins. In the ad-count branch && binds tighter
        // than ||, so it matches the first Arabic word alone, or the second word together with
        // either spelling of the third, all under 30 characters.
        var handled = true
        when {
            // Stop only silences speech; nothing is said back.
            c.length < 16 && (c.contains("وقف") || c.contains("اسكت") || c.equals("stop", true)) ->
                RoleSpeak.stop()
            // Back does nothing when there is no history, yet the command still counts as handled.
            c.contains("ارجع") || c.equals("back", true) -> { if (web.canGoBack()) web.goBack() }
            // Blocked-ad count.
            c.length < 30 && (c.contains("انحجب") || c.contains("كم") && (c.contains("اعلان") || c.contains("إعلان"))) -> speakBlocked()
            // pageDown(true) scrolls to the bottom of the page, not one screen. English matches
            // only the exact word "down", ignoring case.
            c.contains("انزل") || c.equals("down", true) -> web.pageDown(true)
            // Both Arabic parts must appear somewhere in the phrase, in any order.
            c.contains("لخ") && c.contains("الصفحة") -> speakPageSummary()
            // Reader: the article text is spoken.
            c.contains("اقرا المقال") || c.contains("اقرأ المقال") -> speakReader()
            // Highlights: the page headings are spoken.
            c.contains("وش أهم") || c.contains("وش اهم") || c.contains("أهم شي") -> speakHighlights()
            // Search or open what follows the prefix.
            c.startsWith("ابحث عن") || c.startsWith("search ") -> { val q = c.removePrefix("ابحث عن").removePrefix("search ").trim(); loadInput(q) }
            else -> handled = false
        }
        // True for every branch except else, so a recognized command never falls through to the
        // page question.
        return handled
    }

    /** Sends the page text to Lightning for a summary. */
    private fun speakPageSummary() {
        // Up to 5000 characters. Blank text gives a toast and nothing is sent.
        pageText(5000) { text ->
            if (text.isBlank()) { toast(R.string.fmd_browser_empty); return@pageText }
            val prompt = getString(R.string.fmd_browser_summary_prompt, web.title ?: "", text)
            sendToLightning(prompt)
        }
    }

    /** Speaks the page's readable text. */
    private fun speakReader() {
        // Up to 6000 characters are spoken directly through RoleSpeak, without opening Lightning.
        pageText(6000) { text ->
            if (text.isBlank()) { toast(R.string.fmd_browser_empty); return@pageText }
            speakViaLightning(text)
        }
    }

    /** Speaks the page's first h1–h3 headings as one line. */
    private fun speakHighlights() {
        // The first 12 h1 to h3 headings in document order, joined with ". ". A page without
        // headings yields only the prefix.
        val js = "(function(){var hs=[].slice.call(document.querySelectorAll('h1,h2,h3')).map(function(e){return e.innerText;});return hs.slice(0,12).join('. ');})();"
        web.evaluateJavascript(js) { raw -> speakViaLightning(getString(R.string.fmd_browser_highlights_prefix) + " " + unquote(raw)) }
    }

    /** Speaks [text] through [RoleSpeak]. */
    private fun speakViaLightning(text: String) {
        RoleSpeak.speak(this, text)
    }

    private fun toast(res: Int) { android.widget.Toast.makeText(this, res, android.widget.Toast.LENGTH_SHORT).show() }

    override fun onNewIntent(intent: Intent) {
        // setIntent keeps getIntent current for later reads.
        super.onNewIntent(intent); setIntent(intent)
        // An intent with nothing usable leaves the current page untouched.
        startUrl(intent)?.let {
            // The incoming URL replaces the current page.
            if (tabs.isEmpty()) { tabs += it; tabIndex = 0 } else tabs[tabIndex] = it
            updatePages()
            loadInput(it)
        }
    }

    /** JS bridge for the cosmetic script: element-hiding CSS and generic selectors per host. */
    private inner class AbBridge {
        @JavascriptInterface
        fun css(host: String): String {
            // Returns an empty string when blocking is off or the host is on the allow-list;
            // otherwise the blocker builds CSS for the given host.
            if (!AdBlock.enabled(this@BrowserActivity) || AdBlock.isSiteAllowed(this@BrowserActivity, host)) return ""
            return BrowserBlocker.get(this@BrowserActivity).cosmeticCss(host)
        }
        @JavascriptInterface
        fun generic(host: String): String {
            // Returns an empty JSON array in the same cases; otherwise the selector list is
            // serialized with JSONArray.
            if (!AdBlock.enabled(this@BrowserActivity) || AdBlock.isSiteAllowed(this@BrowserActivity, host)) return "[]"
            return JSONArray(BrowserBlocker.get(this@BrowserActivity).genericSelectors(host)).toString()
        }
    }

    companion object {
        /**
         * Extra name from the Custom Tabs protocol, read by applyToolbarColor.
         */
        const val CT_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"
        const val CT_SESSION = "android.support.customtabs.extra.SESSION"
        /**
         * Stub body for blocked scripts: an empty function invoked immediately.
         */
        private val NOOP_JS = "(function(){})();".toByteArray()
        /**
         * Decoded once from base64 and served as image/gif for blocked image requests.
         */
        private val GIF1 = Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", Base64.DEFAULT)
        /**
         * Display name paired with a query prefix; loadInput appends the URL-encoded query to the
         * stored prefix.
         */
        val ENGINES = listOf(
            "DuckDuckGo" to "https://duckduckgo.com/?q=",
            "Google" to "https://www.google.com/search?q=",
            "Bing" to "https://www.bing.com/search?q=",
            "Brave" to "https://search.brave.com/search?q="
        )
    }
}
