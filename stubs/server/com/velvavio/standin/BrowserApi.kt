/*
 * Keeps devices only in an in-memory map. A session call matches or creates a Device by its a|w|b
 * fingerprint key and sets its tier from a Panel assertion. Later calls find the device by did,
 * clear its daily counters when the UTC+8 day changes, and report remaining quota as limit plus
 * bonus minus used.
 */
package com.velvavio.standin

// 替身：浏览器后端（BrowserNet.BUILTIN_BROWSER_API 的各主机，FreeSession 调用）。
//   POST /b/v1/session         按指纹认设备、发 did，带断言则验断言（a1，本替身面板签发）定档 free，否则 anon
//   GET  /b/v1/quota?did=      每设备每日额度：当日已用、签到与激励的奖励，UTC+8 零点重置
//   GET  /b/v1/config          签名配置（kind browser_config），替身自己的密钥签：app 验签不过
//   GET  /b/v1/blocklist?v=    签名拦截表（kind blocklist），同上；v 与当前版本相同回 304
//   POST /b/v1/checkin(/status) 每账号每天一次，连签计数，奖励额度记到设备
//   POST /b/v1/bookmarks       每账号一份书签：get / put（ver 不符回 409 conflict）
//   POST /b/v1/prefs           记下设备的年龄声明与隐藏分类（广告决策用）
//   POST /b/v1/event           收事件；这里没有免费节点计流量，事件里的 bytes 记作已用流量
// 所有调用都要签名头（k2，见 StandIn.signCheck）。

import org.json.JSONArray
import org.json.JSONObject

class Device(val did: String, val fp: String) {
    var day = StandIn.day()
    var used = 0L
    var bonus = 0L
    var rewardsToday = 0
    var tier = "anon"
    var ageOk: Boolean? = null
    var hide = emptySet<String>()
    var events = 0
    val uuid: String = java.util.UUID.randomUUID().toString()
}

object BrowserApi {
    const val MB = 1024L * 1024
    const val REWARD_MB = 100
    const val CHECKIN_MB = 50
    const val REWARDS_MAX = 5
    private val devices = HashMap<String, Device>()

    fun limit(d: Device) = if (d.tier == "anon") 100 * MB else 200 * MB

    /** 过了 UTC+8 零点就清零当日用量、奖励和次数。 */
    fun today(d: Device): Device {
        if (d.day != StandIn.day()) { d.day = StandIn.day(); d.used = 0; d.bonus = 0; d.rewardsToday = 0 }
        return d
    }

    fun quota(d: Device): JSONObject {
        today(d)
        val total = limit(d) + d.bonus
        return JSONObject().put("limit", limit(d)).put("bonus", d.bonus).put("used", d.used)
            .put("remaining", maxOf(0, total - d.used)).put("exhausted", d.used >= total)
            .put("reset_at", StandIn.nextReset()).put("rewards_today", d.rewardsToday)
            .put("rewards_max", REWARDS_MAX).put("reward_mb", REWARD_MB)
    }

    @Synchronized
    fun device(did: String?): Device? = did?.let { devices[it] }?.let(::today)

    @Synchronized
    fun handle(r: Req): Res? {
        StandIn.signCheck(r, "k2")?.let { return it }
        val j = r.json ?: JSONObject()
        if (r.path == "/b/v1/session" && r.method == "POST") return session(j)
        if (r.path == "/b/v1/config") return StandIn.ok(StandIn.signed("b1", JSONObject().put("v", 1)
            .put("kind", "browser_config").put("seq", 1).put("expires", StandIn.now() + 86400)
            .put("slots", JSONObject().put("splash", JSONObject().put("min_interval_s", 600)))
            .put("checkin", JSONObject().put("mb", CHECKIN_MB)).put("blocklist_ver", "1")))
        if (r.path == "/b/v1/blocklist") return if (r.query["v"] == "1") Res(304, ByteArray(0))
            else StandIn.ok(StandIn.signed("b1", JSONObject().put("v", 1).put("kind", "blocklist").put("seq", 1)
                .put("ver", "1").put("expires", StandIn.now() + 86400).put("hosts", JSONArray())))
        val d = device(r.query["did"] ?: j.optString("did"))
            ?: return StandIn.err(404, "unknown_did", "设备未建会话")
        return when (r.path) {
            "/b/v1/quota" -> StandIn.ok(JSONObject().put("server_time", StandIn.now()).put("tier", d.tier)
                .put("quota", quota(d)).put("cfg_seq", 1).put("ads_cfg_seq", AdsApi.CFG_SEQ))
            "/b/v1/checkin", "/b/v1/checkin/status" -> checkin(d, j, r.path.endsWith("/checkin"))
            "/b/v1/bookmarks" -> bookmarks(d, j)
            "/b/v1/prefs" -> {
                d.ageOk = if (j.isNull("age_ok")) null else j.optBoolean("age_ok")
                d.hide = strings(j.optJSONArray("hide")); StandIn.ok(JSONObject().put("ok", true))
            }
            "/b/v1/event" -> {
                val ev = j.optJSONArray("events") ?: return StandIn.err(400, "bad_events", "缺 events")
                for (i in 0 until ev.length()) d.used += maxOf(0, ev.optJSONObject(i)?.optLong("bytes") ?: 0)
                d.events += ev.length()
                StandIn.ok(JSONObject().put("accepted", ev.length()).put("quota", quota(d)))
            }
            else -> null
        }
    }

