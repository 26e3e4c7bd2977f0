/*
 * Drives one home-screen banner by wiring a BannerSlot to a session, the network layer and a
 * remote host, and deciding when the banner may load from visibility, lifecycle and remote config.
 * The lifecycle calls update plain flags and call refresh. refresh either reuses the cached
 * AdManager or starts a config load on the single io executor. start prepares the session off the
 * main thread and always posts done back to the main thread, which clears the slot when no
 * AdManager exists and asks the slot to load. The sandbox client is made on first request and
 * released in onDestroy, together with the host binding and the executor.
 */
package com.velvavio.browser.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.webkit.WebViewFeature
import com.velvavio.browser.BrowserNet
import com.velvavio.browser.DirectProcess
import com.velvavio.browser.FreeSession
import com.velvavio.browser.RemoteBrowserHost
import com.velvavio.browser.ads.sandbox.AdSandboxClient
import com.velvavio.browser.ads.sandbox.SandboxSpec
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

class HomeAds(private val act: Activity, private val onUpgrade: (String) -> Unit) {
    private val ctx = act.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs start jobs and the slot's io tasks one after another; onDestroy shuts
     * it down.
     */
    private val io = Executors.newSingleThreadExecutor()

    private val host = RemoteBrowserHost(ctx).apply { bind() }
    private val net = BrowserNet(ctx, host, SUFFIX)
    private val session = FreeSession(ctx, net, host, SUFFIX)
    private val prefs = ctx.getSharedPreferences("ycb_home$SUFFIX", Context.MODE_PRIVATE)

    private var sb: AdSandboxClient? = null
    /**
     * Volatile because start writes it on the io thread while refresh and the slot host read it on
     * the main thread.
     */
    @Volatile private var ads: AdManager? = null

    private var startedAt = 0L
    private var starting = false
    private var visible = false
    private var resumed = false
    private var destroyed = false

    val slot = BannerSlot(act, "home_banner", "home", object : BannerSlot.Host {
        override fun cfg() = session.cfg.slot("home_banner")
        // The banner may show only while visible, resumed and not destroyed, and only if the
        // session config lists home_banner among its slots.
        override fun allowed() = visible && resumed && !destroyed && "home_banner" in session.adSlots
        override fun foreground() = resumed
        override fun ads() = ads
        override fun scvhOk() = sandboxVideoOk()
        // Created lazily and cached in sb; onDestroy unbinds it and clears sb.
        override fun sandbox(): AdSandboxClient = sb ?: AdSandboxClient(act).also { sb = it }
        override fun sandboxSpec(t: AdTag?, ad: Ad?) = spec(t, ad)
        override fun destroySandbox(id: String) { sb?.destroy(id) }

        override fun onAdClick(ad: Ad) {
            val a = ad.action
            if (a != null && a.startsWith("")) {
                // Only the upgrade host triggers onUpgrade, but every action that reaches this
                // branch returns here, so its landing URL is never opened.
                if (Uri.parse(a).host == "upgrade") onUpgrade("house_home_banner")
                return
            }
            ad.landingUrl?.let { openUrl(it) }
        }
        override fun openUrl(url: String) { DirectProcess.open(act, url) }

        override fun prefs() = prefs
        // The destroyed check runs when the task executes, so UI work queued before onDestroy is
        // dropped.
        override fun ui(r: () -> Unit) { main.post { if (!destroyed) r() } }
        override fun io(r: () -> Unit) { io.execute { r() } }
    })

    val view: View get() = slot.view

    private fun adPrefs(): SharedPreferences = ctx.getSharedPreferences("", 4)
    private fun ageOk(): Boolean? {
        val p = adPrefs()
        // A stored 0 means false and 1 means true; a missing value (default -1) or any other value
        // gives null.
        return when (p.getInt("age", -1)) { 0 -> false; 1 -> true; else -> null }
    }
    /**
     * Sorting gives the list a stable order whatever the set's iteration order is.
     */
    private fun hide(): List<String> = adPrefs().getStringSet("hide", emptySet())!!.toList().sorted()

    /**
     * Needs API 28+ and WebView proxy-override support; runCatching turns an exception from the
     * feature check into false.
     */
    private fun sandboxOk() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && runCatching {
        WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
    }.getOrDefault(false)
    private fun sandboxVideoOk() = sandboxOk() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private fun caps(): JSONObject = JSONObject()
        .put("api", Build.VERSION.SDK_INT).put("video", true)
        .put("sandbox", sandboxOk()).put("", sandboxVideoOk())
        .put("sandbox_rewarded", false).put("proxy_override", sandboxOk())
        .put("home", true)

