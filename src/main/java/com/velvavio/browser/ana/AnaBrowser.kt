/*
 * Turns browser lifecycle, funnel, check-in, saver, quota and ad callbacks into named events sent
 * through the one Ana.Tracker stored in tracker, and every public reporter returns quietly until
 * init has set it. Session state is shared across calls: browserOpen or resume starts a session,
 * page, tabs and the saver fields add to it, and sessionEnd reports it and starts an async flush.
 * The ad counters add up as adEvent and tagEvent run and go out with upsell_click and reward
 * events. Repeated events are deduplicated through tracker.once keys.
 */
package com.velvavio.browser.ana

import android.content.Context
import android.os.Build
import com.velvavio.browser.Beta
import com.velvavio.browser.ads.Ad
import com.velvavio.browser.ads.AdTag
import org.json.JSONObject

/**
 * 浏览器埋点：会话、漏斗、签到、省流、配额与广告事件。
 */
object AnaBrowser {

    /**
     * Volatile makes a tracker set by init visible to other threads; while it is null every
     * reporting method does nothing.
     */
    @Volatile private var tracker: Ana.Tracker? = null
    /**
     * Session start in epoch milliseconds; 0 means no active session, which sessionEnd and resume
     * both check.
     */
    private var openedAt = 0L
    private var tabsMax = 0
    private var incog = false
    private var pagesOk = 0
    private var pagesFail = 0

    /**
     * Calling it again replaces the tracker, so the once keys and session state held by the old
     * tracker are no longer used.
     */
    fun init(ctx: Context, appVersion: String, cfgPayload: JSONObject?) {
        tracker = Ana.tracker(ctx).apply { this.appVersion = appVersion; cfg = Ana.cfgFrom(cfgPayload); debugLog = Beta.on }
    }
    /**
     * Ignored before init because tracker is still null.
     */
    fun setCfg(cfgPayload: JSONObject?) { tracker?.let { it.cfg = Ana.cfgFrom(cfgPayload) } }
    fun setTier(bTier: String) { tracker?.let { it.bTier = bTier } }

    // ── 生命周期 ──
    /** 会话开始：重置会话计数并上报 browser_open。 */
    fun browserOpen(entry: String, cold: Boolean) {
        val t = tracker ?: return
        t.touchSession()
        // tabsMax starts at 1 for the first tab, so tabs only raises it when more tabs are open.
        openedAt = System.currentTimeMillis(); tabsMax = 1; incog = false; pagesOk = 0; pagesFail = 0
        t.track("browser_open", mapOf("entry" to entry, "b_tier" to t.bTier, "cold" to cold))
    }
    /** 按页加载结果计数。 */
    fun page(ok: Boolean) { if (ok) pagesOk++ else pagesFail++ }
    /** 记录最大标签数与是否用过隐私模式。 */
    fun tabs(n: Int, incognito: Boolean) { if (n > tabsMax) tabsMax = n; if (incognito) incog = true }
    /** 上报会话汇总，清零后异步上传。 */
    fun sessionEnd(mode: String) {
        val t = tracker ?: return
        // Stops a double end: the first call sets openedAt to 0, so a second call reports nothing
        // until browserOpen or resume runs.
        if (openedAt == 0L) return
        // Duration uses integer division, so 95,400 ms elapsed reports 95.
        t.track("browser_session_end", mapOf("duration_s" to (System.currentTimeMillis() - openedAt) / 1000,
            "pages_ok" to pagesOk, "pages_fail" to pagesFail, "tabs_max" to tabsMax,
            "incognito_used" to incog, "mode" to mode, "saver_on" to saverOn, "saver_imgs" to saverImgs, "blocked" to blocked))
        // Only the saver counters are cleared here. The page and tab counters are reset in
        // browserOpen, or in resume when a new session starts.
        saverImgs = 0; blocked = 0; openedAt = 0L
        // Runs after the counters are cleared, so a new session can begin counting while the
        // upload goes on.
        t.flushAsync()
    }
    /** 无活动会话(openedAt==0)时重新计时，touchSession 返回 true 时重置会话计数并补报 browser_open。 */
    fun resume() { val t = tracker ?: return; if (openedAt == 0L) { openedAt = System.currentTimeMillis(); if (t.touchSession()) { tabsMax = 1; incog = false; pagesOk = 0; pagesFail = 0; t.track("browser_open", mapOf("entry" to "resume", "b_tier" to t.bTier, "cold" to false)) } } }
    /** 漏斗事件。 */
    fun funnel(type: String, extra: JSONObject?) {
        val t = tracker ?: return
        // A null extra or a missing "from" gives an empty string, so the upsell key becomes
        // "upsell:" and the reported from is "browser_".
        val from = extra?.optString("from").orEmpty()
        // upsell_show is reported once per from value; upsell_click keeps a house_ prefix, so
        // "house_banner" stays as is and "menu" becomes "browser_menu"; unknown types are dropped.
        when (type) {
            "upsell_show" -> if (t.once("upsell:$from")) t.track("browser_upsell_show", mapOf("from" to "browser_$from"))
            // 不上报
            "core_reconnect" -> { }
            "upsell_click" -> t.track("upgrade_click", mapOf("from" to if (from.startsWith("house_")) from else "browser_$from",
                "ad_views_today" to adViews, "house_views_today" to houseViews, "ad_clicks_today" to adClicks, "rewards_today" to rewards))
            "page_ok" -> page(true)
            "page_fail" -> page(false)
        }
    }

