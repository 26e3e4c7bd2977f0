/*
 * Routes browser, ads and CDN HTTP calls across ordered pools of base URLs, moving to the next
 * base when one fails. refreshEndpoints picks an endpoint set from the host's raw text first, then
 * the prefs cache, then a download from SITE_BASES. It rejects any set whose seq is below the
 * stored one or whose browser API pool is empty. hosts builds the pool for a Kind from that set,
 * the builtin lists and devHosts, then orders it by the last working base kept in prefs and the
 * failure times held in bad. call walks that order and signs each attempt through the host; it
 * records a success in prefs and reports each failure through bad and onHostFail.
 */
package com.velvavio.browser

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 浏览器专用网络层（独立 OkHttp 客户端，禁止代理，设备签名由宿主注入）。
 */
class BrowserNet(
    ctx: Context,
    private val host: BrowserHost,
    /** 落盘 prefs 名的后缀。 */
    suffix: String = "",
    /** 开发者补充的域名。 */
    private val devHosts: () -> Map<Kind, List<String>> = { emptyMap() },
) {
    // Each key prefixes the prefs entry for the last working base and the keys in the failure map,
    // so the three pools never share ordering state.
    enum class Kind(val key: String) { API("browser_api"), ADS("ads_api"), CDN("ads_cdn") }

    /** 内置兜底域名：没有下发的签名端点时使用。 */
    companion object {
        const val TAG = "YcBrowserNet"
        /**
         * Read only by hosts, and only for a Kind whose endpoint list is empty or absent.
         */
        val BUILTIN_BROWSER_API = listOf(
            "https://b.host-a.example",
            "https://b.host-b.example",
            "https://bx.host-b.example:2053",
        )
        val BUILTIN_ADS_API = listOf("https://ad.host-c.example", "https://ad.host-d.example", "https://ax.host-b.example:2053")
        val BUILTIN_ADS_CDN = listOf("https://t.host-c.example", "https://t.host-d.example", "https://ax.host-b.example:2053")

        /** 存储 / 下载的原文 → 去掉外层 JSON 字符串包裹后的内容；空白返回 null。 */
        fun unwrapStored(raw: String?): String? {
            if (raw.isNullOrBlank()) return null
            var s = raw.trim()
            if (s.startsWith("{")) return s
            // 外层被编码成 JSON 字符串时，裹一层数组再解一次。
            if (s.startsWith("\"")) {
                // A quoted string that fails to parse makes the whole call return null; a decoded
                // string whose content is an object is returned at once.
                s = try { JSONArray("[$s]").getString(0).trim() } catch (e: Exception) { return null }
                if (s.startsWith("{")) return s
            }
            // Text that starts with neither a brace nor a quote, or a decoded string that is not
            // an object, is returned trimmed as it is.
            return s.ifEmpty { null }
        }

        /** 拉取签名 endpoints.json 的站点基址，按顺序尝试。 */
        val SITE_BASES = listOf(
            "https://host-e.example",
            "https://edge.host-a.example",
            "https://sync.host-a.example",
            "https://link.host-d.example",
            "https://link.host-b.example",
            "https://my.host-c.example",
        )
    }

    // Replaced only by refreshEndpoints; it is volatile so that hosts, on any thread, reads the
    // newest accepted set.
    @Volatile var ep: Endpoints? = null
        private set

    // Carries the Kind so callers can tell which pool ran out; call throws it when there are no
    // candidates or when every candidate failed.
    class NetException(msg: String, val kind: Kind) : IOException(msg)

    class Resp(
        val status: Int,
        val body: String,
        /** 命中的 host（用于调试 / 报障） */
        val base: String,
        /** Retry-After 提示秒数 */
        val retryAfter: Long,
        /** raw 模式下的原始响应字节。 */
        val bytes: ByteArray? = null,
    ) {
        /**
         * Parsed once on first access; a body that is not a JSON object yields null, and errorCode
         * and errorMsg then read as empty strings.
         */
        val json: JSONObject? by lazy { try { JSONObject(body) } catch (e: Exception) { null } }
        val errorCode: String get() = json?.optJSONObject("error")?.optString("code") ?: ""
        val errorMsg: String get() = json?.optJSONObject("error")?.optString("msg") ?: ""
        /**
         * 5xx never reaches a Resp, because call throws on it and moves on; 4xx responses are
         * returned with ok false.
         */
        val ok: Boolean get() = status in 200..299
    }

    /** 持久化：上次可用的域名、endpoints 原文与 seq。 */
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("ycb_net$suffix", Context.MODE_PRIVATE)
    /** 域名最近一次失败的时间（内存）。 */
    private val bad = ConcurrentHashMap<String, Long>()

    // 不走代理；超时短，便于快速换源。
    val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(4000, TimeUnit.MILLISECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .build()

    // Wall-clock millis of the last finished refresh, set even when the refresh fell back to
    // builtin; it drives the 30-minute hot window.
    @Volatile private var epAt: Long = 0

    /** 当前端点的来源（host/cache/fetch/builtin/none）。 */
    @Volatile var epSource: String = "none"
        private set

    /** 最近一次刷新的诊断记录。 */
    @Volatile var epDiag: String = ""
        private set

    fun refreshEndpoints(force: Boolean = false): Endpoints? {
        val cur = ep
        // 30 分钟热缓存：已有浏览器 API 池或已落到内置兜底时不重复拉取。
        val hot = (cur?.browserApi?.isNotEmpty() == true) || epSource == "builtin"
        // Example: with a non-empty browser API pool and epAt 10 minutes ago, a non-forced call
        // returns the current set with no I/O; at 31 minutes it reloads. Source "builtin" also
        // counts as hot, so a failed refresh is not retried for 30 minutes.
        if (!force && hot && System.currentTimeMillis() - epAt < 30 * 60 * 1000) return ep
        val now = System.currentTimeMillis() / 1000
        // The seq of the last accepted set; a candidate with an equal seq passes, and only a
        // smaller one counts as rollback.
        val seenSeq = prefs.getLong("ep_seq", 0L)
        val diag = ArrayList<String>()

        // 校验一份端点原文：能解析、seq 不回滚、含浏览器 API 池。
        fun acceptStored(raw: String?, source: String): Pair<Endpoints, String>? {
            // Each rejection reason goes into diag, so epDiag shows why every source was skipped.
            val stored = unwrapStored(raw) ?: run { diag.add("$source=empty"); return null }
            val got = Endpoints.parse(stored, now, null, false) ?: run { diag.add("$source=bad"); return null }
            if (got.seq < seenSeq) { diag.add("$source=rollback:${got.seq}<$seenSeq"); return null }
            if (got.browserApi.isEmpty()) { diag.add("$source=no_browser_api"); return null }
            diag.add("$source=ok:${got.seq}")
            return got to stored
        }

        // 0) 宿主提供的原文
        val hostRaw = try { host.endpointsRaw() } catch (e: Exception) { diag.add("host=err:${e.javaClass.simpleName}"); null }
        var fresh = acceptStored(hostRaw, "host")
        var freshSource = if (fresh != null) "host" else ""
        // 1) 本机缓存
        if (fresh == null) {
            fresh = acceptStored(prefs.getString("ep_raw", null), "cache")
            if (fresh != null) freshSource = "cache"
        }
        // 2) 远端抓取 SITE_BASES
        if (fresh == null) {
            fresh = fetchSignedEndpoints(now, seenSeq, diag)
            if (fresh != null) freshSource = "fetch"
        }

        if (fresh != null) {
            ep = fresh.first
            epSource = freshSource
            // Seq and raw text are stored together, and only for an accepted set, so the cache
            // always holds text that passed the same checks.
            prefs.edit().putLong("ep_seq", fresh.first.seq).putString("ep_raw", fresh.second).apply()
        } else if (ep?.browserApi?.isNotEmpty() == true) {
            diag.add("keep_previous")
        } else {
            // 拿不到有效端点——hosts() 会用代码内置的兜底域名。
            epSource = "builtin"; diag.add("builtin")
        }
        // Entries keep the order in which the sources were tried, e.g.
        // "host=empty,cache=rollback:3<5,builtin".
        epDiag = diag.joinToString(",")
        epAt = System.currentTimeMillis()
        return ep
    }

    /** 依次从 SITE_BASES 拉取签名端点，校验 seq 防回滚。 */
    private fun fetchSignedEndpoints(now: Long, seenSeq: Long, diag: ArrayList<String>): Pair<Endpoints, String>? {
        // Bases are tried in list order and the first acceptable set returns at once, so later
        // bases are contacted only when earlier ones fail.
        for (base in SITE_BASES) {
            val baseHost = base.removePrefix("https://").substringBefore('/')
            try {
                val req = Request.Builder()
                    .url("$base/download/endpoints.json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "ExampleBrowser/endpoints")
                    .build()
                val r: Pair<Endpoints, String>? = client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    // The client does not follow redirects, so a 3xx is logged here as a failure
                    // like any other non-200 code.
                    if (resp.code != 200) { diag.add("fetch:$baseHost=${resp.code}"); null }
                    else {
                        val stored = unwrapStored(body)
                        val got = Endpoints.parse(stored, now, null, false)
                        // stored is null when the body is blank; both this case and a failed parse
                        // are logged under the same tag.
                        if (got == null || stored == null) {
                            diag.add("fetch:$baseHost=sig")
                            null
                        } else if (got.seq < seenSeq) {
                            diag.add("fetch:$baseHost=rollback")
                            null
                        } else if (got.browserApi.isEmpty()) {
                            diag.add("fetch:$baseHost=no_browser_api")
                            null
                        } else {
                            diag.add("fetch:$baseHost=ok:${got.seq}")
                            got to stored
                        }
                    }
                }
                if (r != null) return r
            } catch (e: Exception) { diag.add("fetch:$baseHost=${e.javaClass.simpleName}") }
        }
        return null
    }

    /**
     * 候选池 = 后台下发；无下发时用内置兜底；另加开发者补充的域名。
     * 排序：上次可用的域名置顶；3 分钟内失败过的排到最后（仍保留）。
     */
    fun hosts(kind: Kind): List<String> {
        val server = ep
        val serverList = when (kind) {
            Kind.API -> server?.browserApi ?: emptyList()
            Kind.ADS -> server?.adsApi ?: emptyList()
            Kind.CDN -> server?.adsCdn ?: emptyList()
        }
        val builtin = if (serverList.isEmpty()) when (kind) {
            Kind.API -> BUILTIN_BROWSER_API
            Kind.ADS -> BUILTIN_ADS_API
            Kind.CDN -> BUILTIN_ADS_CDN
        } else emptyList()

        // devHosts is called every time, so its entries can change between calls. distinct keeps
        // the first occurrence, so server entries come before builtin and developer duplicates.
        val pool = (serverList + builtin + devHosts()[kind].orEmpty()).distinct()
        val good = prefs.getString("good_${kind.key}", "") ?: ""
        // Example: pool [A,B,C] with good B gives [B,A,C]; a saved base that is no longer in the
        // pool is ignored.
        val ordered = (if (good in pool) listOf(good) else emptyList()) + pool.filter { it != good }
        val now = System.currentTimeMillis()
        // Example: if A failed 1 minute ago, [B,A,C] becomes [B,C,A], and after 3 minutes A
        // returns to its place. A base with no record compares as 0 and always stays alive.
        val alive = ordered.filter { (bad["${kind.key}$it"] ?: 0) <= now - 3 * 60 * 1000 }
        val dead = ordered.filter { (bad["${kind.key}$it"] ?: 0) > now - 3 * 60 * 1000 }
        return alive + dead
    }

    /**
     * 按候选域名顺序调用；签名被拒（bad_nonce/bad_sign/replay）时同域名重试 1 次，
     * 5xx 与网络错误换下一个域名。
     * @param path   请求路径
     * @param body   JSON body（POST 时发送，并参与签名）
     * @param raw    为 true 且状态 200 时返回原始字节而非文本
     */
    fun call(
        kind: Kind,
        method: String,
        path: String,
        body: String? = null,
        signed: Boolean = true,
        raw: Boolean = false,
    ): Resp {
        val candidates = hosts(kind)
        if (candidates.isEmpty()) throw NetException("no_hosts", kind)
        var lastErr: Exception? = null
        // For each base the inner loop runs at most twice: once normally, and once more only after
        // a 401 signature rejection.
        for ((i, base) in candidates.withIndex()) {
            var attempt = 0
            while (true) {
                try {
                    val b = Request.Builder()
                        .url(base + path)
                        .header("Accept", "application/json")
                        .header("User-Agent", "ExampleBrowser/" + safeVer())
                    if (signed) {
                        // Signing runs inside the loop, so the retry carries fresh headers; the
                        // query argument is always empty, and a missing body is signed as an empty
                        // string.
                        val headers = host.deviceSign(method, path, "", body ?: "")
                        for ((k, v) in headers) b.header(k, v)
                    }
                    if (method == "POST") {
                        val rb = (body ?: "").toRequestBody("application/json".toMediaType())
                        b.post(rb)
                    } else b.get()

                    // raw 且 200 时取原始字节；其余情况读文本。
                    var rawBytes: ByteArray? = null
                    var textBody = ""
                    val status: Int
                    val retryAfter: Long
                    client.newCall(b.build()).execute().use { r ->
                        status = r.code
                        // Only an integer number of seconds is read; any other form, or no header
                        // at all, gives 0.
                        retryAfter = r.header("Retry-After")?.toLongOrNull() ?: 0L
                        if (raw && r.code == 200) rawBytes = r.body?.bytes()
                        if (rawBytes == null) textBody = r.body?.string() ?: ""
                        // Thrown after the body is read, inside use, so the response is closed;
                        // the catch below then treats a 5xx like a network error and moves to the
                        // next base.
                        if (r.code >= 500) throw IOException("HTTP ${r.code}")
                    }
                    val resp = Resp(status, textBody, base, retryAfter, rawBytes)
                    // 签名被拒 → 同 host 重新签名重试 1 次
                    if (resp.status == 401 && signed && attempt == 0 && resp.errorCode in setOf("bad_nonce", "bad_sign", "replay")) {
                        attempt++
                        continue
                    }
                    // Any returned response, 4xx included, clears this base's failure mark and
                    // makes it the first candidate in later hosts calls for this Kind.
                    bad.remove("${kind.key}$base")
                    prefs.edit().putString("good_${kind.key}", base).apply()
                    return resp
                } catch (e: Exception) {
                    lastErr = e
                    break
                }
            }
            // The timestamp moves this base to the end of the hosts order for 3 minutes.
            bad["${kind.key}$base"] = System.currentTimeMillis()
            Log.w(TAG, "${kind.key}#$i ${lastErr?.javaClass?.simpleName} ${lastErr?.message}")
            // 回调异常不影响换源。
            try {
                // The reason is "timeout" for socket timeouts; otherwise it is the exception's
                // simple class name, e.g. "IOException" for a 5xx.
                onHostFail?.invoke(kind, i, if (lastErr is SocketTimeoutException) "timeout" else (lastErr?.javaClass?.simpleName ?: "network"))
            } catch (e: Exception) {
            }
        }
        // The message comes from the last base's error, so earlier failures show only in the log
        // and through onHostFail.
        throw NetException(lastErr?.message ?: "network", kind)
    }

    /** 某个候选域名调用失败时回调（kind、序号、原因）。 */
    var onHostFail: ((Kind, Int, String) -> Unit)? = null

    // Falls back to a fixed version string if reading BuildConfig throws.
    private fun safeVer(): String = runCatching { BuildConfig.VERSION_NAME }.getOrDefault("1.2.0")
}
