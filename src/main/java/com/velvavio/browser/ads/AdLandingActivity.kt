/*
 * Shows an http(s) address in an in-app WebView after a readiness callback from
 * AdsProcess.ensureDirect, with a code-built top bar for address, lock or insecure marker, route
 * label, back, refresh and close. onCreate rejects a missing or non-http(s) URL by finishing
 * before any view is built. It shows the requested address at once, then creates, configures and
 * loads the WebView only inside the callback, so the web field stays null until then. The client
 * callbacks feed showUrl to keep the address box current, and routeLabel combines
 * AdsProcess.proxyDirect with VPN and system-proxy checks when loading starts.
 */
package com.velvavio.browser.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.velvavio.browser.EdgeInsets
import com.velvavio.browser.R
import com.velvavio.browser.UiTheme
import com.velvavio.browser.UrlPolicy
import com.velvavio.browser.ads.sandbox.AdsProcess
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

/**
 * 内置的轻量广告落地页查看器: 只接受 http(s) 地址, 在直连就绪后用专用 WebView 打开;
 * 顶栏显示地址、安全标记与路由标签。
 */
class AdLandingActivity : Activity() {

    /**
     * Null until the ensureDirect callback runs and again after onDestroy, which is why every use
     * goes through a safe call: refresh does nothing and back simply finishes while it is null.
     */
    private var web: WebView? = null
    private lateinit var addr: TextView
    private lateinit var lock: ImageView
    private lateinit var insecure: TextView
    private lateinit var route: TextView
    lateinit var progress: ProgressBar
    private lateinit var pal: UiTheme.Pal
    /**
     * Fallback address for page callbacks that report a null URL.
     */
    private var initialUrl: String = ""
    private lateinit var topBar: LinearLayout
    private lateinit var urlBox: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val url = intent.getStringExtra(EXTRA_URL)
        if (url == null || !isHttp(url)) { finish(); return }   // 只认 http(s), 防非法/脚本 scheme 触发 WebView 加载
        initialUrl = url
        // Must be assigned before the first iconBtn call, because iconBtn reads pal.icon for its
        // tint.
        pal = UiTheme.Pal(UiTheme.isDark(this))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(pal.bg)
        }

        // 顶栏: 返回 | 地址框(锁/不安全+地址+路由标签) | 刷新 | 关闭
        topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(6), dp(4), dp(6)); setBackgroundColor(pal.bg)
        }
        topBar.addView(iconBtn(R.drawable.ycb_ic_back, "返回") { goBackOrFinish() },
            LinearLayout.LayoutParams(dp(40), dp(40)))
        urlBox = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(6), 0)
            background = GradientDrawable().apply {
                setColor(pal.surface); cornerRadius = dp(20).toFloat()
            }
        }
        // 锁图标 + 不安全标记 + 地址 + 路由标签
        lock = ImageView(this).apply {
            setImageResource(R.drawable.ycb_ic_lock); visibility = View.GONE
            setColorFilter(Color.parseColor("#1A9A4B")); contentDescription = "安全连线"
        }
        urlBox.addView(lock, LinearLayout.LayoutParams(dp(16), dp(16)).apply { rightMargin = dp(4) })
        insecure = TextView(this).apply {
            text = "不安全"; textSize = 11f; setTextColor(Color.parseColor("#D64545")); visibility = View.GONE
        }
        urlBox.addView(insecure, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(4) })
        addr = TextView(this).apply {
            textSize = 15f; setTextColor(pal.text); isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(8), 0, dp(8))
            isFocusable = false
        }; urlBox.addView(addr, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        route = TextView(this).apply {
            text = "直连"; textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE); setPadding(dp(8), dp(2), dp(8), dp(2))
            background = GradientDrawable().apply { setColor(Color.parseColor("#2E7D32")); cornerRadius = dp(10).toFloat() }
            // 路由标签只在 BetaLabel 开启时显示
            visibility = if (BetaLabel.on(this@AdLandingActivity)) View.VISIBLE else View.GONE
        }; urlBox.addView(route, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(4) })
        topBar.addView(urlBox, LinearLayout.LayoutParams(0, dp(40), 1f).apply {
            leftMargin = dp(2); rightMargin = dp(2)
        })
        topBar.addView(iconBtn(R.drawable.ycb_mn_refresh, "重新整理") { web?.reload() },
            LinearLayout.LayoutParams(dp(40), dp(40)))
        topBar.addView(iconBtn(R.drawable.ycb_ic_close, "关闭") { finish() },
            LinearLayout.LayoutParams(dp(40), dp(40)))
        root.addView(topBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // 细加载条
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A max of 100 matches the 0 to 100 range that onProgressChanged reports.
            max = 100; visibility = View.INVISIBLE; progressTintList = ColorStateList.valueOf(pal.green)
        }
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)))

        setContentView(root)
        EdgeInsets.pad(root)
        // On API 30 and above this stops the window from fitting system windows, so content is
        // drawn under the bars.
        showSystemBars()
        // The address shows before the WebView exists. The callback checks isFinishing because the
        // user may have closed the page while waiting, and no WebView should be built for a
        // finishing activity.
        showUrl(url); AdsProcess.ensureDirect {
            if (isFinishing) return@ensureDirect
            // 直连就绪后才建/载 WebView
            val w = WebView(this@AdLandingActivity).also { web = it }
            w.settings.apply {
                javaScriptEnabled = true; domStorageEnabled = true
                allowFileAccess = false; allowContentAccess = false
                allowFileAccessFromFileURLs = false; allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // 不允许 JS 自主开窗: 落地页只在本窗内导航
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
            }
            w.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    val to = r.url.toString()
                    // 非 http(s) (market:// / intent:// …) 不接, 防落地页拉起 OS 协议
                    if (!isHttp(to)) return true
                    return false
                }
                override fun onPageStarted(v: WebView, u: String?, favicon: Bitmap?) { showUrl(u ?: initialUrl) }
                // 接住 JS 改动的地址: 历史更新时再刷新地址框
                override fun doUpdateVisitedHistory(v: WebView, u: String?, r: Boolean) {
                    // Falls back first to the WebView's current URL and then to the initial one
                    // when the callback gives no URL.
                    showUrl(u ?: v.url ?: initialUrl)
                }
            }
            w.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(v: WebView, p: Int) {
                    // The bar is shown only mid-load: p=45 shows it, while p=0 and p=100 both hide
                    // it.
                    progress.progress = p; progress.visibility = if (p in 1..99) View.VISIBLE else View.INVISIBLE
                }
            }
            // 落地页的下载一律忽略
            w.setDownloadListener { _, _, _, _, _ ->
                Toast.makeText(this, "落地页的下载已忽略", Toast.LENGTH_SHORT).show()
            }
            // A zero height with weight 1 lets the WebView fill what is left below the top bar and
            // the 3dp progress strip.
            root.addView(w, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // 路由标签在 WebView 就绪后与 loadUrl 一起设置
            route.text = routeLabel(); w.loadUrl(url)
        }
    }

    /**
     * Builds a tinted, centred icon button whose click runs f; the caller supplies the size
     * through addView's layout params.
     */
    private fun iconBtn(res: Int, desc: String, f: (View) -> Unit) = ImageButton(this).apply {
        setImageResource(res); contentDescription = desc
        setBackgroundResource(android.R.drawable.list_selector_background)
        setColorFilter(pal.icon); scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { f(it) }
    }

    /** 地址框显示落地页地址 + 锁/不安全标记 */
    fun showUrl(u: String) {
        if (!::addr.isInitialized) return        // onPageStarted 可能早于视图树就绪, 防 NPE
        if (!isHttp(u)) return                 // 非 http(s) 一律不显示 (防非法 scheme)
        addr.text = UrlPolicy.display(u)
        val https = u.startsWith("https://", ignoreCase = true)
        lock.visibility = if (https) View.VISIBLE else View.GONE
        insecure.visibility = if (https) View.GONE else View.VISIBLE
    }

    /** 返回: WebView 能后退就后退, 否则关窗 */
    private fun goBackOrFinish() { if (web?.canGoBack() == true) web?.goBack() else finish() }

    /** 显示系统栏 + 让 app 绘到栏下, 着色成本页背景色 */
    private fun showSystemBars() {
        // Any exception from the window calls is swallowed, leaving whatever bar state was already
        // applied.
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.show(WindowInsets.Type.systemBars())
            } else {
                // Resetting all system UI flags to 0 makes the bars visible again on older
                // releases.
                @Suppress("DEPRECATION") window.decorView.systemUiVisibility = 0
            }
            window.statusBarColor = pal.bg; window.navigationBarColor = pal.bg
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The mask covers both light-appearance flags and the value sets them only for a
                // light palette, so a dark palette clears both and gets light icons on the dark
                // bar colour.
                window.insetsController?.setSystemBarsAppearance(
                    if (!pal.dark) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
            }
        } catch (_: Exception) {}
    }

    /** 路由标签: 直连口未生效 → "代理覆写未生效";
        否则系统有 VPN → "直连·系统有VPN"; 系统代理存在 → "直连（系统代理存在）"; 其余 "直连"。 */
    private fun routeLabel(): String {
        // Compared with true so that a null proxyDirect also counts as the override not being in
        // effect.
        val noProxy = AdsProcess.proxyDirect == true
        if (!noProxy) return "代理覆写未生效"
        // Order decides the label: with both a VPN and a system proxy present, the VPN label wins.
        if (vpnActive()) return "直连·系统有VPN"
        if (globalProxySet()) return "直连（系统代理存在）"
        return "直连"
    }

    private fun vpnActive(): Boolean = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks every known network, not just the default one; any network with a VPN transport
        // counts, and any exception gives false.
        cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    } catch (_: Exception) { false }

    private fun globalProxySet(): Boolean = try {
        // Asks the default selector for proxies to a fixed https URI; any entry that is not DIRECT
        // gives true, while a null selector or null list gives false.
        ProxySelector.getDefault()?.select(URI("https://example.com/"))
            ?.any { it.type() != Proxy.Type.DIRECT } == true
    } catch (_: Exception) { false }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web?.canGoBack() == true) web?.goBack() else super.onBackPressed() }

    override fun onDestroy() {
        // Detaches the WebView from its parent before destroying it, then clears the field so any
        // later safe call becomes a no-op.
        val w = web; if (w != null) { (w.parent as? ViewGroup)?.removeView(w); w.destroy() }; web = null
        super.onDestroy()
    }

    /**
     * Truncates instead of rounding: 3dp at density 2.75 is 8.25 and becomes 8 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // The extra key that open writes and onCreate reads; both sides must use the same
        // constant.
        const val EXTRA_URL = "url"

        /** 仅 http(s) 放行 (防非法/脚本/OS 协议 scheme 触发 WebView 加载) */
        fun isHttp(u: String): Boolean =
            u.startsWith("https://", ignoreCase = true) ||
                u.startsWith("http://", ignoreCase = true)

        /** 取 URL 的 host; 解析失败或无 host 时原样返回 */
        fun hostOf(u: String): String =
            try { Uri.parse(u).host ?: u } catch (_: Exception) { u }

        /** 用内置落地页打开 http(s) 地址; 成功启动返回 true */
        fun open(ctx: Context, url: String): Boolean {
            // Rejects non-http(s) input without starting anything; onCreate repeats the same check
            // for intents from other callers.
            if (!isHttp(url)) return false
            // Any exception thrown by startActivity is caught and reported as false instead of
            // propagating to the caller.
            return try {
                ctx.startActivity(Intent(ctx, AdLandingActivity::class.java).putExtra(EXTRA_URL, url))
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
