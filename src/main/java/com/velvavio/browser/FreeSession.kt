/*
 * Keeps the free-mode session state and makes the control-plane calls behind it. start sends
 * /session through postSession, and applySession copies the signed and plain parts of the response
 * into volatile fields. refreshQuota, loadConfig, loadBlocklist, checkin and bookmarks later read
 * or update those fields. A SharedPreferences file per suffix persists did, tier, vdl_unl, cfg_raw
 * and one seq_<kind> mark for each signed payload kind, and older payloads are checked against
 * those marks. Calls that need a did return early or throw no_did until a did is loaded from prefs
 * or received from /session.
 */
package com.velvavio.browser

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.velvavio.browser.ana.AnaBrowser
import com.velvavio.browser.crypto.Signed

import org.json.JSONArray
import org.json.JSONObject

/**
 * 免费模式会话状态：只管 /session、/quota、/config、/blocklist、/checkin、/bookmarks、/prefs、/event
 * 这些控制面调用。调用失败抛 [SessionException]（带 code）。
 */
class FreeSession(ctx: Context, private val net: BrowserNet, private val host: BrowserHost, suffix: String = "") {
    /**
     * The file name is "ycb_session" plus suffix, so an empty suffix makes the did fallback below
     * read this same file.
     */
    private val prefs = ctx.getSharedPreferences("ycb_session$suffix", Context.MODE_PRIVATE)

    // 按 suffix 分档持久化；带 suffix 的档自身没有 did 时沿用默认档 ycb_session 的 did
    @Volatile var did: String = prefs.getString("did", "")?.takeIf { it.isNotEmpty() || suffix.isEmpty() }
        ?: ctx.getSharedPreferences("ycb_session", Context.MODE_PRIVATE).getString("did", "") ?: ""
        /**
         * Only applySession reassigns did, and only with a well-formed value. With an empty suffix
         * an empty stored did passes takeIf and stays empty.
         */
        private set
    /**
     * An empty cached tier makes both isPaidTier and isFree false until a response sets it.
     */
    @Volatile var tier: String = prefs.getString("tier", "") ?: ""   // 缓存档位，以 server 为准
        private set
    /**
     * Set from each /session response, defaulting to "none". start treats any value other than
     * "ok" as an assert that was not accepted.
     */
    @Volatile var assertStatus: String = "none"; private set
    // VDL 解锁：仅当本次 assert 被接受且其 payload 的 did 与本机一致时为真，并持久化
    @Volatile var vdlUnlimited: Boolean = prefs.getBoolean("vdl_unl", false); private set
    @Volatile var uuid: String = ""; private set
    @Volatile var credExp: Long = 0; private set
    /**
     * Null when the response has no nodes block or NodeList.open throws SecurityException.
     */
    @Volatile var nodes: NodeList? = null; private set
    @Volatile var speedMbps: Int = 2; private set
    @Volatile var quota: Quota? = null; private set
    @Volatile var adSlots: Set<String> = emptySet(); private set
    @Volatile var adsEnabled: Boolean = false; private set
    /**
     * Replaced only when a response carries an upsell block; otherwise the previous one is kept.
     */
    @Volatile var upsell: JSONObject = JSONObject(); private set
    /**
     * Example: server_time 1000 against a local 990 gives 10, and now() then adds 10.
     */
    @Volatile var serverSkew: Long = 0; private set         // server_time - 本地时间（秒）
    @Volatile var cfg: BrowserCfg = BrowserCfg.fallback(); private set

    /** 付费档层：paid 或 trial。 */
    val isPaidTier: Boolean get() = tier == "paid" || tier == "trial"
    /** 免费档层：anon / free / limited。 */
    val isFree: Boolean get() = tier == "anon" || tier == "free" || tier == "limited"
    /** 当前可信时间（秒，本地时间 + serverSkew），验签的"now"也用这个。 */
    fun now(): Long = System.currentTimeMillis() / 1000 + serverSkew