    // ── 签到 ──
    fun checkinView(from: String, eligible: Boolean, reason: String, done: Boolean, streak: Int) {
        val t = tracker ?: return
        t.track("browser_checkin_view", mapOf("from" to from, "b_tier" to t.bTier, "eligible" to eligible,
            "reason" to reason, "done_today" to done, "streak" to streak))
    }
    fun checkin(from: String, ok: Boolean, code: String, mb: Long, bonusMb: Long, streak: Int, already: Boolean) {
        val t = tracker ?: return
        t.track("browser_checkin", mapOf("from" to from, "b_tier" to t.bTier, "ok" to ok, "code" to code,
            "mb" to mb, "bonus_mb" to bonusMb, "streak" to streak, "already" to already))
    }

    // ── 省流开关 ──
    fun saverToggle(key: String, on: Boolean, mode: String) {
        val t = tracker ?: return
        t.track("browser_saver_toggle", mapOf("key" to key, "on" to on, "mode" to mode, "b_tier" to t.bTier))
    }

    // ── 磁贴 ──
    fun tileClick(pos: Int, kind: String, site: String) {
        val t = tracker ?: return
        t.track("browser_tile_click", mapOf("pos" to pos, "kind" to kind, "site" to site))
    }

    // ── 配额 ──
    fun quotaAction(action: String) {
        val t = tracker ?: return
        t.track("browser_quota_action", mapOf("action" to action, "b_tier" to t.bTier))
    }

    /** 功能埋点；[reason] 非空时附带截断到 30 字符的 reason 与 SDK 版本。 */
    fun feature(feature: String, action: String, ok: Boolean = true, reason: String? = null) {
        // A 45-character reason keeps its first 30 characters; a null reason merges in an empty
        // map, so neither reason nor sdk is sent.
        val t = tracker ?: return
        t.track("browser_feature", mapOf("feature" to feature, "action" to action, "b_tier" to t.bTier, "ok" to ok) +
            (reason?.let { mapOf("reason" to it.take(30), "sdk" to Build.VERSION.SDK_INT) }.orEmpty()))
    }

    /** 配额耗尽，经 once("quota_out") 去重。 */
    fun quotaExhausted(limitMb: Long, bonusMb: Long) {
        val t = tracker ?: return
        if (t.once("quota_out")) t.track("browser_quota_exhausted", mapOf("b_tier" to t.bTier, "limit_mb" to limitMb, "bonus_mb" to bonusMb))
    }

    /** 广告进程退出；desc 中三位以上的数字替换为 #，并截断到 60 字符。 */
    fun adsProcExit(reason: String, status: Int, importance: Int, pssMb: Long, rssMb: Long, desc: String, agoS: Long) {
        val t = tracker ?: return
        // "pid 12345 killed" becomes "pid # killed", while "pid 12" stays as is because only runs
        // of three or more digits are replaced; truncation comes after the replacement.
        t.track("ads_proc_exit", mapOf("reason" to reason, "status" to status, "importance" to importance,
            "pss_mb" to pssMb, "rss_mb" to rssMb, "desc" to desc.replace(Regex("[0-9]{3,}"), "#").take(60), "ago_s" to agoS, "b_tier" to t.bTier))
    }

    // ── 广告事件：类型码 → 事件名 ──
    private val EV = mapOf("render" to "ad_render", "view" to "ad_view", "click" to "ad_click", "skip" to "ad_skip",
        "close" to "ad_close", "hide" to "ad_hide", "nofill" to "ad_nofill", "tag_timeout" to "ad_nofill",
        "load_fail" to "ad_load_fail", "policy_violation" to "ad_policy_violation", "complete" to "ad_reward_complete")

