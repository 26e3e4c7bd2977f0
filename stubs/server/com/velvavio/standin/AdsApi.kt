/*
 * Answers the ad routes from in-memory maps keyed by device id. Prefetch and decide hand out
 * request ids that event later checks, and reward/start issues a ticket that beacon counts up and
 * claim redeems once. Asset bytes are read from the resource folder and fetched by their SHA-256.
 */
package com.velvavio.standin

// 替身：广告 API 与素材 CDN（BrowserNet.BUILTIN_ADS_API / BUILTIN_ADS_CDN，AdManager、AdCache 调用）。
// 只投本项目自家的 house 广告（升级、签到两条，素材是 src/main/res 里的占位图），没有联播网：
//   GET  /ads/v1/prefetch?did=   候选清单
//   POST /ads/v1/decide          按槽位出牌：滤掉隐藏分类；开屏 600 秒一次（freq.next_allowed_at）
//   POST /ads/v1/event           收事件：req_id 须是发给该设备的、type 已知、seq 递增，否则进 rejected
//   POST /ads/v1/reward/start    发一次性票据（每日上限 5 次）
//   POST /ads/v1/beacon          可见且按间隔推进的心跳才计数，不能超过实际经过的时间
//   POST /ads/v1/reward/claim    看够时长与心跳才发 100MB 奖励额度，一票一次，10 分钟过期
//   GET  /c/<sha>.<ext>          素材字节（按 sha256 寻址）；/t/、/h/ 没有联播与 html5 素材，404

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object AdsApi {
    const val CFG_SEQ = 1L
    val SLOTS = listOf("splash", "newtab_banner", "banner", "tiles", "rewarded", "home_banner")
    private const val MIN_VIEW_S = 15
    private const val BEACON_S = 5
    private val EVENTS = setOf("render", "view", "click", "skip", "close", "hide", "nofill", "load_fail", "policy_violation")

    private class Ticket(val id: String, val did: String, val type: String, val at: Long) {
        var beacons = 0
        var used = false
    }
    private val reqs = HashMap<String, String>()       // req_id → did
    private val evSeq = HashMap<String, Long>()        // did → 最大已收 seq
    private val splashNext = HashMap<String, Long>()   // did → 下次可出开屏的时刻
    private val tickets = HashMap<String, Ticket>()    // ticket → 票据

    /** 自家广告：素材按内容算 sha256，CDN 按 sha 取。 */
    private class House(val id: Long, val title: String, val action: String, val category: String, file: String) {
        val bytes: ByteArray = File(StandIn.res, file).readBytes()
        val sha: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun json() = JSONObject().put("ad_id", id).put("kind", "house").put("type", "image").put("class", "general")
            .put("category", category).put("title", title).put("action", action).put("slots", JSONArray(SLOTS))
            .put("weight", 100).put("min_view_s", MIN_VIEW_S)
            .put("asset", JSONObject().put("path", "/c/$sha.png").put("sha256", sha).put("mime", "image/png")
                .put("bytes", bytes.size).put("w", 0).put("h", 0))
    }
    private val house by lazy { listOf(
        House(1, "升级会员，全速不限量", "yc://upgrade", "upgrade", "mipmap-mdpi/ic_launcher_browser.png"),
        House(2, "每日签到，领免费流量", "yc://checkin", "checkin", "drawable/ycb_mn_checkin.png")) }

    private fun eligible(hide: Set<String>) = house.filter { it.category !in hide }.map { it.json() }

    private fun newReq(did: String) = StandIn.hex(8).also { reqs[it] = did }

    @Synchronized
    fun handle(r: Req): Res? {
        if (r.path.startsWith("/c/")) return house.firstOrNull { r.path == "/c/${it.sha}.png" }?.let { Res(200, it.bytes, "image/png") }
        if (r.path.startsWith("/t/") || r.path.startsWith("/h/")) return null
        StandIn.signCheck(r, "k2")?.let { return it }
        val j = r.json ?: JSONObject()
        val d = BrowserApi.device(r.query["did"] ?: j.optString("did"))
            ?: return StandIn.err(404, "unknown_did", "设备未建会话")
        val hide = d.hide + BrowserApi.strings(j.optJSONArray("hide"))
        return when (r.path) {
            "/ads/v1/prefetch" -> StandIn.ok(JSONObject().put("req_id", newReq(d.did)).put("ads_cfg_seq", CFG_SEQ)
                .put("revoked", JSONArray()).put("items", JSONArray(eligible(hide))))
            "/ads/v1/decide" -> decide(d, j, hide)
            "/ads/v1/event" -> event(d, j)
            "/ads/v1/reward/start" -> rewardStart(d, j, hide)
            "/ads/v1/beacon" -> {
                val t = tickets.values.firstOrNull { it.id == j.optString("ticket_id") && it.did == d.did }
                    ?: return StandIn.err(404, "ticket_invalid", "没有这张票")
                // 只认可见、推进到下一个间隔、且不超过实际经过时间的心跳。
                val sec = j.optInt("t")
                if (j.optBoolean("visible") && sec >= (t.beacons + 1) * BEACON_S && sec <= StandIn.now() - t.at + 2) t.beacons++
                StandIn.ok(JSONObject().put("n", t.beacons))
            }
            "/ads/v1/reward/claim" -> claim(d, j)
            else -> null
        }
    }

    private fun decide(d: Device, j: JSONObject, hide: Set<String>): Res {
        val slot = j.optString("slot")
        if (slot !in SLOTS) return StandIn.err(400, "bad_slot", "没有这个广告位")
        val next = splashNext[d.did] ?: 0L
        val out = JSONObject().put("req_id", newReq(d.did)).put("ads_cfg_seq", CFG_SEQ)
        if (slot == "splash") {
            if (StandIn.now() < next) return StandIn.ok(out.put("ads", JSONArray()).put("freq", JSONObject().put("next_allowed_at", next)))
            splashNext[d.did] = StandIn.now() + 600
            out.put("freq", JSONObject().put("next_allowed_at", StandIn.now() + 600))
        }
        return StandIn.ok(out.put("ads", JSONArray(eligible(hide))).put("tags", JSONArray()))
    }

    private fun event(d: Device, j: JSONObject): Res {
        val ev = j.optJSONArray("events") ?: return StandIn.err(400, "bad_events", "缺 events")
        val rejected = JSONArray()
        var accepted = 0
        for (i in 0 until ev.length()) {
            val e = ev.optJSONObject(i) ?: continue
            val seq = e.optLong("seq")
            val why = when {
                reqs[e.optString("req_id")] != d.did -> "unknown_req"
                e.optString("type") !in EVENTS -> "bad_type"
                seq <= (evSeq[d.did] ?: 0L) -> "dup_seq"
                else -> null
            }
            if (why != null) rejected.put(JSONObject().put("seq", seq).put("reason", why))
            else { evSeq[d.did] = seq; accepted++ }
        }
        return StandIn.ok(JSONObject().put("accepted", accepted).put("rejected", rejected))
    }

    private fun rewardStart(d: Device, j: JSONObject, hide: Set<String>): Res {
        if (d.rewardsToday >= BrowserApi.REWARDS_MAX) return StandIn.err(429, "reward_limit", "今日奖励已用完")
        val ad = eligible(hide).firstOrNull() ?: return StandIn.err(404, "no_fill", "没有可看的广告")
        val t = Ticket(StandIn.hex(8), d.did, j.optString("reward_type", "quota"), StandIn.now())
        val ticket = StandIn.hex(16).also { tickets[it] = t }
        return StandIn.ok(JSONObject().put("req_id", newReq(d.did)).put("ticket", ticket).put("ticket_id", t.id)
            .put("min_view_s", MIN_VIEW_S).put("beacon_interval_s", BEACON_S).put("beacons_needed", MIN_VIEW_S / BEACON_S - 1)
            .put("ad", ad).put("reward", JSONObject().put("type", t.type).put("bytes", BrowserApi.REWARD_MB * BrowserApi.MB))
            .put("rewards_today", d.rewardsToday).put("rewards_max", BrowserApi.REWARDS_MAX))
    }

    private fun claim(d: Device, j: JSONObject): Res {
        val t = tickets[j.optString("ticket")]?.takeIf { it.did == d.did } ?: return StandIn.err(404, "ticket_invalid", "没有这张票")
        val age = StandIn.now() - t.at
        return when {
            t.used -> StandIn.err(409, "ticket_used", "已领过")
            age > 600 -> StandIn.err(410, "ticket_expired", "票据已过期")
            age < MIN_VIEW_S -> StandIn.err(403, "too_early", "观看时间不足")
            t.beacons < MIN_VIEW_S / BEACON_S - 1 -> StandIn.err(403, "beacons_insufficient", "心跳不足")
            d.rewardsToday >= BrowserApi.REWARDS_MAX -> StandIn.err(429, "reward_limit", "今日奖励已用完")
            else -> {
                t.used = true; d.rewardsToday++; d.bonus += BrowserApi.REWARD_MB * BrowserApi.MB
                StandIn.ok(JSONObject().put("granted", true).put("reward", JSONObject().put("type", t.type)
                    .put("bytes", BrowserApi.REWARD_MB * BrowserApi.MB)).put("quota", BrowserApi.quota(d)))
            }
        }
    }
}