    /**
     * applySession overwrites these, while refreshQuota only raises them. configCurrent combines
     * them: cfgSeq 3 with adsCfgSeq 7 needs a cached seq of at least 300007.
     */
    @Volatile var cfgSeq: Long = 0; private set
    @Volatile var adsCfgSeq: Long = 0; private set
    @Volatile var sessionAt: Long = 0; private set       // 最近一次 /session 响应时间（ms）
    /**
     * The queue lives in memory only and is guarded by synchronizing on the list itself.
     */
    private val events = java.util.ArrayList<JSONObject>()
    private fun maxSeq(kind: String) = prefs.getLong("seq_$kind", 0L)
    /**
     * A persisted high-water mark per kind. A lower or equal value is ignored, so the mark never
     * goes down.
     */
    private fun setSeq(kind: String, s: Long) { if (s > maxSeq(kind)) prefs.edit().putLong("seq_$kind", s).apply() }

    /**
     * /session。wantAssert 且已有 did 时带 [BrowserHost.accountAssert] 取得的 assert：
     *   · assert_* 错误时去掉 assert 重试一次；
     *   · assert 未带上或未被接受时，强制重取一次 assert 再发，此次的 assert_* 错误被忽略。
     */
    fun start(
        caps: JSONObject, ageOk: Boolean?, hide: List<String>, netType: String,
        wantAssert: Boolean,
    ): JSONObject {
        // Any exception from the accessor becomes null, and the session then goes ahead without an
        // assert.
        var assert: JSONObject? =
            if (wantAssert && did.isNotEmpty()) try { host.accountAssert(did, false) } catch (_: Exception) { null }
            else null
        // Stays true even after assert is cleared below, and becomes the force flag for the second
        // fetch.
        val sent = assert != null
        val r = try {
            postSession(caps, ageOk, hide, netType, assert)
        } catch (e: SessionException) {
            // Clearing assert here makes the check below request a fresh one, forced since one was
            // sent.
            if (assert != null && e.code.startsWith("assert_")) postSession(caps, ageOk, hide, netType, null).also { assert = null }
            else throw e
        }
        // The force flag is true only when an assert was sent but not accepted or was rejected with
        // an assert_* error; an assert_* error on this attempt falls back to the first response.
        if (wantAssert && (assert == null || assertStatus != "ok") && did.isNotEmpty()) {
            // Example: an assert was sent and the reply says assert_status "expired", so a forced
            // assert is fetched. If no assert was obtained at first, a plain one is requested
            // again.
            val forced = try { host.accountAssert(did, sent) } catch (_: Exception) { null }
            if (forced != null) try {
                // A successful retry has already run applySession again, so its values replace
                // those from the first response.
                return postSession(caps, ageOk, hide, netType, forced)
            } catch (e: SessionException) { if (!e.code.startsWith("assert_")) throw e }
        }
        // Returned when no retry happened, the accessor failed, or the retry failed with assert_*.
        // A failed post throws before applySession, so the state still matches r.
        return r
    }

    private fun postSession(caps: JSONObject, ageOk: Boolean?, hide: List<String>, netType: String, assert: JSONObject?): JSONObject {
        val fp = host.fingerprint()
        val body = JSONObject().put("fp", fp).put("app_ver", host.appVersion())
            .put("caps", caps).put("hide", JSONArray(hide)).put("net", netType)
        if (did.isNotEmpty()) body.put("did", did)
        if (assert != null) body.put("assert", assert)
        // Null is sent as JSON null, because JSONObject.put with a null value would remove the key
        // instead.
        body.put("age_ok", if (ageOk == null) JSONObject.NULL else ageOk)
        Beta.token(fp)?.let { body.put("beta", it) }   // 有 beta 令牌才带
        val r = net.call(BrowserNet.Kind.API, "POST", "/b/v1/session", body.toString())
        val j = r.json
        // A failed response throws before any field is changed.
        if (!r.ok || j == null) throw err(r)
        applySession(j)
        // All three must hold. The did checked is the one applySession may just have updated.
        setVdlUnlimited(assert != null && assertStatus == "ok" && assert.assertVdlUnl(did))
        return j
    }

    private fun setVdlUnlimited(v: Boolean) { vdlUnlimited = v; prefs.edit().putBoolean("vdl_unl", v).apply() }

