/*
 * Gets a guest account for the device and stores its login in the "yc" preferences. ensureAsync
 * skips all work once auth is stored; otherwise ensure runs on one background thread, reads or
 * creates the install id, signs a POST through TrialSigner and tries up to six API bases in order.
 * The first accepted reply writes auth, email, guest and net together, and the winning base is
 * tried first next time. installId and ensure lock the same object, so concurrent callers cannot
 * both create an id or an account.
 */
package com.velvavio.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.velvavio.browser.BrowserConst
import com.velvavio.browser.crypto.Signed
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 免邮箱访客账号。
 * 每设备稳定 install_id → /api/v1/yecao/guest/create（TrialSigner 签名请求）→ 自动登录（写入 auth/email/guest/net）。
 */
object GuestBoot {
    private const val TAG = "YcGuest"
    private const val PATH = "/api/v1/yecao/guest/create"
    /**
     * One worker thread, so queued ensureAsync calls run one after another.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * Built on first use; redirects are not followed, so a 3xx reply is handled as is.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS).followRedirects(false).build()
    }
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("yc", Context.MODE_PRIVATE)
    /**
     * Values are stored JSON-quoted, and parsing them inside brackets decodes them: a stored
     * "\"ab\"" yields ab. An unquoted value such as true fails the String cast and yields null, as
     * does any parse error.
     */
    private fun kvStr(ctx: Context, k: String): String? = try {
        prefs(ctx).getString(k, null)?.takeIf { it.isNotEmpty() }?.let { JSONArray("[$it]").get(0) as? String }
    } catch (_: Exception) { null }

    /** 稳定 install_id（32 位 hex），首次生成后存入 prefs。 */
    @Synchronized
    fun installId(ctx: Context): String {
        (kvStr(ctx, "install_id"))?.let { if (it.matches(Regex("^[0-9a-f]{32}$"))) return it }
        // 16 random bytes become 32 lowercase hex characters, which matches the check above, so
        // the id is reused later.
        val raw = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val id = raw.joinToString("") { "%02x".format(it) }
        prefs(ctx).edit().putString("install_id", JSONObject.quote(id)).commit()
        return id
    }

    /** 多 host：net 首选 → ep drop（排除）→ ep api → 内置兜底，保序去重。ep 条目须符合 HOST_RE。 */
    private fun apiBases(ctx: Context): List<String> {
        // If the list cannot be opened, ep is null and only the built-in hosts remain.
        val ep: JSONObject? = try {
            Signed.openOrNull(prefs(ctx).getString("ep", null), BrowserConst.EP_KEYS)?.payload
        } catch (_: Exception) { null }
        // A missing array yields an empty list, and entries not matching HOST_RE are skipped.
        fun arr(a: String) = (ep?.optJSONArray(a)?.let { o -> (0 until o.length()).map { o.optString(it) } } ?: emptyList())
            .filter { it.matches(BrowserConst.HOST_RE) }
        val drop = arr("drop").toSet()
        val net = try { JSONObject(prefs(ctx).getString("net", null) ?: "{}").optString("base") } catch (_: Exception) { "" }
        val cand = (arr("api") + BrowserHostService.BUILTIN_API).distinct().filter { it !in drop }
        // The last working base leads only if it is still a candidate: net b with candidates [a,
        // b, c] gives [b, a, c].
        return listOfNotNull(if (net in cand) net else null).plus(cand).distinct()
    }

    /** 后台异步自动登录；成功 toast。已登录则不做网络。 */
    fun ensureAsync(ctx: Context) {
        if (kvStr(ctx, "auth")?.isNotEmpty() == true) return
        pool.execute {
            try {
                ensure(ctx, true)
            } catch (t: Throwable) { Log.w(TAG, "guest ${t.javaClass.simpleName}") }
        }
    }

    /** 同步尝试创建访客账号（会做网络请求，须在后台线程）。 */
    @Synchronized
    @Throws(JSONException::class)
    fun ensure(ctx: Context, toast: Boolean): JSONObject {
        // Checked again under the lock, since an earlier queued call may have logged in.
        if (kvStr(ctx, "auth")?.isNotEmpty() == true) return JSONObject().put("ok", true).put("code", "logged_in")
        val iid = installId(ctx)
        // Returned only if no base gives an answer that ends the loop.
        val last = JSONObject().put("ok", false).put("code", "net").put("message", "网络连接失败")
        for (base in apiBases(ctx).take(6)) {
            // Signing or network exceptions are logged by class name only, and the next base is
            // tried.
            try {
                val s = TrialSigner.build(ctx, "POST", PATH, "", "1.4.11", JSONObject().put("install_id", iid))
                val h = s.getJSONObject("headers")
                val b = Request.Builder().url("$base$PATH")
                    .header("Accept", "application/json")
                    .header("User-Agent", "VelvaVio/1.4.11 (Android)")
                // Signed headers go after the fixed ones, so one with the same name replaces it.
                h.keys().forEach { k -> b.header(k, h.getString(k)) }
                val req = b.post(s.getString("body").toRequestBody("application/json".toMediaType())).build()
                val res = client.newCall(req).execute().use { resp ->
                    val js = resp.body?.string() ?: ""
                    // Server errors and 404 mark this base unusable, so null moves the loop on.
                    if (resp.code >= 500 || resp.code == 404) return@use null       // 换下一个 base
                    val j = try { JSONObject(js) } catch (_: Exception) { return@use null }
                    val data = j.optJSONObject("data") ?: JSONObject()
                    val auth = data.optString("auth_data")
                    // Success needs both status 200 and a non-empty auth_data.
                    if (resp.code == 200 && auth.isNotEmpty()) {
                        // All four keys go in one synchronous commit.
                        prefs(ctx).edit()
                            .putString("auth", JSONObject.quote(auth))
                            .putString("email", JSONObject.quote(data.optString("username")))
                            .putString("guest", "true")
                            .putString("net", JSONObject().put("base", base).put("ip", "").put("at", System.currentTimeMillis()).toString())
                            .commit()
                        val r = JSONObject().put("ok", true).put("code", data.optString("code")).put("created", data.optString("code") == "created").put("username", data.optString("username"))
                        // Posted to the main looper because ensure runs off the main thread;
                        // failures while showing it are swallowed.
                        if (toast) Handler(Looper.getMainLooper()).post {
                            runCatching { android.widget.Toast.makeText(ctx, "已自动为你创建访客账号", android.widget.Toast.LENGTH_LONG).show() }
                        }
                        r
                    } else {
                        // Any other parsed reply is final, so the remaining bases are not tried.
                        JSONObject().put("ok", false).put("code", data.optString("code", "fail")).put("message", j.optString("message")).put("username", data.optString("username"))
                    }
                }
                // A null result continues with the next base; any other result ends the call.
                return res ?: continue
            } catch (e: Exception) { Log.w(TAG, "guest $base ${e.javaClass.simpleName}") }
        }
        return last
    }
}
