/*
 * Serves an in-browser update flow through `call`, which turns a method name and JSON arguments
 * into a JSON reply for the page. `check` fetches the update manifest from an ordered list of
 * bases, keeps only manifests whose sequence number has not gone backwards, and caches the result
 * for ten minutes. `fetch` stores the raw manifest text so that `start` can pass it to Updater on
 * a background thread and then install. Prompt records, the sequence number, the last good base
 * and the test mode all live in one private preferences file, and `lock` serializes their
 * read-modify-write steps. `status` reports whatever progress Updater last noted.
 */
package com.velvavio.app

import android.content.Context
import android.content.SharedPreferences
import com.velvavio.browser.Endpoints
import com.velvavio.browser.UpdatePrompt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** 浏览器内更新的调用入口：这里拉清单、判断有无新版，下载与安装交给原生 Updater。 */
object UpdateHub {
    /** 已提示过的版本记录。 */
    private const val K_REC = "updPrompt"
    /** 清单序号，拉到更小的序号视为回滚。 */
    private const val K_SEQ = "updSeq"
    /** 测试模式：仅测试版读得出，正常版永远读出空串。 */
    private const val K_TEST = "updTest"
    /**
     * Used with `Regex.matches`, so a stored mode must be exactly "normal" or "force"; anything
     * else reads as no test mode.
     */
    const val TEST_MODES = "normal|force"

    /** 站点基址硬编码兜底。 */
    val SITE_BASES = listOf(
        "https://edge.mirror-one.example", "https://sync.mirror-one.example",
        "https://service-home.example", "https://link.mirror-two.example", "https://link.mirror-three.example",
        "https://my.mirror-four.example", "https://api.service-home.example",
        "https://gw.service-home.example", "https://m.service-home.example",
    )
    /** 上次可用基址的键，该基址排在尝试列表最前。 */
    private const val K_GOOD_BASE = "goodBase"

    /** 直连 IP 兜底用的入口地址。 */
    val CF_IPS = listOf("203.0.113.10", "203.0.113.11")

    /** 清单结果缓存 10 分钟。 */
    private const val MANIFEST_TTL_MS = 600_000L
    /**
     * Guards the read-compare-write steps on the prompt record in `seen` and on the sequence
     * number in `fetch`, so two concurrent callers cannot overwrite each other.
     */
    private val lock = Any()

    @Volatile private var cached: JSONObject? = null
    @Volatile private var cachedAt = 0L
    /** 最近拉到的清单原文；start 直接用它开始下载。 */
    @Volatile private var raw: String? = null

    // 版本名带 -beta 即测试版。
    val isBeta: Boolean get() = "1.4.11".contains("-beta")

    /**
     * Every key this object reads or writes lives in this one private preferences file.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("yc", Context.MODE_PRIVATE)

    /** 读键值：存的是 JSON 值文本，包上方括号按 JSONArray 解析后取首元素；空或解析失败返回 null。 */
    private fun kv(ctx: Context, k: String): Any? = try {
        // A stored "42" becomes "[42]" and yields the number 42, which is how `fetch` reads the
        // sequence as a Number. A stored JSON object text yields a JSONObject for `rec`.
        prefs(ctx).getString(k, null)?.takeIf { it.isNotEmpty() }?.let { JSONArray("[$it]")[0] }
    } catch (_: Exception) { null }

    /**
     * Unknown method names produce an error object rather than an exception, so the page always
     * receives JSON.
     */
    fun call(ctx: Context, method: String, args: JSONObject): JSONObject = when (method) {
        "status" -> status()
        "check" -> check(ctx, args.optBoolean("force"))
        "start" -> start(ctx)
        "install" -> install(ctx, args.optString("mode", "session"))
        // 打开安装权限设置页。
        "perm" -> { Updater.openPermSettings(ctx.applicationContext); status() }
        // 记下已提示过的版本。
        "seen" -> JSONObject().put("rec", seen(ctx, args.optString("version")).json())
        "cancel" -> { Updater.cancel(); status() }
        // 测试模式开关（仅测试版）；reset=true 同时清掉提示记录。
        "test" -> setTest(ctx, args.optString("mode"), args.optBoolean("reset"))
        else -> JSONObject().put("error", "unknown")
    }

    /**
     * Returns null when no record has been stored or it fails to parse.
     */
    fun rec(ctx: Context): UpdatePrompt.Rec? = UpdatePrompt.Rec.of(kv(ctx, K_REC) as? JSONObject)

    /** 记下已提示的版本；记录有变化才写回。version 空时只读当前记录。 */
    fun seen(ctx: Context, ver: String): UpdatePrompt.Rec = synchronized(lock) {
        val old = rec(ctx)
        if (ver.isEmpty()) return old ?: UpdatePrompt.Rec("", 0L, false)
        val r = UpdatePrompt.seen(old, ver, System.currentTimeMillis())
        if (r != old) prefs(ctx).edit().putString(K_REC, r.json().toString()).apply()
        return r
    }

