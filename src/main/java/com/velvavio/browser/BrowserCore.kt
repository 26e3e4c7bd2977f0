package com.velvavio.browser

import android.content.Context
import android.util.Log
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import go.Seq
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * 浏览器内置代理内核（:browser 进程）：libv2ray 跑一个 127.0.0.1 上带 Basic 认证的 HTTP 入站，
 * 出站为免费节点（FreeSession.nodes + uuid）或付费用户的 host.paidOutbound()；
 * 本进程 WebView 经 ProxyController 指向该入站，凭据由 TabManager 的 proxyCreds 下发。
 */
object BrowserCore {
    private const val TAG = "YcCore"

    /**
     * NONE means the request must not be made at all; DIRECT bypasses the local inbound; PROXY
     * goes through it.
     */
    enum class Route { NONE, DIRECT, PROXY }

    /**
     * A fresh user/pass pair is generated on every start, so credentials handed out for an earlier
     * run no longer match the new inbound's accounts.
     */
    class Inbound(val port: Int, val user: String, val pass: String)

    /**
     * Set right after startLoop succeeds and cleared by stop(), including when start() fails later
     * while waiting for the proxy override.
     */
    @Volatile var inbound: Inbound? = null
        private set
    /** 网页直连：盾牌关闭，或线路起不来时（BrowserActivity 的盾牌部分设置）。 */
    @Volatile var directMode = false
    /** 当前出站的节点名与测得的延迟（毫秒，未测为 0 或 -1），供盾牌显示。 */
    @Volatile var line: Pair<String, Long> = "" to 0L
        /**
         * Written only by outbound(): the paid path copies name and ms from the outbound's _yc
         * object; the free path uses the node region (or its tag when region is empty) with 0 ms.
         */
        private set
    /**
     * Read and written only inside the synchronized start/stop.
     */
    private var ctl: CoreController? = null
    /**
     * Ensures Seq.setContext and initCoreEnv run at most once per process, even across stop/start
     * cycles.
     */
    @Volatile private var envReady = false

    /** 网页流量的路由：直连模式走直连，否则走本地入站。 */
    fun webRoute(directMode: Boolean): Route = if (directMode) Route.DIRECT else Route.PROXY

    /** 下载的路由：非直连又没有入站时不下载（不绕过代理）。 */
    fun downloadRoute(hasInbound: Boolean, directMode: Boolean): Route = when {
        // Direct mode wins even when an inbound exists, e.g. (hasInbound true, directMode true)
        // gives DIRECT.
        directMode -> Route.DIRECT
        hasInbound -> Route.PROXY
        else -> Route.NONE
    }