    fun applySession(j: JSONObject) {
        // A missing or zero server_time leaves the skew unchanged.
        val st = j.optLong("server_time"); if (st > 0) serverSkew = st - System.currentTimeMillis() / 1000
        // did 只收 16–64 位小写十六进制；不合格则不持久化、保留旧值
        j.optString("did").let { if (it.matches(Regex("^[0-9a-f]{16,64}$"))) { did = it; prefs.edit().putString("did", did).apply() } }
        // A missing tier becomes "anon" and is persisted on every response.
        tier = j.optString("tier", "anon"); prefs.edit().putString("tier", tier).apply()
        assertStatus = j.optString("assert_status", "none")
        val c = j.optJSONObject("cred"); uuid = c?.optString("uuid") ?: ""; credExp = c?.optLong("exp") ?: 0L
        // NodeList.open receives the did and skew set just above. Only SecurityException is
        // caught; any other exception escapes applySession and postSession.
        nodes = j.optJSONObject("nodes")?.let { try { NodeList.open(it, did, now(), maxSeq("nodes")).also { n -> setSeq("nodes", n.seq) } } catch (e: SecurityException) { Log.w(TAG, "nodes: ${e.message}"); null } }
        speedMbps = j.optInt("speed_mbps", 2)
        quota = Quota.parse(j.optJSONObject("quota"))
        // Overwritten as sent, unlike refreshQuota, which only raises them.
        cfgSeq = j.optLong("cfg_seq"); adsCfgSeq = j.optLong("ads_cfg_seq")
        // Example: a paid tier with slots newtab_banner and interstitial disables ads; the same
        // slots on anon follow the server's enabled flag.
        val ads = j.optJSONObject("ads")
        adSlots = ads?.optJSONArray("slots").strings().toSet()
        // paid 只放 newtab_banner / home_banner，下发了其它位则整体关；其它档位沿用 server 的 enabled
        adsEnabled = ads?.optBoolean("enabled") == true &&
            (tier != "paid" || adSlots.all { it == "newtab_banner" || it == "home_banner" })
        j.optJSONObject("upsell")?.let { upsell = it }
        // Wall-clock milliseconds, not corrected by serverSkew.
        sessionAt = System.currentTimeMillis()
    }

    /**
     * /quota。返回 (cfg_changed, ads_changed)：
     * 只报"严格新于本地戳"——/session 已经拉过的最新戳不触发重复拉。
     */
    fun refreshQuota(): Pair<Boolean, Boolean> {
        // Without a did it reports no change and makes no network call.
        if (did.isEmpty()) return (false to false)
        val r = net.call(BrowserNet.Kind.API, "GET", "/b/v1/quota?did=$did")
        val j = r.json
        if (!r.ok || j == null) throw err(r)
        val st = j.optLong("server_time"); if (st > 0) serverSkew = st - System.currentTimeMillis() / 1000
        quota = Quota.parse(j.optJSONObject("quota"))
        j.optString("tier").takeIf { it.isNotEmpty() }?.let { tier = it }
        val cq = j.optLong("cfg_seq"); val aq = j.optLong("ads_cfg_seq")
        // Example: with cfgSeq 5, a response of 5 gives false, 6 gives true, and 4 gives false
        // while cfgSeq stays 5.
        val cq0 = cq > cfgSeq; val aq0 = aq > adsCfgSeq       // 只在"严格新于"时才算变更——同值不重拉
        cfgSeq = maxOf(cfgSeq, cq); adsCfgSeq = maxOf(adsCfgSeq, aq)
        return (cq0 to aq0)
    }

    /** quota 块本体（checkin 等写接口响应顺带的）。 */
    fun applyQuota(q: JSONObject?) { Quota.parse(q)?.let { quota = it } }

