/*
 * Bound service that answers a browser process over the IBrowserHost binder. It reads login,
 * subscription and node state from the "yc" preferences and derives paid status from it. It also
 * signs device data, fetches and caches membership assertions and invite codes, and starts or
 * stops the VPN service. Network calls walk the base list from apiBases, trying at most six bases
 * and moving on only after a 5xx response or an exception. The funnel reports and assertion
 * prefetches run on a single-thread executor, and assertFor and inviteFor are synchronized so
 * concurrent callers cannot interleave their cache reads and writes.
 */
package com.velvavio.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.util.Log
import com.velvavio.browser.Beta
import com.velvavio.browser.BrowserConst
import com.velvavio.browser.IBrowserHost
import com.velvavio.browser.crypto.Signed
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 供浏览器进程绑定的宿主服务：提供账户状态、设备签名、会员断言、VPN 开关与更新调用。
 */
class BrowserHostService : Service() {

    private val prefs by lazy { getSharedPreferences("yc", Context.MODE_PRIVATE) }
    /**
     * Holds the last assertion with its did, token hash and expiry; it is cleared as a whole when
     * the backend rejects an assertion request.
     */
    private val cache by lazy { getSharedPreferences("ycb_host", Context.MODE_PRIVATE) }
    /**
     * A single thread runs queued funnel reports and prefetches one at a time in submission order;
     * it is shut down in onDestroy.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * Redirects are not followed, so a 3xx comes back as a non-5xx response; post then stops at
     * that base instead of trying the next one.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }

    /**
     * Binder methods run on binder threads, so they can overlap each other and the executor; the
     * synchronized helpers serialize the cached network paths.
     */
    private val binder = object : IBrowserHost.Stub() {

        override fun appVersion(): String = "1.4.11"

        override fun accountHint(): String {
            val token = kv("auth") as? String
            val sub = kv("sub") as? JSONObject
            val now = System.currentTimeMillis() / 1000
            // Paid needs a token, a positive plan_id, and an expired_at that is null, 0 or later
            // than now in seconds. For example, expired_at 1000 is paid at now 999 but not at now
            // 1000.
            val paid = token != null && sub != null && !sub.isNull("plan_id")
                && sub.optLong("plan_id") > 0
                && (sub.isNull("expired_at") || sub.optLong("expired_at") == 0L
                    || sub.optLong("expired_at") > now)
            return JSONObject()
                .put("logged_in", !token.isNullOrEmpty())
                .put("paid", paid)
                .put("vpn_connected", VpnState.connected)
                .also { if ("".isNotEmpty() && !token.isNullOrEmpty()) it.put("user", kv("email") as? String ?: "") }
                .toString()
        }

        override fun paidOutbound(): String? {
            val nodes = kv("nodes") as? JSONArray
            val sel = kv("sel") as? String ?: "auto"
            val delays = kv("delays") as? JSONObject
            // Node choice is left to PaidOutbound.pick; selection defaults to "auto", and a null
            // pick gives null to the browser.
            return PaidOutbound.pick(nodes, sel, delays, kv("lastNode"))?.toString()
        }

        override fun openUpgrade(from: String, did: String) {
            // Returns at once; the report is posted later on the pool and its result is discarded.
            pool.execute { funnel(from, did) }
        }

        override fun endpointsRaw(): String? = Beta.endpointsRaw(this@BrowserHostService)
            ?: prefs.getString("ep", null)?.takeIf { it.isNotEmpty() }

        override fun prepareCore(): String {
            // Assets are copied before the directory path is returned, so the caller can use the
            // path immediately.
            YcApp.copyCoreAssets(this@BrowserHostService)
            return getDir("xray_assets", MODE_PRIVATE).absolutePath
        }

        override fun fingerprint(): String {
            val fp = TrialSigner.fingerprint(this@BrowserHostService)
            // Adds "e" as 1 or 0 from the emulator heuristics to the signer's fingerprint object.
            fp.put("e", if (isEmulator()) 1 else 0)
            return fp.toString()
        }

        override fun deviceSign(method: String, path: String, auth: String, body: String): String =
            TrialSigner.signBrowser(method, path, auth, body).toString()

        override fun accountAssert(did: String, force: Boolean): String? =
            assertFor(did, force)?.toString()

        override fun inviteCode(): String? = inviteFor()

        // args is ignored here; errors come back as an {"error": ...} object instead of being
        // thrown across the binder.
        override fun vpnCall(method: String, args: String): String = try {
            vpn(method).toString()
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: "VPN 出错").toString()
        }