    /**
     * No active network, no capabilities or any exception all yield "other".
     */
    private fun netType(): String = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        cm.getNetworkCapabilities(cm.activeNetwork)?.let {
            when {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                else -> "other"
            }
        } ?: "other"
    } catch (e: Exception) {
        "other"
    }

    private fun spec(t: AdTag?, ad: Ad?): SandboxSpec? {
        // Returns null when the CDN or ADS host list is empty, or when there is neither a tag path
        // nor an HTML5 path.
        val cdn = net.hosts(BrowserNet.Kind.CDN).firstOrNull()?.trimEnd(*charArrayOf()) ?: return null
        val api = net.hosts(BrowserNet.Kind.ADS).firstOrNull()?.trimEnd(*charArrayOf()) ?: return null
        val rel = t?.path ?: ad?.html5Path ?: return null
        val (req, bytes, life) = SandboxSpec.limits("home_banner")
        // Values from the tag win over the slot defaults; an ad without a tag gets kind html5 and
        // every limit from SandboxSpec.
        return SandboxSpec(
            renderId = UUID.randomUUID().toString(), slot = "home_banner",
            kind = if (t != null) "js_tag" else "html5",
            frameUrl = "$cdn$rel",
            baseUrl = "$api/f/home_banner",
            timeoutMs = t?.timeoutMs ?: SandboxSpec.defaultTimeout("home_banner"),
            maxRequests = t?.maxRequests ?: req, maxBytes = t?.maxBytes ?: bytes,
            maxLifeMs = t?.maxLifeMs ?: life,
        )
    }

    /**
     * Posted so the flag write and refresh run on the main thread.
     */
    fun setVisible(on: Boolean) { main.post { visible = on; refresh() } }
    fun onResume() { resumed = true; refresh() }
    /**
     * Pausing keeps the loaded banner and only marks its view as not in the foreground.
     */
    fun onPause() { resumed = false; slot.view.foreground = false }
    /**
     * Clears the slot only while a sandbox render is active.
     */
    fun onStop() { if (!destroyed) slot.view.sandboxId?.let { slot.clear() } }
    fun onDestroy() {
        // Set first so queued ui tasks and refreshSlot skip their work.
        destroyed = true
        slot.clear(); sb?.unbind(); sb = null
        host.unbind(); io.shutdown()
    }

    private fun refresh() {
        if (destroyed) return
        if (!visible || !resumed) { slot.hide(); return }
        // ≤30min 内用内存缓存，避免每次切回都打 config
        if (ads == null || System.currentTimeMillis() - startedAt > CFG_TTL_MS) {
            if (!starting) start() else slot.maybe()   // start 已触发，等它跑完
        } else slot.maybe()
    }

    private fun start() {
        starting = true
        // Runs on the main thread from finally, so starting is reset even after an early return or
        // an exception.
        fun done() { starting = false; if (ads == null) slot.clear(); refreshSlot() }
        io.execute {
            try {
                net.refreshEndpoints(true)
                // With no API host the earlier AdManager is kept; done clears the slot only if ads
                // is null.
                if (net.hosts(BrowserNet.Kind.API).isEmpty()) return@execute
                val acct = host.accountHint()
                val capsObj = caps()
                session.start(capsObj, ageOk(), hide(), netType(), acct.optBoolean("logged_in"))
                session.loadConfig()
                startedAt = System.currentTimeMillis()
                // When config turns ads off, the AdManager is dropped, so done clears the slot.
                if (!session.adsEnabled || "home_banner" !in session.adSlots) { ads = null; return@execute }
                // Built once and reused across config reloads; the lambda reads age, hide list,
                // caps, network and app version when it is called, not now.
                if (ads == null) ads = AdManager(ctx, net, session, SUFFIX) {
                    AdManager.Env(ageOk(), hide(), caps(), netType(), host.appVersion())
                }
            } catch (e: Throwable) { Log.w(TAG, "${e.javaClass.simpleName} ${e.message}")
            } finally { main.post { done() } }
        }
    }

    private fun refreshSlot() {
        if (!destroyed && visible && resumed) slot.maybe()
    }

    companion object {
        const val SUFFIX = "_main"
        /**
         * 30 minutes is 1,800,000 ms.
         */
        private const val CFG_TTL_MS = 30 * 60_000L
        const val TAG = ""
    }
}
