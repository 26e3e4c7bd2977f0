/*
 * Collects whitelisted app events and delivers them to PostHog batch endpoints and to GA4
 * Measurement Protocol, either directly or through relay hosts. Settings come from defaults() or
 * from a remote payload validated by cfgFrom. Device-stable IDs are HMAC-derived from rawId, and
 * bucket gives deterministic percentages for rollout and sampling. Tracker.track filters props
 * against SCHEMA, redacts strings, appends to two in-memory queues mirrored to files, and hands
 * saving and sending to one background thread. flushNow expires stale entries, sends PostHog
 * batches across hosts with backoff, then sends GA batches, then saves whatever is left.
 */
package com.velvavio.browser.ana

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 埋点：PostHog 批量上报 + GA4 Measurement Protocol，带落盘队列、采样与退避。
 */
object Ana {
    const val TAG = "SpAna"
    /**
     * Reported in every PostHog event as the $lib property.
     */
    const val LIB = "sample-ana"
    const val GA_HOST = "https://www.google-analytics.com"
    const val NS_URL = "6ba7b811-9dad-11d1-80b4-00c04fd430c8"

    // ── 默认配置 ──
    val DEFAULT_PH_HOSTS = listOf("https://k.host-a.example", "https://k.host-b.example", "https://res.host-c.example:2053")
    /**
     * Built-in settings, which are also the fallback for every field cfgFrom rejects: enabled at
     * 100% rollout, PostHog user sample s=1.0, C-tier rate r=0.25, GA sent directly, and relay
     * hosts equal to the PostHog hosts.
     */
    fun defaults() = Cfg(true, 100, DEFAULT_PH_HOSTS, "/k",
        String(AnaKeys.TOKEN), 1.0, 0.25, "direct", String(AnaKeys.GA_MID), String(AnaKeys.GA_SECRET),
        DEFAULT_PH_HOSTS, "/g/c")

    /**
     * s is the per-user PostHog sample rate and r is the extra per-impression rate for C-tier
     * events; cfgFrom keeps both inside [0,1].
     */
    data class Cfg(
        val on: Boolean, val pct: Int,
        val phHosts: List<String>, val phPath: String, val token: String, val s: Double, val r: Double,
        val gaMode: String, val gaMid: String, val gaSecret: String,
        val relayHosts: List<String>, val relayPath: String
    ) {
        // Serializes the settings in the payload shape cfgFrom reads; the GA host is always
        // written as GA_HOST because it is not configurable.
        fun toJson(): JSONObject = JSONObject()
            .put("on", on).put("pct", pct)
            .put("ph", JSONObject().put("hosts", JSONArray(phHosts)).put("path", phPath).put("token", token).put("s", s).put("r", r))
            .put("ga", JSONObject().put("mode", gaMode).put("host", GA_HOST)
                .put("mid", gaMid).put("secret", gaSecret).put("relay_hosts", JSONArray(relayHosts)).put("relay_path", relayPath))
    }

    private val HOST_RE = Regex("^https://[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+(:\\d{2,5})?$")
    /**
     * A remote token or measurement ID that fails these shapes turns analytics off in cfgFrom
     * instead of falling back to the default.
     */
    private val TOKEN_RE = Regex("^phc_[A-Za-z0-9]{20,64}$")
    private val MID_RE = Regex("^G-[A-Z0-9]{6,12}$")

