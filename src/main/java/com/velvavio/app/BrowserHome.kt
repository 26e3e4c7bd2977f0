/*
 * Keeps one process-wide browser session and turns its state into a JSON snapshot for the shell
 * UI. ensure builds the host binding, network layer and session once under a lock. refresh reads
 * preferences, starts the session, loads config and quota, and replaces lastSnap. Both refresh
 * paths share one single-thread executor, so refreshes never overlap, and snapshot returns
 * whatever lastSnap holds after waiting at most 2.5 s.
 */
package com.velvavio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.webkit.WebViewFeature
import com.velvavio.browser.AdultTiles
import com.velvavio.browser.BrowserNet
import com.velvavio.browser.FreeSession
import com.velvavio.browser.RemoteBrowserHost
import com.velvavio.browser.UrlPolicy
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object BrowserHome {
    private const val TAG = "YcBrowserHome"
    private const val SUFFIX = "_home"

    @Volatile private var started = false
    /**
     * One worker thread runs the ensure and refresh calls from snapshot and refreshAsync in the
     * order they were queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val hostRef = AtomicReference<RemoteBrowserHost?>(null)
    private val sessionRef = AtomicReference<FreeSession?>(null)
    /**
     * Volatile and replaced as a whole, so readers on other threads see a complete object; this
     * initial value reports loading until the first refresh.
     */
    @Volatile private var lastSnap: JSONObject = JSONObject().put("ok", false).put("loading", true)

    /** 配置里没有 tiles 时的兜底名单 */
    internal val builtin = listOf(
        "YouTube" to "https://m.youtube.com/",
        "Google" to "https://www.google.com/",
        "X" to "https://x.com/",
        "Telegram" to "https://web.telegram.org/",
        "ChatGPT" to "https://chatgpt.com/",
        "Instagram" to "https://www.instagram.com/",
        "Facebook" to "https://m.facebook.com/",
        "Wikipedia" to "https://zh.wikipedia.org/",
        "Reddit" to "https://www.reddit.com/",
        "GitHub" to "https://github.com/",
    )

    fun ensure(ctx: Context) {
        // Checked again inside the lock so concurrent callers build only one session; sessionRef
        // is set last, and on failure it stays null so the next call tries again.
        if (sessionRef.get() != null) return
        synchronized(this) {
            if (sessionRef.get() != null) return
            val app = ctx.applicationContext
            try {
                val host = RemoteBrowserHost(app); host.bind()
                hostRef.set(host)
                val net = BrowserNet(app, host, SUFFIX)
                val sess = FreeSession(app, net, host, SUFFIX)
                sessionRef.set(sess)
                started = true
            } catch (e: Throwable) {
                Log.w(TAG, "ensure: ${e.message}")
                lastSnap = JSONObject().put("ok", false).put("error", e.message ?: "start_fail")
            }
        }
    }

    /** 同步：ensure + 一次 refresh（最多等 2.5s） */
    fun snapshot(ctx: Context): String {
        val latch = CountDownLatch(1)
        io.execute {
            try {
                ensure(ctx.applicationContext)
                refresh(ctx.applicationContext)
            } finally { latch.countDown() }
        }
        // The await result is ignored: on timeout the caller gets the current lastSnap while the
        // queued work keeps running.
        latch.await(2500, TimeUnit.MILLISECONDS)
        return lastSnap.toString()
    }

    /** 异步刷新快照（不阻塞 UI） */
    fun refreshAsync(ctx: Context) {
        io.execute {
            ensure(ctx.applicationContext)
            refresh(ctx.applicationContext)
        }
    }

    private fun refresh(app: Context) {
        // Without a session, lastSnap keeps the error that ensure stored.
        val sess = sessionRef.get() ?: return
        try {
            val sp = app.getSharedPreferences("ycb_ui", Context.MODE_MULTI_PROCESS)
            // Stored age 1 gives true and 0 gives false; anything else, including the missing
            // default -1, gives null, meaning not yet answered.
            val age = sp.getInt("age", -1); val ageOk = if (age == 1) true else if (age == 0) false else null
            // Sorted so the same hidden set always yields the same order.
            val hide = sp.getStringSet("hide", setOf())!!.toList().sorted()
            val caps = JSONObject().put("api", Build.VERSION.SDK_INT).put("video", true)
                .put("proxy_override", try { WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) } catch (_: Throwable) { false })
                .put("home", true)
            var logged = false
            try {
                val tok = app.getSharedPreferences("yc", Context.MODE_PRIVATE).getString("auth", null)
                logged = !tok.isNullOrEmpty()
            } catch (_: Exception) {}
            try {
                sess.start(caps, ageOk, hide, netType(app), logged)
                sess.loadConfig()
                // A failing quota refresh is ignored on its own, and other session failures are
                // only logged, so the snapshot is still built with ok true from the session's
                // current fields.
                try { sess.refreshQuota() } catch (_: Exception) {}
            } catch (e: Exception) { Log.w(TAG, "session: ${e.message}") }
            // Trial counts as paid, so quota is reported only for other tiers.
            val isPaid = sess.tier == "paid" || sess.tier == "trial"
            val snap = JSONObject().put("ok", true).put("paid", isPaid).put("trial", sess.tier == "trial")
                .put("tier", sess.tier).put("speed", sess.speedMbps)
                .put("age_ok", ageOk == true).put("need_age", ageOk == null)
            sess.quota?.takeIf { !isPaid }?.let { q ->
                snap.put("quota", JSONObject().put("limit", q.limit).put("bonus", q.bonus)
                    .put("used", q.used).put("remaining", q.remaining).put("exhausted", q.exhausted)
                    .put("rewards_today", q.rewardsToday).put("rewards_max", q.rewardsMax))
            }
            val tiles = JSONArray()
            val src = sess.cfg.tiles
            if (src.length() > 0) {
                for (i in 0 until src.length()) {
                    val t = src.optJSONObject(i) ?: continue
                    val url = t.optString("url")
                    if (url.startsWith("https://")) tiles.put(JSONObject()
                        .put("title", t.optString("title")).put("url", url).put("icon", t.optString("icon")))
                }
            } else builtin.forEach { (title, url) ->
                tiles.put(JSONObject().put("title", title).put("url", url).put("icon", title.lowercase()))
            }
            snap.put("tiles", tiles)
            val adult = AdultTiles.build(sess.cfg.adultTiles, ageOk, hide, false)
            if (adult.length() > 0) snap.put("adult_tiles", adult)
            lastSnap = snap
        } catch (e: Throwable) {
            Log.w(TAG, "refresh: ${e.message}")
            lastSnap = JSONObject().put("ok", false).put("error", e.message ?: "refresh_fail")
        }
    }

    private fun netType(ctx: Context): String = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // No active network gives other, and wifi is checked before cellular, so a network with
        // both transports reports wifi.
        when { caps == null -> "other"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            else -> "other" }
    } catch (_: Exception) { "other" }

    fun open(act: Activity, url: String? = null) {
        val i = Intent().setClassName(act, "com.velvavio.browser.BrowserActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("entry", "shell")
        // A blank or null URL adds no extra; otherwise the normalizeInput result, or the raw text
        // if it throws, is passed only when it begins with http.
        val u = url?.trim().orEmpty()
        if (u.isNotEmpty()) {
            val norm = try { UrlPolicy.normalizeInput(u) } catch (_: Exception) { u }
            if (norm.startsWith("http")) i.putExtra("url", norm)
        }
        act.startActivity(i)
    }

    /** 等待会话就位，最多 ms 毫秒 */
    fun awaitReady(ms: Long = 2500) {
        val start = System.nanoTime()
        // Polls every 50 ms and returns on timeout or interrupt without reporting whether the
        // session appeared.
        while (sessionRef.get() == null && TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < ms) {
            try { Thread.sleep(50) } catch (_: InterruptedException) { break }
        }
    }
}
