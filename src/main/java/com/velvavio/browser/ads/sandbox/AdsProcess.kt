package com.velvavio.browser.ads.sandbox

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.velvavio.browser.Blocklist
import com.velvavio.browser.BrowserProcess
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

/**
 * Web stack of the separate ads process: its own WebView data directory suffix,
 * the direct proxy override, an on-device blocklist and periodic data clearing.
 */
object AdsProcess {

    const val SUFFIX = ":ads"
    const val TAG = "YcAds"

    fun isAdsProcess(app: Application): Boolean = BrowserProcess.processName(app).endsWith(SUFFIX)

    /** Must run before any WebView is created in this process (API 28+). */
    fun init(app: Application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This throws if a WebView was already used in this process. It is logged and the
            // default directory is used.
            try { WebView.setDataDirectorySuffix("ads") } catch (e: Exception) {
                Log.w(TAG, "suffix", e)
            }
        }
    }

    @Volatile var proxyDirect: Boolean? = null
        private set

    /**
     * Sets a DIRECT proxy override for this process's WebViews, then runs [onReady] on the
     * main thread. Without PROXY_OVERRIDE support, or if the override fails, [onReady] runs
     * right away without it.
     */
    fun ensureDirect(onReady: () -> Unit) {
        // Once the outcome is known, whether true or false, later calls skip the override and run
        // onReady synchronously.
        if (proxyDirect != null) { onReady(); return }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) { proxyDirect = false; onReady(); return }
        try {
            val cfg = ProxyConfig.Builder().addDirect().build()
            // Run onReady only once the override has been applied. The callback only posts to
            // the main thread, so it runs directly, as in BrowserCore.
            ProxyController.getInstance().setProxyOverride(
                cfg, Executor { it.run() }
            ) { proxyDirect = true; Handler(Looper.getMainLooper()).post(onReady) }
        } catch (e: Exception) {
            // Override rejected: continue without it.
            Log.w(TAG, "proxy override", e); proxyDirect = false; onReady()
        }
    }

    /** Label of the current proxy route, for diagnostics. */
    fun routeLabel(): String = when (proxyDirect) {
        true -> "direct"
        false -> "no_override"
        null -> "pending"
    }

    // --- on-device blocklist (Bloom) ---

    @Volatile private var blocklist: Blocklist? = null
    @Volatile private var blocklistAt = 0L

    /** Re-reads the blocklist file at most every 10 min; on a read error the previous list is kept. */
    fun blocked(ctx: Context, host: String): Boolean {
        val now = System.currentTimeMillis()
        if (now - blocklistAt > 10 * 60_000) {
            // The timestamp advances before the read, so a missing or broken file is retried at
            // most every 10 min (600,000 ms). It starts at 0, so the first call always reads.
            blocklistAt = now
            blocklist = try {
                val j = JSONObject(File(ctx.filesDir, BLOCKLIST_FILE).readText())
                Blocklist(Base64.decode(j.getString("bloom"), Base64.DEFAULT),
                    j.getLong("m"), j.getInt("k"), j.optString("ver"))
            } catch (e: Exception) { blocklist }
        }
        // With no list loaded, no host is blocked.
        return blocklist?.contains(host) == true
    }

    /** Removes this process's cookies and web storage and records the time. */
    fun clearData(ctx: Context) {
        // flush() persists the cookie removal to storage.
        try { CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush() }
        catch (_: Exception) {}
        try { WebStorage.getInstance().deleteAllData() } catch (_: Exception) {}
        ctx.getSharedPreferences("ycb_ads_proc", Context.MODE_PRIVATE)
            .edit().putLong("cleared_at", System.currentTimeMillis()).apply()
    }

    /** Clears at most once a week; the first call only records the time. Called on sandbox service start. */
    fun clearIfDue(ctx: Context) {
        val p = ctx.getSharedPreferences("ycb_ads_proc", Context.MODE_PRIVATE)
        val last = p.getLong("cleared_at", 0)
        // 0 means no time was recorded yet. That first call stores now and does not clear.
        if (last == 0L) p.edit().putLong("cleared_at", System.currentTimeMillis()).apply()
        else if (System.currentTimeMillis() - last > 7L * 24 * 3600 * 1000) clearData(ctx)
    }

    const val BLOCKLIST_FILE = "ycb_ads_blocklist.json"
}