    /** 远程配置覆盖默认值；任何校验失败 → 关（不抛）。 */
    fun cfgFrom(payload: JSONObject?): Cfg {
        val d = defaults()
        // A missing payload or a missing 'ana' object returns the enabled defaults; only an 'ana'
        // block that is present but invalid turns analytics off.
        val ana = payload?.optJSONObject("ana") ?: return d
        return try {
            val ph = ana.optJSONObject("ph"); val ga = ana.optJSONObject("ga")
            // optString returns an empty string for a missing key, so takeIf turns absence into
            // the default before validation.
            val token = ph?.optString("token")?.takeIf { it.isNotEmpty() } ?: d.token
            val gaMid = ga?.optString("mid")?.takeIf { it.isNotEmpty() } ?: d.gaMid
            val gaHost = ga?.optString("host")?.takeIf { it.isNotEmpty() } ?: GA_HOST
            // A bad token, a bad measurement ID, or any GA host other than GA_HOST keeps the
            // defaults but sets on=false.
            if (!TOKEN_RE.matches(token) || !MID_RE.matches(gaMid) || gaHost != GA_HOST)
                return d.copy(on = false)
            val gaModeRaw = ga?.optString("mode") ?: "direct"
            // A missing mode reads as an empty string and, like any unknown value, becomes
            // 'direct'.
            val gaMode = if (gaModeRaw in setOf("direct", "relay", "off")) gaModeRaw else "direct"
            // Paths that fail the pattern fall back. For example, '/k2' is kept, while '/K' or
            // '/abc/def' becomes '/k'.
            val path = ph?.optString("path") ?: "/k"; val phPath = if (path.matches(Regex("^/[a-z0-9]{1,8}$"))) path else "/k"
            val gaPath = ga?.optString("relay_path") ?: "/g/c"; val relayPath = if (gaPath.matches(Regex("^/[a-z0-9/]{1,12}$"))) gaPath else "/g/c"
            // Analytics stays on only if 'on' is not false and schema version 'v' is 1. pct is
            // clamped, so 150 becomes 100. s and r outside [0,1] are clamped, and NaN reverts to
            // the default. A secret shorter than 8 or longer than 64 characters keeps the default
            // secret.
            Cfg(ana.optBoolean("on", true) && ana.optInt("v", 1) == 1,
                ana.optInt("pct", 100).coerceIn(0, 100),
                hostsFrom(ph, "hosts", d.phHosts), phPath, token,
                (ph?.optDouble("s", 1.0) ?: 1.0).let { if (it.isNaN()) 1.0 else it.coerceIn(0.0, 1.0) },
                (ph?.optDouble("r", 0.25) ?: 0.25).let { if (it.isNaN()) 0.25 else it.coerceIn(0.0, 1.0) },
                gaMode, gaMid, ga?.optString("secret")?.takeIf { it.length in 8..64 } ?: d.gaSecret,
                hostsFrom(ga, "relay_hosts", d.relayHosts), relayPath)
        } catch (_: Exception) { d.copy(on = false) }
    }

    /**
     * Keeps only entries that match HOST_RE and caps the list at 8. Falls back to fb when the key
     * is absent or no entry survives.
     */
    private fun hostsFrom(o: JSONObject?, k: String, fb: List<String>): List<String> {
        val a = o?.optJSONArray(k) ?: return fb
        val v = (0 until a.length()).map { a.optString(it) }.filter { HOST_RE.matches(it) }.take(8)
        return v.ifEmpty { fb }
    }