    /** 测试模式：normal / force，仅测试版生效，其余情况为空串。 */
    fun testMode(ctx: Context): String = if (isBeta)
        (prefs(ctx).getString(K_TEST, "") ?: "").takeIf { Regex(TEST_MODES).matches(it) } ?: "" else ""

    /**
     * An invalid mode is stored as empty, which turns test mode off. Clearing `cached` makes the
     * next `check` fetch again. Dropping a test-flagged `Updater.last` removes leftover simulated
     * progress from `status`.
     */
    private fun setTest(ctx: Context, mode: String, reset: Boolean): JSONObject {
        if (!isBeta) return JSONObject().put("error", "仅测试版可用")
        prefs(ctx).edit().putString(K_TEST, mode.takeIf { Regex(TEST_MODES).matches(it) } ?: "").apply()
        if (reset) prefs(ctx).edit().remove(K_REC).apply()
        cached = null
        if (Updater.last?.optBoolean("test") == true) Updater.last = null
        return JSONObject().put("mode", testMode(ctx))
    }

    /** 测试用伪版本：末段加一。 */
    fun fakeVersion(cur: String): String {
        // Traced: "1.4.11" gives parts [1,4,11], which returns "1.4.12". "2.0-beta" returns "2.0".
        // A non-numeric last part counts as 0, so "1.x" becomes "1.1".
        val body = cur.substringBefore('-')
        if (body != cur) return body  // 带后缀（如 -beta）时取同版正式版
        val parts = body.split('.')
        val last = parts.lastOrNull()?.toIntOrNull() ?: 0
        return (parts.dropLast(1) + (last + 1).toString()).joinToString(".")
    }

    /** 拉清单的有序基址列表：上次可用的基址排最前，再是下发的 site 列表与硬编码兜底，去重；
     *  末尾为前两个基址各配上 CF_IPS 的直连尝试。 */
    fun tries(ctx: Context): JSONArray {
        // The endpoint value is first read as JSON text. If that does not yield a string, the raw
        // preference string is used.
        val ep = (kv(ctx, "ep") as? String) ?: prefs(ctx).getString("ep", null)
        val site: List<String> = try {
            Endpoints.parse(ep, System.currentTimeMillis() / 1000)?.site
        } catch (_: Exception) { null } ?: emptyList()
        // A remembered base that is in neither list is dropped and not tried.
        val last = (kv(ctx, K_GOOD_BASE) as? String)?.takeIf { it in site || it in SITE_BASES }
        // Example: last=B and site=[A,B] give [B,A,…hardcoded]. Then the two IPs times the first
        // two bases append four direct-IP entries.
        val all = (listOfNotNull(last) + site + SITE_BASES).distinct()
        val out = JSONArray()
        all.forEach { out.put(JSONObject().put("base", it)) }
        CF_IPS.forEach { ip ->
            all.take(2).forEach { out.put(JSONObject().put("base", it).put("ip", ip)) }
        }
        return out
    }