    /** 广告计数，随漏斗与激励事件附带上报。 */
    private var adViews = 0; private var houseViews = 0; private var adClicks = 0; private var rewards = 0
    /** 省流省下的图片数 / 拦截数，随 browser_session_end 上报后清零。 */
    @Volatile var saverImgs = 0; @Volatile var blocked = 0
    @Volatile var saverOn = false  // 省流开关状态

    fun adEvent(ad: Ad, type: String, extra: JSONObject?) {
        val t = tracker ?: return
        // Types not in EV return before any counter changes, and tag_timeout and nofill share the
        // ad_nofill name.
        val name = EV[type] ?: return
        val imp = ad.imp; val impKey = ad.reqId + ":" + imp
        val evId = Ana.adEvId(ad.reqId, imp, ad.adId.toString(), type)
        val src = if (ad.isHouse) "house" else "direct"
        // A house view counts in both adViews and houseViews.
        if (type == "view") { adViews++; if (ad.isHouse) houseViews++ }
        if (type == "click") adClicks++
        if (type == "complete") rewards++
        val m = mutableMapOf<String, Any?>("ad_ev_id" to evId, "ad_imp_key" to impKey, "slot" to ad.slot, "src" to src,
            "layer" to ad.layer, "ad_type" to ad.type, "ad_class" to ad.cls, "category" to ad.category,
            "ad_id" to ad.adId, "pick" to if (imp.isEmpty() || imp == "u2") "decide" else "prefetch")   // imp 为空或 u2 记为 decide
        // Only these four keys are copied from extra; any other keys are ignored.
        extra?.let {
            if (it.has("reason")) m["reason"] = it.optString("reason")
            if (it.has("code")) m["code"] = it.optString("code")
            if (it.has("host_idx")) m["host_idx"] = it.optInt("host_idx")
            if (it.has("tile_pos")) m["tile_pos"] = it.optInt("tile_pos")
        }
        // Read after the increment, so the first complete of the day reports 1.
        if (type == "complete") m["rewards_today"] = rewards
        // Load failures are deduplicated per host_idx and code pair; if extra lacks them, the
        // missing values turn into "null" text, giving a key like "lf:null:null".
        if (name == "ad_load_fail" && !t.once("lf:" + m["host_idx"] + ":" + m["code"])) return
        // evId and impKey go to track separately as well as inside the map.
        t.track(name, m, evId, impKey)
    }

    /** JS 标签广告事件；blocked_* 按 tag 去重上报 ad_blocked。 */
    fun tagEvent(tag: AdTag, type: String, extra: JSONObject?) {
        val t = tracker ?: return
        // blocked_ types skip EV and the counters; "blocked_popup" reports kind "popup", but only
        // once per tagId, whatever the kind.
        if (type.startsWith("blocked_")) {
            if (t.once("blk:" + tag.tagId)) t.track("ad_blocked", mapOf("slot" to tag.slot,
                "tag_id" to tag.tagId, "kind" to type.removePrefix("blocked_")))
            return
        }
        val name = EV[type] ?: return
        val impKey = tag.reqId + ":" + tag.imp
        val evId = Ana.adEvId(tag.reqId, tag.imp, "t" + tag.tagId, type)
        // Tag views do not count toward houseViews, and tag completes do not raise rewards.
        if (type == "view") adViews++
        if (type == "click") adClicks++
        val m = mutableMapOf<String, Any?>("ad_ev_id" to evId, "ad_imp_key" to impKey, "slot" to tag.slot,
            "src" to "network", "layer" to "L3", "ad_type" to "js_tag", "ad_class" to tag.cls, "category" to tag.category,
            "tag_id" to tag.tagId, "network" to tag.network, "pick" to "decide",
            "reason" to when (type) { "tag_timeout" -> "timeout"; "nofill" -> "nofill"; else -> null })
        extra?.let { if (it.has("code")) m["code"] = it.optString("code") }
        // The "t" before tagId keeps tag failure keys apart from ad keys, so "lf:t5:..." never
        // equals "lf:5:...".
        if (name == "ad_load_fail" && !t.once("lf:t" + tag.tagId + ":" + m["code"])) return
        t.track(name, m, evId, impKey)
    }

    /** 激励广告开始。 */
    fun rewardStart(ad: Ad) {
        // rewards_today is the count before this ad's complete event, which raises it in adEvent.
        val t = tracker ?: return
        t.track("ad_reward_start", mapOf("slot" to "rewarded", "ad_id" to ad.adId,
            "src" to if (ad.isHouse) "house" else "direct", "ad_type" to ad.type,
            "ad_class" to ad.cls, "category" to ad.category, "rewards_today" to rewards))
    }

    /**
     * Does nothing before init.
     */
    fun flush() { tracker?.flushAsync() }
}