    // ── ID 派生（HMAC-SHA256，按前缀区分用途）──
    private fun hmac(msg: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(AnaKeys.K, "HmacSHA256")) }.doFinal(msg.toByteArray())

    /**
     * Lowercase base32 alphabet; no padding characters are emitted.
     */
    private const val B32 = "abcdefghijklmnopqrstuvwxyz234567"
    /**
     * Shifts bytes into an accumulator and emits one character per 5 bits, zero-padding the final
     * partial group. For example, byte 0xff gives '7' from its top 5 bits, then '4' from its last
     * 3 bits shifted left by 2 (11100 = 28). A 32-byte HMAC yields 52 characters. The accumulator
     * overflows, which is harmless because only its low bits are read.
     */
    fun base32(b: ByteArray): String {
        val out = StringBuilder(); var acc = 0; var bits = 0
        for (x in b) { acc = (acc shl 8) or (x.toInt() and 0xff); bits += 8
            while (bits >= 5) { out.append(B32[(acc shr (bits - 5)) and 31]); bits -= 5 } }
        if (bits > 0) out.append(B32[(acc shl (5 - bits)) and 31])
        return out.toString()
    }

    /** distinct_id = 'a' + 25 位 base32；GA client_id = 十进制 hi.lo。 */
    fun aidFor(raw: String): String = "a" + base32(hmac("aid-v1:android:$raw")).take(25)
    /**
     * Uses a separate 'ga-v1' prefix, so the result differs from the PostHog ID built from the
     * same input. Reads the first two big-endian ints with the sign bit cleared, giving two
     * decimals each in 0..2147483647.
     */
    fun gaCidFor(raw: String): String {
        val h = hmac("ga-v1:android:$raw"); val bb = java.nio.ByteBuffer.wrap(h)
        return "${bb.int and 0x7fffffff}.${bb.int and 0x7fffffff}"
    }

    /** 稳定 ID 输入：android_id 为空、全 0 或为固定无效值时，改用落盘的随机 raw-id。 */
    @Volatile private var rawId: String? = null
    /**
     * Prefers ANDROID_ID. Otherwise it reuses or creates an 'r'-prefixed random UUID in the
     * ana_rid file. If writing that file fails, the random value lasts only for this process.
     */
    fun rawId(ctx: Context): String = rawId ?: run {
        val BROKEN_ANDROID_ID = "9774d56d682e549c" // 跳过的固定 android_id 值
        // An exception from the settings lookup is treated like an absent ID.
        val fromIds = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Exception) { null }
            ?.takeIf { it.isNotEmpty() && it != BROKEN_ANDROID_ID && it.any { c -> c != '0' } }
        val r = fromIds ?: run {
            val f = File(ctx.filesDir, "ana_rid")
            (try { f.readText().trim() } catch (_: Exception) { "" }).ifEmpty {
                ("r" + java.util.UUID.randomUUID()).also { try { f.writeText(it) } catch (_: Exception) {} }
            }
        }
        r.also { rawId = it }
    }
    /**
     * Both IDs come from the same raw input, so they stay stable across launches as long as rawId
     * does.
     */
    fun aid(ctx: Context): String = aidFor(rawId(ctx))
    fun gaCid(ctx: Context): String = gaCidFor(rawId(ctx))

    /** 本地确定性分桶（[0,10000)）：sha256(key)[0:4] 大端 % 10000。 */
    fun bucket(key: String): Int {
        // Reads the first four digest bytes as an unsigned big-endian value. For example, bytes 00
        // 00 27 10 give 10000, which maps to bucket 0. A given key always lands in the same
        // bucket, which enabled() and the sampling in track depend on.
        val h = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        val v = ((h[0].toInt() and 0xff) shl 24) or ((h[1].toInt() and 0xff) shl 16) or
                ((h[2].toInt() and 0xff) shl 8) or (h[3].toInt() and 0xff)
        // Widening with the mask avoids a negative remainder when the top byte's high bit is set.
        return ((v.toLong() and 0xffffffffL) % 10000).toInt()
    }

    // ── 设置 / 落盘上下文 ──────────────────────────────────────────────────
    fun optedOut(ctx: Context): Boolean { val f = File(ctx.filesDir, "ana_optout"); return f.exists() }
    /**
     * The marker file's presence is the opt-out flag; flushNow checks it and wipes both queues and
     * their files.
     */
    fun setOptOut(ctx: Context, off: Boolean) {
        val f = File(ctx.filesDir, "ana_optout")
        if (off) { try { f.createNewFile() } catch (_: Exception) {} } else f.delete()
    }

    fun writeCtx(ctx: Context, o: JSONObject) { try { File(ctx.filesDir, "ana_ctx.json").writeText(o.toString()) } catch (_: Exception) {} }
    /**
     * Errors are swallowed, so a missing or corrupt context file reads as an empty object and its
     * fields are simply omitted from events.
     */
    fun readCtx(ctx: Context): JSONObject = try { JSONObject(File(ctx.filesDir, "ana_ctx.json").readText()) } catch (_: Exception) { JSONObject() }

    // ── 设备字段（枚举值，失败填默认）──
    fun carrierOf(mccmnc: String?): String {
        // An empty or null code means no SIM operator; unrecognized codes map to 'other'.
        if (mccmnc.isNullOrEmpty()) return "none"
        return when (mccmnc) {
            "46000", "46002", "46004", "46007", "46008", "46013" -> "cm"  // 移动
            "46001", "46006", "46009" -> "cu"                              // 联通
            "46003", "46005", "46011" -> "ct"                              // 电信
            else -> "other"
        }
    }
    @Suppress("DEPRECATION")
    fun carrier(ctx: Context): String = try { carrierOf((ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator) } catch (_: Exception) { "none" }

    /**
     * Transports are checked in order, so a network reporting both Wi-Fi and cellular counts as
     * 'wifi'. No active network gives 'other'.
     */
    fun net(ctx: Context): String = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val c = cm.getNetworkCapabilities(cm.activeNetwork)
        when { c == null -> "other"; c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
               c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
               c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"; else -> "other" }
    } catch (_: Exception) { "other" }

    /**
     * True if any known network carries the VPN transport, not only the active one.
     */
    fun vpnOn(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    } catch (_: Exception) { false }

    // ── UUIDv7（随机）/ UUIDv5（稳定派生）──
    private val rnd = java.security.SecureRandom()
    /**
     * Writes the 48-bit millisecond timestamp big-endian over random bytes 0–5. Then it sets
     * version 7 in byte 6's high nibble and the variant bits in byte 8, so the IDs sort by
     * creation time.
     */
    fun uuid7(): String {
        val ts = System.currentTimeMillis(); val b = ByteArray(16); rnd.nextBytes(b)
        for (i in 0 until 6) b[i] = (ts shr (40 - 8 * i)).toByte()
        b[6] = ((b[6].toInt() and 0x0f) or 0x70).toByte(); b[8] = ((b[8].toInt() and 0x3f) or 0x80).toByte()
        return fmtUuid(b)
    }
    /**
     * Hex-encodes 16 bytes and inserts dashes in the 8-4-4-4-12 layout.
     */
    private fun fmtUuid(b: ByteArray): String { val h = b.joinToString("") { "%02x".format(it) }
        return "${h.substring(0,8)}-${h.substring(8,12)}-${h.substring(12,16)}-${h.substring(16,20)}-${h.substring(20)}" }
    /** uuid5(NS, name)，SHA-1。 */
    fun uuid5(ns: String, name: String): String {
        // Hashes the namespace's 16 bytes followed by the UTF-8 name. The first 16 digest bytes
        // get version 5 and the variant bits, so equal inputs always give the same ID.
        val bb = java.nio.ByteBuffer.allocate(16); val n = UUID.fromString(ns)
        bb.putLong(n.mostSignificantBits); bb.putLong(n.leastSignificantBits)
        val h = MessageDigest.getInstance("SHA-1").digest(bb.array() + name.toByteArray())
        val id = h.copyOf(16); id[6] = ((id[6].toInt() and 0x0f) or 0x50).toByte(); id[8] = ((id[8].toInt() and 0x3f) or 0x80).toByte()
        return fmtUuid(id)
    }
    /** 广告事件 ID 的 UUIDv5 命名空间。 */
    val NS_AD: String by lazy { uuid5(NS_URL, "https://vendor.example/ns/ad-event") }
    /**
     * Joins the four fields with '|'. Identical arguments give an identical ID, so passing it as
     * track's uuid lets the PostHog queue drop a repeated report of the same ad event.
     */
    fun adEvId(reqId: String, imp: String, adOrTag: String, type: String) = uuid5(NS_AD, "$reqId|$imp|$adOrTag|$type")

    // ── 脱敏：字符串属性命中任一模式即整体替换为 [redacted] ──
    private val RED = listOf(
        Regex("://"), Regex("www\\.", RegexOption.IGNORE_CASE), Regex("@"),
        Regex("[A-Za-z0-9-]+\\.[A-Za-z]{2,}"),               // 域名形
        Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"),              // IPv4
        Regex("[0-9a-fA-F]{1,4}(:[0-9a-fA-F]{0,4}){2,7}"),    // IPv6
        Regex("\\d{8,}")                                      // 长数字串
    )
    fun clean(v: String): String = if (RED.any { it.containsMatchIn(v) }) "[redacted]" else v.take(100)

    // ID 类属性只接受十六进制形式（可带 :后缀），不符合则丢弃。
    val ID_KEYS = setOf("ad_ev_id", "ad_imp_key")
    /**
     * Allows lowercase hex and dashes, 8–64 characters, optionally followed by ':' and up to 16
     * hex characters. An uppercase UUID fails, so the property is dropped rather than redacted.
     */
    private val ID_RE = Regex("^[0-9a-f-]{8,64}(:[0-9a-f]{0,16})?$")

    // ── 广告通用属性 ──
    val AD_PROPS = setOf("network", "ad_ev_id", "ad_imp_key", "slot", "src", "layer", "ad_type", "ad_class", "category",
        "ad_id", "line_item_id", "campaign_id", "tag_id", "network_id", "ctx", "pick", "tile_pos")

    // ── 事件白名单：name → (档位, 可发属性集)，不在表中的事件直接丢弃 ──
    val SCHEMA: Map<String, Pair<Char, Set<String>>> = mapOf(
        // ── 广告 ──
        "ad_request" to ('C' to setOf("slot", "ctx", "fill", "win_src", "win_layer", "ms", "source", "ad_imp_key")),
        "ad_render" to ('C' to AD_PROPS), "ad_view" to ('C' to AD_PROPS + "view_ms"),
        "ad_click" to ('A' to AD_PROPS + "over_cap"), "ad_nofill" to ('C' to AD_PROPS + "reason"),
        "ad_load_fail" to ('A' to AD_PROPS + setOf("host_idx", "code")),
        "ad_skip" to ('C' to AD_PROPS), "ad_close" to ('C' to AD_PROPS), "ad_hide" to ('C' to AD_PROPS),
        "ad_reward_start" to ('B' to AD_PROPS + "rewards_today"),
        "ad_reward_complete" to ('A' to AD_PROPS + setOf("reward_mb", "rewards_today")),
        "ad_policy_violation" to ('A' to setOf("slot", "ad_id", "reason")),
        "ad_blocked" to ('A' to setOf("slot", "tag_id", "kind")),
        // ── 浏览器 ──
        "browser_open" to ('B' to setOf("entry", "b_tier", "cold")),
        "browser_session_end" to ('B' to setOf("duration_s", "pages_ok", "pages_fail", "tabs_max", "incognito_used", "mode", "saver_on", "saver_imgs", "blocked")),
        "browser_quota_exhausted" to ('A' to setOf("b_tier", "limit_mb", "bonus_mb")),
        "browser_upsell_show" to ('B' to setOf("from")),
        "upgrade_click" to ('A' to setOf("from", "ad_views_today", "house_views_today", "ad_clicks_today", "rewards_today")),
        "browser_core_error" to ('A' to setOf("reason")),
        "ads_proc_exit" to ('A' to setOf("reason", "status", "importance", "pss_mb", "rss_mb", "desc", "ago_s", "b_tier")),
        "browser_checkin_view" to ('B' to setOf("from", "b_tier", "eligible", "reason", "done_today", "streak")),
        "browser_checkin" to ('A' to setOf("from", "b_tier", "ok", "code", "mb", "bonus_mb", "streak", "already")),
        "browser_saver_toggle" to ('A' to setOf("key", "on", "mode", "b_tier")),
        "browser_tile_click" to ('B' to setOf("pos", "kind", "site")),
        "browser_quota_action" to ('A' to setOf("action", "b_tier")),
        "browser_feature" to ('A' to setOf("feature", "action", "b_tier", "ok", "reason", "sdk"))
    )

    // 不发往 GA 的事件。
    val NO_GA = setOf("ads_proc_exit", "browser_upsell_show", "browser_core_error",
        "ad_policy_violation", "ad_blocked")

    // ── ISO8601（UTC）──
    private val isoFmt = ThreadLocal.withInitial {
        // SimpleDateFormat is not thread-safe, so each thread gets its own instance; output is UTC
        // with milliseconds.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
    fun iso(ms: Long) = isoFmt.get()!!.format(java.util.Date(ms))

    @Volatile private var tracker: Tracker? = null
    /** 单例获取；ctx 取 applicationContext。 */
    fun tracker(ctx: Context): Tracker = tracker ?: synchronized(this) {
        // Double-checked initialization under the object's lock. Only the application context is
        // kept, so the tracker does not retain an Activity.
        tracker ?: Tracker(ctx.applicationContext).also { tracker = it }
    }

    /**
     * Owns the two event queues and one daemon worker thread that loads, saves and sends.
     */
    class Tracker(private val ctx: Context) {
        /**
         * A single thread serializes load, save and flush work, so the initial load finishes
         * before any later save can overwrite the files.
         */
        private val io = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "sp-ana").apply { isDaemon = true } }
        /**
         * Neither retries nor redirects are followed: a 3xx comes back as its status code and
         * counts as a failed host in sendPh. Each request is bounded by the 14 s call timeout.
         */
        private val http = OkHttpClient.Builder().proxy(java.net.Proxy.NO_PROXY) // 直连，不走系统代理
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(14, TimeUnit.SECONDS).retryOnConnectionFailure(false).followRedirects(false).build()
        private val phFile = File(ctx.filesDir, "ana_q_b.json")   // PostHog 持久队列
        private val gaFile = File(ctx.filesDir, "ana_gq_b.json")  // GA 持久队列
        /**
         * Each queue is guarded by synchronizing on the list itself.
         */
        private val ph = ArrayList<JSONObject>(); private val ga = ArrayList<JSONObject>()

        /**
         * Callers may replace this, for example with cfgFrom output; track and the send loops read
         * the current value each time.
         */
        @Volatile var cfg = defaults()
        /** 上报携带的应用版本号。 */
        @Volatile var appVersion = ""
        /**
         * A non-empty value is copied into each PostHog event as b_tier.
         */
        @Volatile var bTier = ""
        /** 会话 ID（UUIDv7，30 分钟无活动轮换）。 */
        var sessionId = Ana.uuid7(); private set
        /**
         * GA session_id in seconds; it is reset together with sessionId on rotation.
         */
        private var gaSession = System.currentTimeMillis() / 1000
        private var lastActive = System.currentTimeMillis()
        /**
         * goodHost is the last PostHog host that accepted a batch. gaRelay is set after three
         * consecutive direct GA network failures and is never cleared by this class.
         */
        private var goodHost = ""; private var gaNetFails = 0; private var gaRelay = false
        /**
         * phBackoffUntil is the absolute time before which flushNow skips PostHog; phBackoff is
         * the current delay.
         */
        private var phBackoffUntil = 0L; private var phBackoff = 0L
        @Volatile var debugLog = false

        private val aid by lazy { Ana.aid(ctx) }
        private val gaCid by lazy { Ana.gaCid(ctx) }

        private fun loadFile(f: File, into: ArrayList<JSONObject>) {
            // Appends rather than replaces, so events tracked before the load runs are kept
            // alongside those from the file. A parse error keeps whatever was added up to that
            // point.
            try { val a = JSONArray(f.readText()); for (i in 0 until a.length()) into.add(a.getJSONObject(i)) } catch (_: Exception) {}
        }
        private fun load() { synchronized(ph) { loadFile(phFile, ph) }; synchronized(ga) { loadFile(gaFile, ga) } }
        /**
         * Each queue is written while its lock is held, so a concurrent track cannot change it
         * during serialization.
         */
        private fun save() {
            try { synchronized(ph) { phFile.writeText(JSONArray(ph).toString()) } } catch (_: Exception) {}
            try { synchronized(ga) { gaFile.writeText(JSONArray(ga).toString()) } } catch (_: Exception) {}
        }

        /**
         * The periodic flush catches throwables because one that escapes a fixed-delay task
         * cancels all its later runs.
         */
        init {
            // Submitted first, so the load runs before any save or flush queued afterwards.
            io.execute { load() }
            // 每 60s 定期 flush，队列未攒够阈值时也能周期性发送。
            io.scheduleWithFixedDelay({ try { flushNow() } catch (_: Throwable) {} }, 60, 60, TimeUnit.SECONDS)
        }

        /**
         * Rollout compares bucket modulo 100 with pct: pct=0 excludes everyone, and pct=25 keeps
         * users whose bucket ends in 00–24. It is evaluated on every track, so opting out takes
         * effect immediately.
         */
        fun enabled(): Boolean = cfg.on && !optedOut(ctx) && (bucket("pct:$aid") % 100 < cfg.pct)
        fun touchSession(): Boolean {
            // Rotation happens only here, after a gap of more than 30 minutes. track refreshes
            // lastActive but never rotates, so callers must call this for new sessions to start.
            val now = System.currentTimeMillis(); val rotated = now - lastActive > 30 * 60_000L
            // Clearing oncePer lets once() fire again in the new session.
            if (rotated) { sessionId = Ana.uuid7(); gaSession = now / 1000; synchronized(oncePer) { oncePer.clear() } }
            lastActive = now; return rotated
        }
        private val oncePer = HashSet<String>()
        /**
         * True only the first time a key is seen in the current session.
         */
        fun once(key: String): Boolean = synchronized(oncePer) { oncePer.add(key) }  // 每会话一次闸

        /** 记录事件：只保留白名单中的事件与属性；uuid 作幂等键，impKey 参与 C 档采样。 */
        fun track(name: String, props: Map<String, Any?>, uuid: String? = null, impKey: String? = null) {
            // Events not in SCHEMA are dropped before the enabled check.
            val entry = SCHEMA[name] ?: run { if (debugLog) Log.w(TAG, "drop unknown event $name"); return }
            if (!enabled()) return
            lastActive = System.currentTimeMillis()
            // 按声明逐字段过：不在表=拒绝，ID 闸/脱敏在此
            val p = JSONObject()
            for ((k, rawV) in props) {
                // Keys not declared for this event are skipped, and so are null values.
                if (k !in entry.second || rawV == null) continue
                // ID keys skip redaction: a matching string is stored unchanged, and anything else
                // is dropped.
                if (k in ID_KEYS) { val s = rawV.toString(); if (ID_RE.matches(s)) p.put(k, s); continue }
                // Float becomes Double and other Number types become Long, so a BigDecimal 2.7 is
                // sent as 2. Every other non-boolean value goes through clean.
                when (rawV) {
                    is Boolean, is Int, is Long -> p.put(k, rawV)
                    is Double -> p.put(k, rawV); is Float -> p.put(k, rawV.toDouble()); is Number -> p.put(k, rawV.toLong())
                    else -> p.put(k, clean(rawV.toString()))
                }
            }
            val now = System.currentTimeMillis()
            // GA4：不在 NO_GA 中的事件进队（最多 20 个参数，队列上限 500）
            if (cfg.gaMode != "off" && name !in NO_GA) {
                // GA receives the filtered props before the PostHog system fields are added. Only
                // the first 20 keys in iteration order are copied, plus session_id and
                // engagement_time_msec.
                val gp = JSONObject(); val it = p.keys()
                var n = 0; while (it.hasNext() && n < 20) { val k = it.next(); gp.put(k, p.get(k)); n++ }
                gp.put("session_id", gaSession).put("engagement_time_msec", 1)
                synchronized(ga) {
                    ga.add(JSONObject().put("name", name).put("params", gp).put("timestamp_micros", now * 1000))
                    // Once more than 500 GA events are queued, the oldest are dropped first.
                    while (ga.size > 500) ga.removeAt(0)
                }
            }
            // PostHog 采样：A 档全发；B 档按用户采样；C 档再按 impKey 采样
            var s = cfg.s; val r = cfg.r
            // Per-user sampling: with s=0.5, a user is sampled when bucket("s:"+aid) < 5000, so
            // the same users are always in the sample.
            var sampled = bucket("s:$aid") < s * 10000
            // A forces full sampling. C multiplies s by r, so s_rate reports the combined rate,
            // for example 1.0 × 0.25 = 0.25.
            when (entry.first) { 'A' -> { s = 1.0; sampled = true }; 'B' -> {}; else -> s *= r }
            // C events also need bucket("r:"+impKey) < r×10000. With r=0.25 about a quarter of
            // impression keys pass, and all events of one impression share the outcome. Without
            // impKey, a fresh uuid7 makes the draw per event.
            var impSampled = sampled
            when (entry.first) {
                'A' -> impSampled = true
                'B' -> {}
                else -> impSampled = sampled && bucket("r:${impKey ?: Ana.uuid7()}") < r * 10000
            }
            if (impSampled) {
                // Only sampled events get these system and device fields; the GA entry was already
                // queued without them.
                p.put("\$process_person_profile", false).put("\$geoip_disable", true).put("\$session_id", sessionId)
                    .put("\$lib", LIB).put("\$lib_version", "1").put("\$app_version", appVersion)
                    .put("\$os", "Android").put("\$os_version", android.os.Build.VERSION.RELEASE)
                    .put("platform", "android").put("carrier", carrier(ctx)).put("net", net(ctx))
                    .put("vpn_on", vpnOn(ctx)).put("lang", "zh-CN").put("ana_tier", entry.first.toString())
                    .put("s_rate", s).put("ana_v", 1)
                // Context values are added only when valid; uid_h must be 'u' followed by 24
                // lowercase hex characters.
                val cx = readCtx(ctx); cx.optString("tier").takeIf { it.isNotEmpty() }?.let { p.put("tier", it) }
                cx.optString("uid_h").takeIf { it.matches(Regex("^u[0-9a-f]{24}$")) }?.let { p.put("uid_h", it) }
                if (bTier.isNotEmpty()) p.put("b_tier", bTier)
                val ev = JSONObject().put("event", name).put("distinct_id", aid)
                    .put("uuid", uuid ?: Ana.uuid7()).put("timestamp", iso(now)).put("properties", p)
                synchronized(ph) {
                    // An event whose uuid is already queued is ignored, so sending again with the
                    // same uuid does not duplicate it.
                    if (ph.none { it.optString("uuid") == ev.optString("uuid") }) ph.add(ev)   // uuid 去重
                    // 上限驱逐：优先丢非 A 档
                    while (ph.size > 1000) {
                        // Above 1000 events, the oldest non-A event is evicted; the oldest A event
                        // goes only when every queued event is tier A.
                        val ci = ph.indexOfFirst { it.optJSONObject("properties")?.optString("ana_tier") != "A" }
                        ph.removeAt(if (ci >= 0) ci else 0)
                    }
                }
            }
            if (debugLog) Log.i(TAG, "track $name ph=$impSampled")
            // Saves after every event. A tier-A event, or a queue of 30 or more, triggers an
            // immediate flush on the worker.
            io.execute { save(); if (entry.first == 'A' || synchronized(ph){ph.size} >= 30) flushNow() }
        }

        fun flushAsync() { io.execute { try { flushNow() } catch (_: Throwable) {} } }

        /**
         * Synchronized on the tracker, so a direct caller and the worker cannot send the same
         * batch concurrently.
         */
        @Synchronized
        fun flushNow() {
            // Opting out discards both queues and deletes their files instead of sending.
            if (optedOut(ctx)) { synchronized(ph){ph.clear()}; synchronized(ga){ga.clear()}; phFile.delete(); gaFile.delete(); return }
            val now = System.currentTimeMillis()
            // PostHog events older than 7 days are dropped; an unparsable timestamp counts as now,
            // so such an event is kept.
            synchronized(ph) { ph.removeAll { now - ((parseIso(it.optString("timestamp")) ?: now)) > 7 * 86_400_000L } }
            // GA events older than 71 hours (3 days minus 1 hour) are dropped.
            synchronized(ga) { ga.removeAll { now - it.optLong("timestamp_micros") / 1000 > 3 * 86_400_000L - 3_600_000L } }
            // Backoff skips only PostHog; GA is still attempted.
            if (now >= phBackoffUntil) sendPh()
            sendGa()
            save()
        }
        private fun parseIso(s: String): Long? = try { Ana.isoFmt.get()!!.parse(s)?.time } catch (_: Exception) { null }

        /**
         * Returns the HTTP status; network errors throw, and the callers map them to -1.
         */
        private fun post(url: String, body: String): Int =
            http.newCall(Request.Builder().url(url).header("User-Agent", "SampleVPN/$appVersion (Android)")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            ).execute().use { it.code }

        private fun sendPh() {
            while (true) {
                // Sends at most 50 events per request and loops until the queue is empty or a
                // batch fails on every host.
                val batch = synchronized(ph) { ph.take(50).toList() }.ifEmpty { return }
                val body = JSONObject().put("api_key", cfg.token)
                    .put("sent_at", iso(System.currentTimeMillis())).put("batch", JSONArray(batch)).toString()
                // The last accepting host is tried first, then the rest in configured order; a
                // goodHost that is no longer configured is ignored.
                val order = if (cfg.phHosts.contains(goodHost)) listOf(goodHost) + cfg.phHosts.filter { it != goodHost } else cfg.phHosts
                var ok = false
                for (h in order) {
                    val code = try { post("$h${cfg.phPath}/batch/", body) } catch (e: Exception) { if (debugLog) Log.w(TAG, "ph ${hostIdx(h)} ${e.javaClass.simpleName}"); -1 }
                    // A 2xx, or any 4xx other than 429 and 403, removes the batch, so a rejected
                    // batch is not retried indefinitely. 429, 403, 3xx, 5xx and exceptions move on
                    // to the next host.
                    if (code in 200..299 || (code in 400..499 && code != 429 && code != 403)) {
                        // Removal matches the batch's own objects, so events added while the
                        // request was in flight remain queued.
                        goodHost = h; ok = true; synchronized(ph) { ph.removeAll(batch.toSet()) }
                        phBackoff = 0
                        if (debugLog) Log.i(TAG, "ph sent ${batch.size} via ${hostIdx(h)} -> $code")
                        break
                    }
                }
                if (!ok) {
                    // After a batch fails on every host, the delay grows 30 s, 60 s, 120 s and so
                    // on up to 600 s; a success resets it to 0.
                    phBackoff = if (phBackoff == 0L) 30_000 else minOf(phBackoff * 2, 600_000)
                    phBackoffUntil = System.currentTimeMillis() + phBackoff
                    return
                }
            }
        }
        private fun hostIdx(h: String) = cfg.phHosts.indexOf(h)

        private fun sendGa() {
            // With GA off, queued GA events are discarded rather than kept.
            if (cfg.gaMode == "off") { synchronized(ga){ga.clear()}; return }
            while (true) {
                val batch = synchronized(ga) { ga.take(25).toList() }.ifEmpty { return }
                val useRelay = cfg.gaMode == "relay" || gaRelay
                val events = JSONArray()
                // Each event is copied before send_path is added. Queued objects therefore stay
                // unchanged, and removeAll below still matches them by identity.
                for (e in batch) { val c = JSONObject(e.toString())
                    c.getJSONObject("params").put("send_path", if (useRelay) "relay" else "direct"); events.put(c) }
                val cx = readCtx(ctx)
                val up = JSONObject().put("platform", JSONObject().put("value", "android"))
                    .put("app_ver", JSONObject().put("value", appVersion))
                    .put("carrier", JSONObject().put("value", carrier(ctx)))
                cx.optString("tier").takeIf { it.isNotEmpty() }?.let { up.put("tier", JSONObject().put("value", it)) }
                // client_id is the HMAC-derived gaCid, and each user property is wrapped as an
                // object with a "value" field.
                val body = JSONObject().put("client_id", gaCid).put("user_properties", up).put("events", events).toString()
                var ok = false
                if (useRelay) {
                    // Relay hosts are tried in order, and only a 2xx counts as delivered.
                    for (h in cfg.relayHosts) {
                        val code = try { post("$h${cfg.relayPath}", body) } catch (_: Exception) { -1 }
                        if (code in 200..299) { ok = true; break }
                    }
                } else {
                    ok = try {
                        val code = post("$GA_HOST/mp/collect?measurement_id=${cfg.gaMid}&api_secret=${cfg.gaSecret}", body)
                        // Any response resets the failure count. A 2xx or 4xx counts as delivered,
                        // so a rejected batch is removed, while a 5xx leaves it queued.
                        gaNetFails = 0; code in 200..299 || code in 400..499
                    } catch (e: Exception) {
                        // Three consecutive exceptions switch later batches to the relay hosts.
                        if (++gaNetFails >= 3) gaRelay = true
                        if (debugLog) Log.w(TAG, "ga direct ${e.javaClass.simpleName}")
                        false
                    }
                }
                if (debugLog) Log.i(TAG, "ga ${if (useRelay) "relay" else "direct"} ${batch.size} ok=$ok")
                // A failed batch ends the loop and stays queued for the next flush.
                if (!ok) return
                synchronized(ga) { ga.removeAll(batch.toSet()) }
            }
        }
    }
}