    /** 先用缓存的 cfg_raw 兜底，再从网络拉最新配置；验签通过才替换并写缓存。 */
    fun loadConfig(): BrowserCfg {
        // The cache is opened with a minimum seq of 0, so the stored high-water mark does not
        // reject it here.
        if (cfg.seq == 0L) prefs.getString("cfg_raw", null)?.let { try { cfg = BrowserCfg.open(JSONObject(it), now(), 0L) } catch (_: Exception) {} }  // 过期或坏缓存静默丢，下方网络拉取兜底
        try {
            val r = net.call(BrowserNet.Kind.API, "GET", "/b/v1/config")
            val j = r.json
            if (r.ok && j != null) {  // open 抛出则不写缓存
                // If open throws, cfg and the cache stay as they were, and the catch below logs
                // it.
                cfg = BrowserCfg.open(j, now(), maxSeq("browser_config")).also { setSeq("browser_config", it.seq) }
                // The cache is written only after open succeeded on this exact JSON.
                prefs.edit().putString("cfg_raw", j.toString()).apply()
            }
        } catch (e: Exception) { Log.w(TAG, "config: ${e.message}") }
        // Network and verification failures never throw; the cached or fallback cfg is returned
        // instead.
        return cfg
    }

    /**
     * 只读缓存路径：不走网络，只用上次拉取写下的 cfg_raw。
     * 返回缓存 cfg 是否可用（seq > 0）。
     */
    fun loadCachedConfig(): Boolean {
        if (cfg.seq == 0L) prefs.getString("cfg_raw", null)?.let {
            try { cfg = BrowserCfg.open(JSONObject(it), now(), 0L) } catch (_: Exception) {}
        }
        return cfg.seq > 0L
    }

    /** 缓存 cfg 的戳是否已不低于当前 /session 下发的戳（见 [cfgIsCurrent]）。 */
    fun configCurrent(): Boolean = cfgIsCurrent(cfg.seq, cfgSeq, adsCfgSeq)

    /** 返回验签后的 payload；304、失败或不是更新的有效版本时返回 null。 */
    fun loadBlocklist(cur: String): JSONObject? {
        // Passing the current version as v lets the server answer 304.
        val r = net.call(BrowserNet.Kind.API, "GET", "/b/v1/blocklist" + if (cur.isNotEmpty()) "?v=$cur" else "")
        if (r.status == 304 || !r.ok) return null
        val j = r.json ?: return null
        // Exceptions from Signed.open propagate to the caller, unlike in loadConfig.
        val p = Signed.open(j, BrowserConst.B1_KEYS).payload
        // An equal seq passes: with a stored mark of 9, a payload with seq 9 is returned.
        if (p.optString("kind") != "blocklist" || p.optLong("expires") <= now() || p.optLong("seq") < maxSeq("blocklist")) return null
        setSeq("blocklist", p.optLong("seq")); return p
    }

    /**
     * /checkin（doIt）或 /checkin/status，带 assert。
     * 服务端回 need_account 时强制重取一次 assert 再发。
     */
    fun checkin(doIt: Boolean): JSONObject {
        if (did.isEmpty()) throw SessionException("no_did", "还在连接，请稍候")
        val assert = try { host.accountAssert(did, false) } catch (_: Exception) { null }
        var r = checkinPost(doIt, assert)
        // need_account is recognized both as an error code and as a reason inside an ok body.
        if (r.errorCode == "need_account" || (r.ok && r.json?.optString("reason") == "need_account"))
            // Without a first assert there is no retry, and the original response goes through the
            // error handling below.
            if (assert != null) {
                // 带 assert 仍被要求账户：强制刷新 assert 后重发一次
                val forced = try { host.accountAssert(did, true) } catch (_: Exception) { null }
                if (forced != null) r = checkinPost(doIt, forced)
            }
        val j = r.json
        if (!r.ok || j == null) throw err(r)
        // A quota block that fails to parse leaves the current quota unchanged.
        j.optJSONObject("quota")?.let { applyQuota(it) }   // 应用响应顺带的 quota 块
        return j
    }

    private fun checkinPost(doIt: Boolean, assert: JSONObject?) = net.call(
        BrowserNet.Kind.API, "POST", if (doIt) "/b/v1/checkin" else "/b/v1/checkin/status",
        JSONObject().put("did", did).apply { assert?.let { put("assert", it) } }.toString())

