/*
 * Runs a separate :direct process whose WebView keeps its own data directory and connects without
 * any proxy. init must run in that process before any WebView is created. ensureDirectBlocking
 * then records in proxyDirect whether the direct override was confirmed. open launches
 * DirectBrowserActivity and falls back to AdLandingActivity if the launch throws.
 */
package com.velvavio.browser

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.velvavio.browser.ads.AdLandingActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * 独立直连窗口：在 :direct 进程里打开 DirectBrowserActivity，失败时回落到 AdLandingActivity。
 *
 *  - :direct 进程使用独立的 WebView 数据目录（后缀 "direct"）。
 *  - :direct 的 WebView 进程级设置 PROXY_OVERRIDE=直连。
 *  - setProxyOverride 不支持/异常/回调超时都【失败关闭】：不当作直连。
 */
object DirectProcess {

    const val SUFFIX = ":direct"
    const val TAG = "YcDirect"

    /**
     * This field has three states. It stays null until a decision is made. It becomes true only
     * once the override callback has run, and false when the feature is unsupported or the call
     * throws. A timeout leaves it null, so a later call tries again.
     */
    @Volatile var proxyDirect: Boolean? = null
        private set

    fun isDirectProcess(app: Application): Boolean =
        BrowserProcess.processName(app).endsWith(SUFFIX)

    fun init(app: Application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This call throws once a WebView has been used in the process. A failure only logs,
            // leaving the default data directory in use.
            try { WebView.setDataDirectorySuffix("direct") } catch (e: Exception) { Log.w(TAG, "suffix", e) }
        }
    }

    /** 进程级设 PROXY_OVERRIDE=直连，最多等 timeoutMs。
     *  【失败关闭】：proxyDirect 只有 setProxyOverride 回调真正触发才置 true；不支持/异常置 false，
     *  超时返回 false。*/
    fun ensureDirectBlocking(timeoutMs: Long = 8000): Boolean {
        proxyDirect?.let { return it }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            proxyDirect = false
            return false
        }
        val latch = CountDownLatch(1)
        try {
            ProxyController.getInstance().setProxyOverride(
                ProxyConfig.Builder().addDirect().build(),
                Executor { it.run() }
            ) { proxyDirect = true; latch.countDown() }
        } catch (e: Exception) { Log.w(TAG, "proxy override", e); proxyDirect = false; return false }
        // The await result is ignored. The return below reads proxyDirect instead, so a callback
        // that arrives late still makes later calls return true.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        // 超时/无回调 → 不确定直连 → 失败关闭。
        return proxyDirect == true
    }

    fun open(ctx: Context, url: String): Boolean {
        // Only http and https URLs are accepted, with the scheme matched case-insensitively. Any
        // other URL returns false without a launch.
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return false
        return try {
            // NEW_TASK lets a non-Activity context, such as the Application, start the window.
            ctx.startActivity(Intent(ctx, DirectBrowserActivity::class.java)
                .putExtra("url", url)
                .putExtra("entry", "ad_direct")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.w(TAG, "direct window failed, fallback AdLandingActivity", e)
            AdLandingActivity.open(ctx, url)
        }
    }
}