    private fun fetch(ctx: Context): UpdateManifest.Info {
        val tries = tries(ctx)
        var lastErr: Exception? = null
        // Only the first 12 entries are examined, and the IP entries at the end are skipped.
        for (i in 0 until minOf(tries.length(), 12)) {
            val t = tries.getJSONObject(i)
            if (t.has("ip")) continue  // 带 ip 的直连项这里跳过
            try {
                val req = Request.Builder()
                    .url(t.getString("base") + "/download/update.json?t=" + System.currentTimeMillis())
                    .header("Accept", "application/json")
                    .header("User-Agent", "SampleClient/1.4.11 (Android; update-check)").build()
                // Redirects are disabled on `client`, so a 3xx response counts as a failure and
                // the loop moves on to the next base.
                val text = client.newCall(req).execute().use { r ->
                    if (r.code != 200) throw IOException("HTTP " + r.code)
                    r.body?.string() ?: ""
                }
                val info = UpdateManifest.parse(text, Updater.primaryAbi(), System.currentTimeMillis() / 1000)
                synchronized(lock) {
                    val stored = (kv(ctx, K_SEQ) as? Number)?.toLong() ?: 0L
                    // This exception is caught below like any other, so a rolled-back manifest
                    // from one base only makes the loop try the next base. An equal sequence is
                    // accepted but not rewritten.
                    if (info.seq < stored) throw SecurityException("更新清单回滚 ${info.seq} < $stored")
                    if (info.seq > stored)
                        prefs(ctx).edit().putString(K_SEQ, info.seq.toString()).apply()
                }
                // `raw` is set only after the rollback check passes, so `start` never uses a
                // rejected manifest.
                raw = text
                return info
            } catch (e: Exception) { lastErr = e }
        }
        // If every examined entry was an IP entry, there is no recorded error, and this generic
        // message is thrown.
        throw lastErr ?: IOException("检查更新失败")
    }

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS).followRedirects(false).build()
    }

    /**
     * Rebuilding from text gives the caller a separate object, so edits to the reply cannot change
     * `Updater.last`.
     */
    fun status(): JSONObject = Updater.last?.let { JSONObject(it.toString()) }
        ?: JSONObject().put("state", if (Updater.ready != null) "ready" else "idle")

    fun check(ctx: Context, force: Boolean): JSONObject {
        val mode = testMode(ctx)
        if (mode.isNotEmpty())
            return base(ctx).put("has", true).put("test", true)
                .put("version", fakeVersion("1.4.11"))
                .put("forced", mode == "force").put("size", 26_528_972L)
                .put("changelog", "- 视频下载更稳定，支持断点续传\n- 浏览器内也会提醒新版本\n- 修复深色主题下部分网页闪白\n- 其他优化")
                .put("changelog_plain", "")

        val now = System.currentTimeMillis()
        val c = cached
        // The difference must fall in [0, TTL). A fetch 5 minutes ago gives 300000, which is
        // served from cache. A clock moved backwards gives a negative value, which forces a
        // refetch.
        if (!force && c != null && now - cachedAt in 0 until MANIFEST_TTL_MS)
            // The cached copy is returned with a fresh prompt record and timestamp, because those
            // can change within the TTL.
            return JSONObject(c.toString()).put("rec", rec(ctx)?.json() ?: JSONObject()).put("now", now)

        val out = base(ctx)
        val info = try { fetch(ctx) } catch (e: Exception) {
            return out.put("has", false).put("error", e.message ?: "检查更新失败")
        }
        // An update counts only if the version name is newer, the APK version code exceeds the
        // installed one, and the package matches this app.
        val has = UpdateManifest.cmpVer(info.version, "1.4.11") > 0 &&
            info.apk.versionCode > Updater.installedVersionCode(ctx) && info.pkg == ctx.packageName
        out.put("has", has).put("version", info.version)
            .put("forced", has && UpdateManifest.cmpVer(info.minVersion, "1.4.11") > 0)
            .put("changelog", info.changelog).put("changelog_plain", info.changelogPlain)
            .put("size", info.apk.size).put("seq", info.seq)
        // A copy is cached so that later changes to `out` cannot alter the cache.
        cached = JSONObject(out.toString()); cachedAt = now
        return out
    }

    private fun base(ctx: Context) = JSONObject().put("current", "1.4.11")
        .put("rec", rec(ctx)?.json() ?: JSONObject()).put("now", System.currentTimeMillis())

    fun start(ctx: Context): JSONObject {
        val app = ctx.applicationContext
        if (testMode(app).isNotEmpty()) { simulate(); return status() }
        // While Updater reports busy, a repeated start only reports status and does not launch a
        // second download.
        if (Updater.busy) return status()
        var text = raw
        if (text == null) {
            try { fetch(app) } catch (e: Exception) {
                return JSONObject().put("state", "error").put("message", e.message ?: "检查更新失败")
            }
            text = raw
        }
        // 先记下 starting 状态，页面下一次查询即可看到。
        Updater.note(JSONObject().put("state", "starting"))
        val manifest = text
        Thread({
            try {
                // `manifest` is non-null here, because `fetch` assigns `raw` before it returns
                // successfully. Errors in this thread are discarded, so progress reaches the page
                // only through what Updater notes.
                Updater.start(app, manifest!!, tries(app)) {}
                install(app, "session")
            } catch (_: Exception) {}
        }, "yc-upd-browser").start()
        return status()
    }

    fun install(ctx: Context, mode: String): JSONObject {
        if (testMode(ctx).isNotEmpty()) return status()
        // Cleared before each attempt. A permission outcome is instead recorded as the "perm"
        // state noted below.
        Updater.awaitingPerm = false
        return try {
            val r = JSONObject(Updater.install(ctx.applicationContext, mode))
            if (r.optString("need") == "permission")
                Updater.note(JSONObject().put("state", "perm").put("version", Updater.last?.optString("version") ?: ""))
            else Updater.note(JSONObject().put("state", "installing").put("via", r.optString("via")))
            status()
        } catch (e: Exception) {
            Updater.note(JSONObject()
                .put("state", if (e.message?.contains("重新下载") == true) "error" else "installFailed")
                .put("message", e.message ?: "安装失败"))
            status()
        }
    }

    private fun simulate() {
        val last = Updater.last
        // Prevents a second simulation from starting while a simulated download is still reporting
        // progress.
        if (last?.optBoolean("test") == true && last.optString("state") == "downloading") return
        Thread({
            // Twenty-one notes 200 ms apart take about 4.2 s. At i=10, `done` equals half of the
            // total.
            for (i in 0..20) {
                Updater.note(JSONObject().put("state", "downloading").put("done", 26_528_972L * i / 20)
                    .put("total", 26_528_972L).put("test", true))
                Thread.sleep(200)
            }
            Updater.note(JSONObject().put("state", "test_done").put("test", true))
        }, "yc-upd-test").start()
    }
}