        override fun updateCall(method: String, args: String): String =
            try { UpdateHub.call(this@BrowserHostService, method, try { JSONObject(args) } catch (_: Exception) { JSONObject() }).toString() }
            catch (e: Exception) { JSONObject().put("error", e.message ?: "更新出错").toString() }
    }

    private fun kv(key: String): Any? = try {
        // Wraps the stored string in brackets and parses it as a JSON array, so one parser returns
        // a string, number, object or array. For example, {"a":1} yields a JSONObject. Missing,
        // empty or unparsable values give null.
        prefs.getString(key, null)?.takeIf { it.isNotEmpty() }?.let { JSONArray("[$it]")[0] }
    } catch (_: Exception) { null }

    @Throws(JSONException::class)
    private fun vpn(method: String): JSONObject {
        // Paid state is recomputed from preferences on every VPN call rather than cached.
        val acc = JSONObject(binder.accountHint())
        return when (method) {
            "connect" -> when {
                // An already connected VPN just reports status, and an unpaid account gets "ui":
                // true so the browser sends the user to the app.
                VpnState.connected -> vpnStatus(acc)
                !acc.optBoolean("paid") -> vpnStatus(acc).put("ui", true)
                else -> {
                    val ui = MainActivity.current?.get()
                    // current holds a weak reference, so the activity may be gone or finishing;
                    // only a live activity is asked to connect.
                    if (ui != null && !ui.isFinishing && !ui.isDestroyed) {
                        // 界面在时交给 App 发起连接
                        VpnState.markConnecting()
                        ui.emit("open", JSONObject().put("target", "vpn:connect").toString())
                        vpnStatus(acc).put("connecting", true)
                    } else {
                        // 仅在已获 VPN 授权且配置齐全时直接启动服务，否则让浏览器转到界面
                        val cfg = File(filesDir, "config.json")
                        val connect = File(filesDir, "connect.json")
                        // VpnService.prepare returns null when VPN permission is already granted;
                        // both config files must also exist before the service is started
                        // directly.
                        if (VpnService.prepare(this) == null && cfg.exists() && connect.exists()) {
                            // The node name comes from connect.json, with "" if it cannot be read
                            // or parsed.
                            val name = try { JSONObject(connect.readText()).optString("name") } catch (_: Exception) { "" }
                            VpnState.markConnecting()
                            val svc = Intent(this, YcVpnService::class.java)
                                .setAction(YcVpnService.ACTION_START).putExtra("name", name)
                            // From API 26 a background start of this service must go through
                            // startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
                            vpnStatus(acc).put("connecting", true)
                        } else vpnStatus(acc).put("ui", true)
                    }
                }
            }
            "disconnect" -> {
                // A stop is sent only if something is running, but connecting is cleared in every
                // case so the status no longer reports a pending connect.
                if (VpnState.connected || VpnState.isConnecting()) {
                    startService(Intent(this, YcVpnService::class.java).setAction(YcVpnService.ACTION_STOP))
                }
                VpnState.connecting = false
                vpnStatus(acc)
            }
            else -> vpnStatus(acc)
        }
    }

    private fun vpnStatus(acc: JSONObject): JSONObject = JSONObject()
        .put("connected", VpnState.connected)
        .put("connecting", !VpnState.connected && VpnState.isConnecting())
        .put("name", VpnState.nodeName.ifEmpty { lastName() })
        .put("paid", acc.optBoolean("paid"))
        .put("logged_in", acc.optBoolean("logged_in"))

    private fun lastName(): String = try {
        JSONObject(File(filesDir, "connect.json").readText()).optString("name")
    } catch (_: Exception) { "" }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 在后台线程预取会员断言，完成后停止本次启动
        if (intent?.action == ACTION_PREFETCH_ASSERT) pool.execute {
            runCatching {
                // The did is read from the session preferences with MODE_MULTI_PROCESS; an empty
                // did skips the request.
                val did = getSharedPreferences("ycb_session", MODE_MULTI_PROCESS)
                    .getString("did", "") ?: ""
                if (did.isNotEmpty()) assertFor(did, false)
            }.onFailure { Log.w(TAG, "prefetch assert ${it.javaClass.simpleName}") }
            stopSelf(startId)
        } else stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun apiBases(): List<String> {
        // A doc that fails signature checking is null, so only the built-in bases remain.
        val doc = Signed.openOrNull(prefs.getString("ep", null), BrowserConst.EP_KEYS)
        val pd = doc?.payload
        val drop = pd.apiBaseArray("drop").toSet()
        val lastGood = (kv("net") as? JSONObject)?.optString("base").orEmpty()
        val signed = pd.apiBaseArray("api")
        val merged = (signed + BUILTIN_API).distinct().filter { it !in drop }
        // Order is the last good base (if still allowed), then the signed bases, then the
        // built-ins, minus the drop list. Example: signed [A,B], built-in [B,C], drop {C}, last
        // good B gives [B,A].
        return (listOfNotNull(lastGood.takeIf { it in merged }) + merged).distinct()
    }

    /** 5xx 或网络错误时换下一个地址 */
    private fun post(path: String, body: JSONObject, token: String): JSONObject? {
        // The try sits inside the loop, so an exception at one base is logged and the next base is
        // tried.
        for (base in apiBases().take(6)) try {
            val req = Request.Builder().url(base + path)
                .header("Authorization", token)
                .header("Accept", "application/json")
                .header("User-Agent", "VelvaVio/1.4.11 (Android)")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A 5xx exits only the use block, closing the response, and the loop moves to the
                // next base.
                if (resp.code >= 500) return@use
                // Any other status ends the search: the parsed JSON gets "_http" added, and a
                // non-JSON body yields null.
                return runCatching { JSONObject(text).put("_http", resp.code) }.getOrNull()
            }
        } catch (e: Exception) { Log.w(TAG, "yecaoext ${e.javaClass.simpleName}") }
        return null
    }

    /** 邀请码缓存 24h */
    @Synchronized
    private fun inviteFor(): String? {
        val token = kv("auth") as? String ?: return null
        val inviteCache = getSharedPreferences("yc_invite_cache", MODE_PRIVATE)
        // The token hash ties the cache to the account without storing the token itself.
        val acct = token.hashCode().toString()
        if (inviteCache.getString("a", "") == acct &&
            System.currentTimeMillis() - inviteCache.getLong("t", 0) < 86_400_000L) {
            return inviteCache.getString("c", null)?.takeIf { it.isNotEmpty() }
        }
        for (base in apiBases().take(6)) try {
            val req = Request.Builder().url(base + "/api/v1/user/invite/fetch")
                .header("Authorization", token)
                .header("Accept", "application/json")
                .header("User-Agent", "VelvaVio/1.4.11 (Android)")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.code >= 500) return@use
                // A non-5xx failure stops the search with null instead of trying other bases.
                if (!resp.isSuccessful) return null
                val code = JSONObject(resp.body?.string() ?: "{}")
                    .optJSONObject("data")?.optJSONArray("codes")?.optJSONObject(0)
                    ?.optString("code").orEmpty()
                inviteCache.edit().putString("a", acct).putLong("t", System.currentTimeMillis())
                    .putString("c", code).apply()
                // A code is returned only if it has 1 to 32 letters, digits, "_" or "-".
                return code.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,32}")) }
            }
        } catch (e: Exception) { Log.w(TAG, "invite ${e.javaClass.simpleName}") }
        return null
    }

    /** 会员断言；缓存带账号指纹和过期余量，换号或临近过期时重新向后端申请 */
    @Synchronized
    private fun assertFor(did: String, force: Boolean): JSONObject? {
        val token = kv("auth") as? String ?: return null
        // The did must be 16 to 64 lowercase hex characters, or no request is made.
        if (!did.matches(Regex("^[0-9a-f]{16,64}$"))) return null
        val now = System.currentTimeMillis() / 1000
        val acct = token.hashCode().toString()
        // The cache is reused only when not forced, with the same did and token hash, and more
        // than 300 s before expiry. With exp 1300 and now 1000, 1000 > 1000 is false, so a new
        // assertion is fetched.
        if (!force &&
            cache.getString("did", "") == did &&
            cache.getString("akey", "") == acct &&
            cache.getLong("exp", 0) - 300 > now) {
            cache.getString("assert", null)?.let { return JSONObject(it) }
        }
        val body = JSONObject().put("did", did)
        // A network failure returns null and leaves the cache intact.
        val resp = post("/api/v1/yecao/browser/assert", body, token) ?: return null
        val data = resp.optJSONObject("data")
        // A non-200 status, missing data, or a kid other than "a1" clears the whole cache and
        // returns null.
        if (resp.optInt("_http") != 200 || data == null || data.optString("kid") != "a1")
            return cache.edit().clear().apply().let { null }
        // Expiry is read from the base64 JSON payload; a decode or parse failure falls back to now
        // + 600. A payload without exp gives 0, so that cache entry never passes the 300 s check.
        val exp = try {
            val payload = String(Base64.decode(data.getString("payload"), Base64.DEFAULT), Charsets.UTF_8)
            JSONObject(payload).optLong("exp")
        } catch (_: Exception) { now + 600 }
        cache.edit().putString("assert", data.toString()).putString("did", did)
            .putString("akey", acct).putLong("exp", exp).apply()
        return data
    }

    private fun funnel(from: String, did: String) {
        val token = kv("auth") as? String ?: return
        // from is cut to 32 characters, and did is sent only when it is valid hex.
        val body = JSONObject().put("from", from.take(32))
        if (did.matches(Regex("^[0-9a-f]{16,64}$"))) body.put("did", did)
        post("/api/v1/yecao/browser/funnel", body, token)
    }

    /**
     * Any exception while reading the build properties counts as not an emulator.
     */
    private fun isEmulator(): Boolean = try {
        val fp = Build.FINGERPRINT.lowercase()
        fp.contains("generic") || fp.contains("emulator") || Build.MODEL.contains("sdk_gphone") ||
            Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("goldfish") ||
            File("/dev/qemu_pipe").exists()
    } catch (_: Exception) { false }

    override fun onDestroy() {
        pool.shutdown()
        super.onDestroy()
    }

    companion object {
        const val TAG = "YcBrowserHost"
        /** 内置的面板地址 */
        val BUILTIN_API = listOf(
            "https://n1.alpha.example", "https://n2.alpha.example",
            "https://p1.omega.example", "https://l1.beta.example",
            "https://l2.gamma.example", "https://u1.delta.example",
            "https://p2.omega.example", "https://p3.omega.example",
            "https://p4.omega.example")
        const val ACTION_PREFETCH_ASSERT = "com.velvavio.app.PREFETCH_ASSERT"

        /**
         * A failure to start the service is logged and swallowed, so callers never see it.
         */
        fun prefetchAssert(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, BrowserHostService::class.java)
                    .setAction(ACTION_PREFETCH_ASSERT))
            } catch (e: Exception) { Log.w(TAG, "prefetch start ${e.javaClass.simpleName}") }
        }

        /**
         * A null document or missing key gives an empty list, and entries not matching HOST_RE are
         * dropped.
         */
        private fun JSONObject?.apiBaseArray(key: String): List<String> =
            (this?.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList())
                .filter { BrowserConst.HOST_RE.matches(it) }
    }
}