    /** /bookmarks：POST 带 op/ver/items 与 assert；need_account 时强制刷新 assert 重发一次。 */
    fun bookmarks(op: String, ver: Long = 0, items: JSONArray? = null): JSONObject {
        if (did.isEmpty()) throw SessionException("no_did", "还在连接，请稍候")
        val assert = try { host.accountAssert(did, false) } catch (_: Exception) { null }
        var r = bookmarksPost(op, ver, items, assert)
        // Only the error code is checked here; a need_account reason in an ok body is returned as
        // is.
        if (r.errorCode == "need_account" && assert != null) {   // 刷新 assert 再发一次（同 checkin）
            val forced = try { host.accountAssert(did, true) } catch (_: Exception) { null }
            if (forced != null) r = bookmarksPost(op, ver, items, forced)
        }
        val j = r.json
        if (!r.ok || j == null) throw err(r)
        return j
    }

    private fun bookmarksPost(op: String, ver: Long, items: JSONArray?, assert: JSONObject?) =
        net.call(BrowserNet.Kind.API, "POST", "/b/v1/bookmarks", JSONObject()
            .put("did", did).put("op", op).put("ver", ver)
            .apply { items?.let { put("items", it) } }
            .apply { assert?.let { put("assert", it) } }.toString())

    fun savePrefs(ageOk: Boolean?, hide: List<String>) {
        // Skipped silently without a did. Call failures are only logged, and the response is
        // ignored.
        if (did.isEmpty()) return
        val body = JSONObject().put("did", did).put("age_ok", if (ageOk == null) JSONObject.NULL else ageOk).put("hide", JSONArray(hide))
        try { net.call(BrowserNet.Kind.API, "POST", "/b/v1/prefs", body.toString()) }
        catch (e: Exception) { Log.w(TAG, "prefs: ${e.message}") }
    }

    fun event(type: String, extra: JSONObject? = null) {
        // Throwable is caught, so even errors from the funnel cannot stop the local queueing.
        try { AnaBrowser.funnel(type, extra) } catch (_: Throwable) {}   // 漏斗上报出错不影响本地事件队列
        // type and ts are written into the caller's extra object itself.
        val e = (extra ?: JSONObject()).put("type", type).put("ts", now())
        // Example: adding the 501st event drops the entry at index 0.
        synchronized(events) { events.add(e); if (events.size > 500) events.removeAt(0) }   // 最多留 500 条，超出丢最旧
    }

    /** 批量上报事件：每次最多 50 条，成功或 4xx 时从队列移除。 */
    fun flushEvents() {
        if (did.isEmpty()) return
        val batch: List<JSONObject>
        // take copies the entries, so events can be added while the request runs.
        synchronized(events) { batch = events.take(50) }   // 先复制前 50 条，确认后再从队列删除
        if (batch.isEmpty()) return
        try {
            val r = net.call(BrowserNet.Kind.API, "POST", "/b/v1/event",
                JSONObject().put("did", did).put("events", JSONArray(batch)).toString())
            // 5xx responses and exceptions keep the batch for the next flush. Events queued during
            // the call are not in batch and stay.
            if (r.ok || r.status in 400..499) synchronized(events) { events.removeAll(batch.toSet()) }
        } catch (_: Exception) { /* 离线：保留队列，下次再发 */ }
    }

    private fun err(r: BrowserNet.Resp): SessionException {
        // Example: status 503 with no error code gives "http_503" and, without errorMsg, the
        // message 服务暂时不可用（http_503）.
        val c = r.errorCode.ifEmpty { "http_${r.status}" }
        return SessionException(c, when (c) {
            "not_available" -> "浏览器功能即将开放"
            "blocked" -> "当前设备暂时无法使用免费浏览器"
            "rate_limited" -> "请求太频繁，请稍后再试"
            "maintenance" -> "服务维护中，请稍后再试"
            "bad_ts" -> "手机时间不准确，请在系统设置里打开「自动设置时间」"
            "fp_invalid" -> "无法识别设备"
            else -> r.errorMsg.ifEmpty { "服务暂时不可用（$c）" }
        }, r.status, r.retryAfter)
    }

    companion object {
        const val TAG = "YcFreeSession"
    }
}