    /** 起内核并把本进程 WebView 指向入站；阻塞，勿在主线程。没有可用出站时返回 false。 */
    @Synchronized
    fun start(ctx: Context, host: BrowserHost, session: FreeSession): Boolean {
        // A second call while the loop runs returns true and leaves the inbound and the override
        // untouched.
        if (ctl?.isRunning == true) return true
        // With no outbound nothing has been started yet, so it returns before the try and needs no
        // cleanup.
        val out = outbound(host, session) ?: return false
        return try {
            if (!envReady) {
                Seq.setContext(ctx.applicationContext)
                Libv2ray.initCoreEnv(host.prepareCore(), "")
                envReady = true
            }
            // The port comes from a briefly bound ServerSocket; user and pass are independent
            // 24-hex-character tokens.
            val ib = Inbound(freePort(), token(), token())
            // The callbacks do nothing but log the status strings the core emits.
            val c = Libv2ray.newCoreController(object : CoreCallbackHandler {
                override fun startup(): Long = 0
                override fun shutdown(): Long = 0
                override fun onEmitStatus(p0: Long, p1: String?): Long { Log.i(TAG, "core $p1"); return 0 }
            })
            // When the node manifest is absent, cnDirect defaults to true, so China-bound domains
            // and IPs go direct.
            c.startLoop(config(ib, out, session.nodes?.cnDirect ?: true).toString(), 0)
            // Assigned only after startLoop returned without throwing.
            ctl = c; inbound = ib
            // 等代理覆写生效再放行加载，超时按失败处理（与 DirectProcess.ensureDirectBlocking 相同）
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // The override callback releases this latch; start() blocks up to 8 seconds
                // waiting for it.
                val set = CountDownLatch(1)
                ProxyController.getInstance().setProxyOverride(
                    ProxyConfig.Builder().addProxyRule("127.0.0.1:${ib.port}").build(), Executor { it.run() }) { set.countDown() }
                // Throwing here lands in the catch, which calls stop() to tear the core down again
                // and report false.
                if (!set.await(8, TimeUnit.SECONDS)) throw IllegalStateException("proxy override timed out")
            }
            true
        } catch (e: Exception) { Log.w(TAG, "start", e); stop(); false }
    }

    @Synchronized
    fun stop() {
        // Each step is independent: a failing stopLoop still lets the fields, DataSaver and the
        // proxy override be reset.
        try { ctl?.stopLoop() } catch (e: Exception) { Log.w(TAG, "stop", e) }
        ctl = null; inbound = null
        // Runs on every stop, including the one from a failed start.
        DataSaver.resetClient()
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE))
                // Clearing is fire-and-forget; unlike start() it does not wait for the completion
                // callback.
                ProxyController.getInstance().clearProxyOverride(Executor { it.run() }) {}
        } catch (_: Exception) {}
    }

    /** 付费档用宿主给的出站；免费档用已验签节点清单的首个节点 + 会话 uuid。 */
    private fun outbound(host: BrowserHost, s: FreeSession): JSONObject? {
        // The paid tier never falls back to a free node: an exception or an object without a
        // protocol key yields null, so start() returns false.
        if (s.isPaidTier) return try {
            // When _yc is absent, line keeps its previous value.
            host.paidOutbound().takeIf { it.has("protocol") }?.also { o -> o.optJSONObject("_yc")?.let { line = it.optString("name") to it.optLong("ms") } }
        } catch (_: Exception) { null }
        // Only the first node is used; a missing manifest or an empty node list gives null.
        val n = s.nodes?.nodes?.firstOrNull() ?: return null
        // Without a session uuid there is no VLESS user id, so no outbound is offered.
        if (s.uuid.isEmpty()) return null
        line = n.region.ifEmpty { n.tag } to 0L
        return JSONObject().put("protocol", "vless").put("tag", "proxy")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", n.host).put("port", n.port)
                .put("users", JSONArray().put(JSONObject().put("id", s.uuid).put("encryption", "none").put("flow", n.flow))))))
            .put("streamSettings", JSONObject().put("network", "tcp").put("security", "reality")
                .put("realitySettings", JSONObject().put("serverName", n.sni).put("publicKey", n.pbk)
                    .put("shortId", n.sid).put("fingerprint", n.fp)))
    }

    /**
     * The outbound is mutated in place to carry tag proxy; listed first, it is the default for
     * traffic no rule matches, and the freedom outbound tagged direct is the target of the CN
     * rules.
     */
    private fun config(ib: Inbound, out: JSONObject, cnDirect: Boolean): JSONObject {
        val rules = JSONArray()
        // JSONArray.put returns the array, so the chained put adds the geoip:cn rule inside the
        // same if; with cnDirect false the rules stay empty and all traffic goes to the proxy.
        if (cnDirect) rules.put(JSONObject().put("type", "field").put("outboundTag", "direct")
            .put("domain", JSONArray().put("geosite:cn")))
            .put(JSONObject().put("type", "field").put("outboundTag", "direct").put("ip", JSONArray().put("geoip:cn")))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "http").put("listen", "127.0.0.1")
                .put("port", ib.port).put("protocol", "http")
                .put("settings", JSONObject().put("accounts", JSONArray().put(JSONObject().put("user", ib.user).put("pass", ib.pass))))))
            .put("outbounds", JSONArray().put(out.put("tag", "proxy"))
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct")))
            .put("routing", JSONObject().put("rules", rules))
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed before the core binds that
     * port.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * 12 random bytes, two lowercase hex digits each, give a 24-character token.
     */
    private fun token(): String = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