    fun strings(a: JSONArray?): Set<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.toSet()

    private fun session(j: JSONObject): Res {
        val fp = j.optJSONObject("fp") ?: return StandIn.err(400, "fp_invalid", "缺指纹")
        val fpKey = listOf("a", "w", "b").joinToString("|") { fp.optString(it) }
        if (fpKey == "||") return StandIn.err(400, "fp_invalid", "指纹为空")
        val asked = j.optString("did")
        val d = devices[asked]?.takeIf { it.fp == fpKey } ?: devices.values.firstOrNull { it.fp == fpKey }
            ?: Device(StandIn.hex(16), fpKey).also { devices[it.did] = it }
        val (acct, bad) = Panel.checkAssert(j.optJSONObject("assert"), d.did)
        if (bad != null) return StandIn.err(401, bad, "断言无效")
        d.tier = if (acct != null) "free" else "anon"
        d.ageOk = if (j.isNull("age_ok")) null else j.optBoolean("age_ok")
        d.hide = strings(j.optJSONArray("hide"))
        return StandIn.ok(JSONObject().put("server_time", StandIn.now()).put("did", d.did).put("tier", d.tier)
            .put("assert_status", if (acct != null) "ok" else "none")
            .put("cred", JSONObject().put("uuid", d.uuid).put("exp", StandIn.now() + 86400))
            .put("speed_mbps", if (acct != null) 2 else 1).put("quota", quota(today(d)))
            .put("cfg_seq", 1).put("ads_cfg_seq", AdsApi.CFG_SEQ)
            .put("ads", JSONObject().put("enabled", true).put("slots", JSONArray(AdsApi.SLOTS)))
            .put("upsell", JSONObject().put("show", acct == null)))
    }

    private fun checkin(d: Device, j: JSONObject, doIt: Boolean): Res {
        val (a, _) = Panel.checkAssert(j.optJSONObject("assert"), d.did)
        if (a == null) return if (doIt) StandIn.err(403, "need_account", "签到需要账号")
            else StandIn.ok(JSONObject().put("eligible", false).put("reason", "need_account").put("done", false).put("streak", 0))
        val today = StandIn.day()
        val done = a.checkinDay == today
        if (!doIt) return StandIn.ok(JSONObject().put("eligible", !done).put("reason", if (done) "done" else "")
            .put("done", done).put("streak", a.streak).put("quota", quota(d)))
        if (!done) {
            a.streak = if (a.checkinDay == today - 1) a.streak + 1 else 1
            a.checkinDay = today; d.bonus += CHECKIN_MB * MB
        }
        return StandIn.ok(JSONObject().put("ok", true).put("already", done).put("mb", if (done) 0 else CHECKIN_MB)
            .put("bonus_mb", 0).put("streak", a.streak).put("quota", quota(d)))
    }

    private fun bookmarks(d: Device, j: JSONObject): Res {
        val (a, _) = Panel.checkAssert(j.optJSONObject("assert"), d.did)
        a ?: return StandIn.err(403, "need_account", "书签同步需要账号")
        fun state() = JSONObject().put("ver", a.bmVer).put("items", a.bookmarks)
        return when (j.optString("op")) {
            "get" -> StandIn.ok(state())
            "put" -> if (j.optLong("ver") != a.bmVer) Res(409, state().put("error", JSONObject().put("code", "conflict")
                    .put("msg", "书签已在别处改过")).toString().toByteArray())
                else { a.bookmarks = j.optJSONArray("items") ?: JSONArray(); a.bmVer++; StandIn.ok(state()) }
            else -> StandIn.err(400, "bad_op", "op 只能是 get 或 put")
        }
    }
}
