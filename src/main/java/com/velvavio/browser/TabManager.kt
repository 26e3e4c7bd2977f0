/*
 * Creates browser tabs, each wrapping its own WebView, and passes the WebView's events to the host
 * through Callbacks. create builds a WebView, putting it on a shared incognito profile when asked
 * and supported. It runs setup on the WebView, adds the tab, selects it if needed and starts
 * loading. Navigation passes through load or shouldOverrideUrlLoading, where holdLoad, host
 * blocking and UrlPolicy decide whether the WebView proceeds. Requests to the asset host are
 * answered locally, and the /fav and /act/ paths answer only the new-tab page. Tab state (url,
 * title, progress, error flags) is updated from the client callbacks, and onTabChanged fires for
 * those updates only when the tab is current.
 */
package com.velvavio.browser

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ProfileStore
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.velvavio.browser.video.PageRec
import java.io.ByteArrayInputStream

class TabManager(
    private val act: Activity,
    private val cb: Callbacks,
    private val assets: WebViewAssetLoader
) {
    /**
     * Host hooks. Every event carries the Tab it came from. Methods with default bodies are
     * optional.
     */
    interface Callbacks {
        fun onTabChanged(t: Tab)
        fun onPageStarted(t: Tab, url: String)
        fun onPageFinished(t: Tab, url: String)
        fun onMainFrameError(t: Tab, code: String, url: String)
        fun onSslError(t: Tab, url: String)
        fun onRendererGone(t: Tab)
        fun onDownload(t: Tab, url: String, ua: String, disposition: String, mime: String, length: Long)
        /**
         * Called only for window opens that come from a user gesture. Its result is returned from
         * onCreateWindow, so returning true means the host takes over msg for the new window.
         */
        fun onNewTabRequested(from: Tab, msg: Message): Boolean
        fun onFullscreen(view: View?, cbk: WebChromeClient.CustomViewCallback?)
        /**
         * Consulted only for main-frame LOAD navigations in shouldOverrideUrlLoading. Hosts listed
         * in allowedBlocked skip the block.
         */
        fun shouldBlockHost(host: String?): Boolean
        fun onBlockedHost(t: Tab, url: String)
        fun onInternalAction(t: Tab, url: String): Boolean
        fun onExternalScheme(t: Tab, url: String)
        /**
         * Serves /act/ paths on the asset host, and only while the tab shows the new-tab page.
         * path keeps the "/act/" prefix, and q is the full request Uri.
         */
        fun onAct(t: Tab, path: String, q: Uri): WebResourceResponse?
        fun proxyCreds(): Pair<String, String>?
        /** 主框架加载前询问：true=已另行处理，不在 WebView 内加载。 */
        fun holdLoad(t: Tab, url: String): Boolean = false
        /** 是否对该 Tab 禁止加载网络图片。 */
        fun blockImages(t: Tab): Boolean = false
        /** 额外 document-start 脚本，对该标签页在页面脚本之前执行。 */
        fun extraScripts(t: Tab): List<String> = emptyList()
        /** 子资源请求拦截：返回 非null 则用其响应，null 放行。 */
        fun interceptSub(t: Tab, req: WebResourceRequest): WebResourceResponse? = null
    }

    companion object {
        const val MAX_TABS = 10
        /**
         * Profile name shared by every incognito tab, so they share one cookie and storage space
         * until endIncognito deletes it.
         */
        const val INCOGNITO = "incognito"
        const val TAG = "YcTabs"

        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
        /**
         * Companion-level cache filled by the first baseUa call and reused by every later tab and
         * every manager instance.
         */
        @Volatile private var cachedUa: String? = null

        /**
         * Example: "(Linux; Android 14; X; wv) AppleWebKit/537.36 … Version/4.0 Chrome/…" becomes
         * "(Linux; Android 14; X) AppleWebKit/537.36 … Chrome/…".
         */
        fun cleanUa(raw: String): String = raw
            .replace("; wv)", ")")
            .replace(" Version/4.0", "")

        /**
         * True only for http(s) URLs whose host is not ASSET_HOST, so local pages skip holdLoad. A
         * parse failure yields null, which differs from ASSET_HOST and so counts as a web URL.
         */
        fun isWebUrl(url: String) = (url.startsWith("http://") || url.startsWith("https://")) &&
                runCatching { Uri.parse(url).host?.lowercase() }.getOrNull() != BrowserConst.ASSET_HOST
    }

    /**
     * Kept in creation order, and close picks the tab to select by index in this list.
     */
    val tabs = ArrayList<Tab>()
    var current: Tab? = null
        private set
    /**
     * Incremented before use, so tab ids start at 1 and are not reused by this manager.
     */
    private var seq = 0
    /**
     * Incognito used when profiles are unsupported. It turns off cookies for the whole shared
     * CookieManager, and endIncognito turns them back on.
     */
    var globalIncognito = false
        private set

    /**
     * Read from assets on first use: in setup when document-start scripts are supported, otherwise
     * in the page callbacks.
     */
    private val leakJs: String by lazy {
        act.assets.open("browser/leakguard.js").bufferedReader().use { it.readText() }
    }
    val docStart: Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    val multiProfile: Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    /** shouldBlockHost 命中时仍放行的 host */
    val allowedBlocked = HashSet<String>()

    /**
     * The profile is assigned right after the WebView is constructed, before setup touches its
     * settings or anything is loaded.
     */
    fun create(incognito: Boolean, url: String?, background: Boolean = false): Tab {
        val web = WebView(act)
        if (incognito && multiProfile) {
            try {
                ProfileStore.getInstance().getOrCreateProfile(INCOGNITO)
                WebViewCompat.setProfile(web, INCOGNITO)
            } catch (e: Exception) { Log.w(TAG, "profile", e) }
        }
        val t = Tab(++seq, web, incognito)
        setup(t); tabs += t
        // A background tab is still selected when no tab is current, for example the first tab
        // ever created.
        if (!background || current == null) select(t)
        if (url != null) load(t, url)
        return t
    }

    /**
     * Each darkening feature is set only when the WebView reports it supported. Exceptions are
     * logged and not thrown.
     */
    private fun applyDark(w: WebView, dark: Boolean) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(w.settings, dark)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(w.settings,
                    if (dark) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF)
            }
        } catch (e: Exception) { Log.w(TAG, "dark", e) }
    }

    fun select(t: Tab) { current = t; cb.onTabChanged(t) }

    /**
     * The tab leaves the list before its WebView is destroyed, so the contains checks in its own
     * callbacks stop matching.
     */
    fun close(t: Tab) {
        val i = tabs.indexOf(t); if (i < 0) return
        tabs.removeAt(i)
        try { t.script?.remove() } catch (_: Exception) {}
        (t.web.parent as? ViewGroup)?.removeView(t.web)
        t.web.stopLoading(); t.web.destroy()
        // Runs only when the closed tab was the last incognito one.
        if (t.incognito && tabs.none { it.incognito }) endIncognito()
        if (current == t) {
            current = null
            // 选中前一个标签页；关闭第 0 个时取新的第 0 个
            val idx = (i - 1).coerceAtLeast(0)
            tabs.getOrNull(idx)?.let { select(it) }
        }
    }

    /**
     * holdLoad is asked only for web URLs. isNewtab is set before loadUrl so the asset-host filter
     * in shouldInterceptRequest sees the right value.
     */
    fun load(t: Tab, url: String) {
        if (isWebUrl(url) && cb.holdLoad(t, url)) return
        t.errorShown = false
        t.isNewtab = url == BrowserConst.NEWTAB_URL
        t.web.loadUrl(url)
    }

    /**
     * With profiles, deletion is posted 300 ms later on the decor view. Without them, cookies are
     * turned back on only if global incognito was active.
     */
    private fun endIncognito() {
        if (multiProfile) {
            act.window.decorView.postDelayed({
                try { ProfileStore.getInstance().deleteProfile(INCOGNITO) }
                catch (e: Exception) { Log.w(TAG, "deleteProfile", e) }
            }, 300)
        } else if (globalIncognito) {
            globalIncognito = false
            CookieManager.getInstance().setAcceptCookie(true)
        }
    }

    /**
     * Applies to the shared CookieManager, so every tab stops accepting cookies, not just
     * incognito ones.
     */
    fun enterGlobalIncognito() {
        globalIncognito = true
        CookieManager.getInstance().setAcceptCookie(false)
    }

    /**
     * Thumbnail at one third of the view size: a 1080x2340 view gives a 360x780 RGB_565 bitmap,
     * and the canvas scale makes the full view fit. Any Throwable, including running out of
     * memory, leaves the previous thumb in place.
     */
    fun capture(t: Tab) {
        try {
            val w = t.web
            if (w.width <= 0 || w.height <= 0) return
            val bmp = android.graphics.Bitmap.createBitmap(
                w.width / 3, w.height / 3,
                android.graphics.Bitmap.Config.RGB_565)
            val c = android.graphics.Canvas(bmp)
            c.scale(0.33333334f, 0.33333334f)
            w.draw(c)
            t.thumb = bmp
        } catch (e: Throwable) { /* 截图失败不阻断 */ }
    }

    /** 主框架错误 → 自绘错误页 */
    private fun showErrorPage(t: Tab, url: String, code: String) {
        // Only URLs starting with "http" get the error page.
        if (!url.startsWith("http")) return
        t.errorShown = true
        // 单次抑制：错误页自身触发的 onPageStarted 不清除 errorShown
        t.errorPagePending = true
        // "&" is replaced first so the entities added afterwards are not escaped again, e.g.
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") }
        // The URL is shown escaped and also used as the href of the retry link, so tapping it
        // reloads the failed address.
        val html = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<body style='font-family:sans-serif;padding:48px 24px;color:#333;background:#f5f6f7'>" +
            "<h2 style='font-weight:600'>无法打开网页</h2>" +
            "<p style='color:#666;word-break:break-all'>${esc(url)}</p>" +
            "<p style='color:#999;font-size:13px'>${esc(code)}</p>" +
            "<p>可能是网站暂时无法连接，或免费线路繁忙。</p>" +
            "<p><a href=\"${esc(url)}\" style='display:inline-block;padding:10px 28px;background:#1a9b4b;color:#fff;border-radius:20px;text-decoration:none'>重试</a></p>" +
            "</body>"
        // 用 loadDataWithBaseURL：baseUrl 与 historyUrl 均为原 URL
        try { t.web.loadDataWithBaseURL(url, html, "text/html", "utf-8", url) } catch (_: Exception) {}
    }

    /**
     * reload refetches the page so the site sees the new user agent and viewport settings.
     */
    fun setDesktop(t: Tab, on: Boolean) {
        t.desktop = on
        val s = t.web.settings
        s.userAgentString = if (on) DESKTOP_UA else baseUa(t.web)
        s.useWideViewPort = on
        s.loadWithOverviewMode = on
        t.web.reload()
    }

    /** 取 WebView 默认 UA 并去掉 "; wv" 与 " Version/4.0" 标记，避免被站点 UA 嗅探判为 WebView；
     *  取不到或不像 Android Chrome UA 时改用 fallbackUa()。
     *  读取 settings.userAgentString 可能抛异常，需 try/catch 兜底。结果全局缓存。 */
    private fun baseUa(w: WebView): String {
        // Once cached, the first WebView's result is returned for every later call, whatever
        // WebView is passed.
        cachedUa?.let { return it }
        val base = try { w.settings.userAgentString } catch (e: Exception) { "" } ?: ""
        val out = if (base.contains("Android") && base.contains("Chrome/")) cleanUa(base) else fallbackUa()
        cachedUa = out
        return out
    }
    /** 用系统 WebView 包的 versionName 拼一个移动 Chrome UA。
     *  取不到版本时写默认版本。 */
    private fun fallbackUa(): String {
        val wv = try { WebViewCompat.getCurrentWebViewPackage(act)?.versionName?.substringBefore(' ') }
                 catch (e: Exception) { null }
        val cv = wv ?: "120.0.0.0"
        return "Mozilla/5.0 (Linux; Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.MODEL}) " +
               "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$cv Mobile Safari/537.36"
    }

    /** 应用/刷新可变的 WebView 设置（图片拦截、额外 document-start 脚本）。
     *  先移除旧的额外脚本，再按 cb.extraScripts 重新注入。 */
    fun applyExtras(t: Tab) {
        val w = t.web
        // Image blocking is applied even when document-start scripts are unsupported. Failures are
        // ignored.
        try { w.settings.blockNetworkImage = cb.blockImages(t) } catch (e: Exception) {}
        if (!docStart) return
        // Old handles are removed first so repeated calls replace the scripts rather than stack
        // duplicates.
        t.extraScripts.forEach { try { it.remove() } catch (e: Exception) {} }
        t.extraScripts.clear()
        for (js in cb.extraScripts(t)) {
            // setOf("*") registers the script for every origin.
            try { t.extraScripts += WebViewCompat.addDocumentStartJavaScript(w, js, setOf("*")) }
            catch (e: Exception) { Log.w(TAG, "docstart+", e) }
        }
    }

    /** 对全部标签页重新应用 applyExtras。 */
    fun applyExtrasAll() { tabs.forEach { applyExtras(it) } }

    /**
     * Runs once per tab from create, before the tab is added to tabs.
     */
    private fun setup(t: Tab) {
        val w = t.web
        w.settings.apply {
            javaScriptEnabled = true
            // 无痕且不支持 Profile 时关 DOM Storage
            domStorageEnabled = !t.incognito || multiProfile
            databaseEnabled = true
            // 禁 file/content 访问
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // 新窗口只经 onCreateWindow 的用户手势分支；JS 不能自动开窗
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            // 媒体播放需用户手势
            mediaPlaybackRequiresUserGesture = true
            setGeolocationEnabled(false)
            // 缩放：宽视图 + 概览 + 内置缩放（不显示缩放按钮）
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            // 无痕禁缓存与表单保存
            if (t.incognito) { cacheMode = WebSettings.LOAD_NO_CACHE; saveFormData = false }
            // Starts from the cleaned mobile UA. setDesktop swaps it later.
            userAgentString = baseUa(w)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = false
        }
        // 跟随浏览器主题的暗色
        val dark = (act as? BrowserActivity)?.pal?.dark == true
        applyDark(w, dark)
        // 不发 X-Requested-With + 关 Safe Browsing
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            try { WebSettingsCompat.setRequestedWithHeaderOriginAllowList(w.settings, emptySet()) } catch (_: Exception) {}
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(w.settings, false)
        }
        // Incognito tabs refuse third-party cookies and normal tabs accept them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, !t.incognito)

        // PageRec 桥接；Bridge 为单例 object，多标签复用。
        w.addJavascriptInterface(PageRec.Bridge, "__ycRec")

        // 防泄漏脚本：优先 document-start 注入；不支持时在 onPageStarted/onPageFinished 里 evaluateJavascript 兜底。
        if (docStart) {
            // The handle is kept in t.script so close can remove it.
            try { t.script = WebViewCompat.addDocumentStartJavaScript(w, leakJs, setOf("*")) }
            catch (e: Exception) { Log.w(TAG, "docstart", e) }
        }
        applyExtras(t)

        w.setDownloadListener { url, ua, disposition, mime, length -> cb.onDownload(t, url, ua, disposition, mime, length) }

        w.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) { request.deny() } // 默认拒绝
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
                callback.invoke(origin, false, false) // 默认拒绝地理定位
            }
            // Background tabs still store progress and title, but only the current tab triggers
            // onTabChanged.
            override fun onProgressChanged(view: WebView, p: Int) {
                t.progress = p; if (t == current) cb.onTabChanged(t)
            }
            override fun onReceivedTitle(view: WebView, title: String?) {
                t.title = title ?: ""; if (t == current) cb.onTabChanged(t)
            }
            // 仅用户手势打开新窗口
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Returning false tells WebView that no window was created.
                if (!isUserGesture) return false
                return cb.onNewTabRequested(t, resultMsg)
            }
            override fun onCloseWindow(window: WebView) {
                // 切回主线程，再次校验后 close
                if (tabs.contains(t) && tabs.size > 1) act.runOnUiThread { if (tabs.contains(t)) close(t) }
            }
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) { cb.onFullscreen(view, callback) }
            override fun onHideCustomView() { cb.onFullscreen(null, null) }
        }

        w.webViewClient = object : WebViewClient() {
            // WebView calls this off the UI thread, and it reads t.isNewtab, which the UI-thread
            // callbacks write.
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                val u = req.url
                // Asset-host requests never fall through to the network: /fav, /act/ and
                // asset-loader paths are served, and anything else gets an empty 404.
                if (u.host == BrowserConst.ASSET_HOST) {
                    val p = u.path ?: ""
                    // /fav 仅对新标签页开放
                    if (p == "/fav") {
                        // The favicon host comes from the "h" query parameter, and the page's
                        // User-Agent is passed along.
                        return if (t.isNewtab) Favicons.serve(act.applicationContext, u.getQueryParameter("h"), req.requestHeaders["User-Agent"])
                        else WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null, ByteArrayInputStream(ByteArray(0)))
                    }
                    // /act 接口仅对新标签页开放
                    if (p.startsWith("/act/")) {
                        return if (t.isNewtab) cb.onAct(t, p, u)
                        else WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null, ByteArrayInputStream(ByteArray(0)))
                    }
                    return assets.shouldInterceptRequest(u)
                        ?: WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, ByteArrayInputStream(ByteArray(0)))
                }
                // 子资源交业务侧拦截（未命中返回 null 放行）
                if (!req.isForMainFrame && !t.isNewtab) {
                    // An exception is logged and falls through to null, so WebView loads the
                    // resource normally.
                    try { return cb.interceptSub(t, req) } catch (e: Exception) { Log.w(TAG, "intercept", e) }
                }
                return null
            }

            // Returning true cancels the navigation inside the WebView, and false lets it proceed.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                return when (UrlPolicy.navAction(url)) {
                    UrlPolicy.Nav.LOAD -> {
                        // holdLoad is checked before host blocking, so a held URL never reaches
                        // shouldBlockHost.
                        if (req.isForMainFrame && isWebUrl(url) && cb.holdLoad(t, url)) return true
                        // 主框架跳转到已登记的拦截域也拦（allowedBlocked 中的放行）
                        if (req.isForMainFrame && cb.shouldBlockHost(req.url.host) && req.url.host !in allowedBlocked) {
                            cb.onBlockedHost(t, url); return true
                        }
                        // 主框架导航时同步新标签页标记
                        if (req.isForMainFrame) t.isNewtab = url == BrowserConst.NEWTAB_URL
                        false
                    }
                    UrlPolicy.Nav.INTERNAL -> {
                        // 非新标签页且无用户手势的内部动作一律拦下
                        if (!t.isNewtab && !req.hasGesture()) true else cb.onInternalAction(t, url)
                    }
                    // Always cancelled in the WebView. The host hears about it only when a user
                    // gesture triggered it.
                    UrlPolicy.Nav.ASK_EXTERNAL -> { if (req.hasGesture()) cb.onExternalScheme(t, url); true }
                    UrlPolicy.Nav.BLOCK -> true
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                t.url = url; t.isNewtab = url == BrowserConst.NEWTAB_URL
                // Example: a failed load sets errorShown and errorPagePending. The error page's
                // own start only clears the pending flag, and the next real navigation clears
                // errorShown.
                if (t.errorPagePending) t.errorPagePending = false else t.errorShown = false
                // 回退兜底：不支持 document-start 注入时每次加载注入一次防泄漏脚本
                if (!docStart && !t.isNewtab) view.evaluateJavascript(leakJs, null)
                cb.onPageStarted(t, url)
            }
            override fun onPageFinished(view: WebView, url: String) {
                if (!docStart && !t.isNewtab) view.evaluateJavascript(leakJs, null)
                t.url = url; cb.onPageFinished(t, url)
            }
            // SPA 内 pushState 不触发 onPageStarted，靠此同步地址栏
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Updates only for http(s) URLs that differ from the stored one, and never on the
                // new-tab page.
                if (url != null && url.startsWith("http") && url != t.url && !t.isNewtab) {
                    t.url = url; if (t == current) cb.onTabChanged(t)
                }
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (!req.isForMainFrame) return
                // Uses the error description when supported, otherwise "ERR_" plus the numeric
                // code. Then "net::ERR_NAME_NOT_RESOLVED" becomes "ERR_NAME_NOT_RESOLVED".
                val code = if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION))
                    err.description?.toString() ?: "" else "ERR_${err.errorCode}"
                cb.onMainFrameError(t, code.removePrefix("net::"), req.url.toString())
                showErrorPage(t, req.url.toString(), code.removePrefix("net::"))
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Every SSL error cancels the request, and the host is only told the URL.
                handler.cancel(); cb.onSslError(t, error.url ?: "")
            }
            // 仅对本机代理下发凭据
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
                val h = host?.substringBefore(':')
                val c = cb.proxyCreds()
                if ((h == "127.0.0.1" || h == "localhost") && c != null) handler.proceed(c.first, c.second)
                else handler.cancel()
            }
            // 渲染进程崩溃时交业务侧处理，返回 true 使 App 不随之崩溃
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true tells WebView the app handled the crash. The tab's WebView is no
                // longer usable after this.
                cb.onRendererGone(t); return true
            }
        }
    }

    /** 全局清数据（Cookie/Storage/缓存） */
    fun clearAll() {
        // Cookies are flushed after removal so the deletion is written out. The cache, form data
        // and history are then cleared per tab.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        tabs.forEach { it.web.clearCache(true); it.web.clearFormData(); it.web.clearHistory() }
    }
}
