/*
 * Manages ads on the client: it prefetches candidate lists and caches their assets, asks the
 * server for ads per slot and filters the answer through client policy, limits splash ads locally,
 * and runs a persistent event upload queue plus the rewarded-video ticket flow. Every request
 * reads a fresh Env through the env lambda, so age gating, hidden categories, network type and
 * capabilities are always current. Prefetched items and queued events are stored in
 * SharedPreferences and restored in init, so both survive a restart. The event path goes
 * event/tagEvent → queue → scheduleFlush → main handler → io pool → flush, guarded by three
 * separate locks.
 */
package com.velvavio.browser.ads

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velvavio.browser.BrowserNet
import com.velvavio.browser.FreeSession
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 广告客户端管家。
 *
 *   • decide()     —— 按槽位拉候选广告（已经过客户端策略过滤）
 *   • prefetch()   —— 预取候选清单 + 素材缓存
 *   • splashAllowed —— 开屏第0层防护（本地按天/间隔计数）
 *   • event()      —— 事件上报队列：落盘、合批、失败重试，递增 seq
 *   • rewardStart()/beacon()/rewardClaim() —— 激励视频本轮
 */
class AdManager(
        ctx: Context,
        private val net: BrowserNet,
        private val session: FreeSession,
        suffix: String = "",
        private val env: () -> Env
) {
        /** 实时环境快照：每次请求现取 */
        /** @param caps 端能力位（广告模块），如 video、sandbox、scvh */
        class Env(
                val ageOk: Boolean?,
                val hide: List<String>,
                val caps: JSONObject,
                val net: String,
                /** 随 decide 上报的 app_ver */
                val appVer: String
        )

        /**
         * The suffix keeps a separate preference store per instance, and the same suffix goes to
         * AdCache.
         */
        private val prefs = ctx.getSharedPreferences("ycb_ads" + suffix, Context.MODE_PRIVATE)
        val cache = AdCache(ctx, net, suffix)
        /**
         * Three worker threads run the forced prefetch, the timed decide in decideWithin and every
         * flush, so a slow decide can delay uploads.
         */
        val io: ExecutorService = Executors.newFixedThreadPool(3)
        /**
         * The main-looper handler is used only to post delayed flushes.
         */
        private val main = Handler(Looper.getMainLooper())

        /** 预取到的候选清单（items 数组，已是最近一次 prefetch 结果） */
        @Volatile var prefetchItems: List<Ad> = emptyList(); private set
        /**
         * Milliseconds since the epoch. It is not persisted, so the first prefetch after a restart
         * is never throttled.
         */
        @Volatile var lastPrefetchAt = 0L; private set
        /** 上次看到的 ads_cfg_seq；更大的值 → 触发 prefetch(force) 立即重拉 */
        @Volatile var lastAdsCfgSeq = 0L

        // —— 事件队列 ——（seq 持久化，跨重启继续递增）
        private var evSeq = prefs.getLong("ev_seq", 0L)
        /**
         * Guarded by synchronized(queue). It holds uploaded-pending events in order, oldest first,
         * and is loaded back from prefs in init.
         */
        private val queue: ArrayList<JSONObject> = ArrayList()
        /**
         * Guarded by synchronized(this). It is set when a flush is posted and cleared when flush
         * starts.
         */
        private var flushPending = false
        /** 同一时刻只有一个 flush 在发送，免得两轮取到同一批事件重复上报 */
        private val sending = Any()

        /**
         * Restores state written by prefetch and persist. If stored JSON is malformed it is
         * skipped, leaving the empty defaults or any queue entries read before the failure.
         */
        init {
                prefs.getString("prefetch", null)?.let {
                        try {
                                // Reparsing through parseItems applies the stored revoked list
                                // again, so revoked ads stay out after a restart.
                                prefetchItems = parseItems(JSONObject(it))
                        } catch (_: Exception) {}
                }
                prefs.getString("queue", null)?.let {
                        try {
                                val a = JSONArray(it)
                                for (i in 0 until a.length()) queue.add(a.getJSONObject(i))
                        } catch (_: Exception) {}
                }
        }

        /** 所有广告接口的公共载荷字段 */
        private fun common(o: JSONObject): JSONObject {
                // Env is read once here so all fields in one payload come from the same snapshot.
                val e = env()
                // A null ageOk is sent as JSON null, not omitted, so the server can tell unknown
                // from false.
                return o.put("did", session.did)
                        .put("age_ok", if (e.ageOk == null) JSONObject.NULL else e.ageOk)
                        .put("hide", JSONArray(e.hide))
                        .put("net", e.net)
                        .put("caps", e.caps)
        }

        /**
         * Each call invokes env() again, so repeated calls within one method may see different
         * snapshots.
         */
        private fun ageOk(): Boolean? = env().ageOk

        private fun hide(): Set<String> = env().hide.toSet()

        /**
         * Turns a prefetch response into Ads tagged with its req_id; a missing items array yields
         * an empty list.
         */
        private fun parseItems(j: JSONObject): List<Ad> {
                val req = j.optString("req_id")
                val a = j.optJSONArray("items") ?: return emptyList()
                // 吊销的广告不入清单（启动时重解析落盘的原始响应也要剔除）
                val revoked = j.optJSONArray("revoked")?.let { r -> (0 until r.length()).map { r.optLong(it) }.toSet() } ?: emptySet()
                val list = ArrayList<Ad>()
                // Ad.parse here takes no slot argument and its result is used without a null
                // check, unlike the calls in decide.
                for (i in 0 until a.length()) Ad.parse(a.getJSONObject(i), req).takeIf { it.adId !in revoked }?.let { list.add(it) }
                return list
        }

        // ── 预取 ───────────────────────────────────────────────────────────
        /** 拉候选清单并缓存素材。后台线程调；did 空直接不取。 */
        fun prefetch(force: Boolean = false) {
                // Without a device id there is nothing to request.
                if (session.did.isEmpty()) return
                val wifi = env().net == "wifi"
                // Throttle window: 30 minutes on Wi-Fi and 120 minutes otherwise. Example: on
                // mobile, a call 60 minutes after the last success returns early unless force is
                // true.
                val interval = if (wifi) 30 * 60_000L else 120 * 60_000L
                if (!force && System.currentTimeMillis() - lastPrefetchAt < interval) return
                try {
                        val resp = net.call(BrowserNet.Kind.ADS, "GET", "/ads/v1/prefetch?did=${session.did}")
                        val j = resp.json ?: return
                        // A non-ok response with a JSON body leaves the old list and timestamp
                        // unchanged.
                        if (!resp.ok) return
                        // Only a successful response advances the throttle clock, so failures
                        // retry on the next call.
                        lastPrefetchAt = System.currentTimeMillis()
                        // Overwrites the seq unconditionally with the server value, which may be 0
                        // if the field is absent.
                        lastAdsCfgSeq = j.optLong("ads_cfg_seq")
                        // 吊销的广告：删除其缓存素材并从清单剔除
                        val revoked = j.optJSONArray("revoked")?.let { a ->
                                (0 until a.length()).map { a.optLong(it) }.toSet()
                        } ?: emptySet()
                        // Removes the cached assets of revoked ads from the previous list before
                        // it is replaced, keyed by the asset's sha256.
                        prefetchItems.filter { it.adId in revoked }.forEach { it.asset?.let { a -> cache.remove(a.sha256) } }
                        val items = parseItems(j)
                        prefetchItems = items
                        // The raw response is stored, and `init` reparses it after a restart;
                        // `parseItems` drops the revoked ads both here and there.
                        prefs.edit().putString("prefetch", j.toString()).apply()
                        // 按网络类型缓存素材
                        items.forEach { ad ->
                                val a = ad.asset ?: return@forEach
                                // 2 * 1024 * 1024 = 2,097,152 bytes. A 3 MB video is skipped on
                                // mobile but passed to cache.ensure on Wi-Fi.
                                if (ad.type == "video" && !wifi && a.bytes > 2 * 1024 * 1024) return@forEach  // 非 Wi-Fi 不预取超过 2MB 的视频
                                cache.ensure(a)
                        }
                } catch (e: Exception) {
                        // Any failure, including in parsing or caching, is only logged; assets
                        // already handled stay cached.
                        Log.w(TAG, "prefetch: ${e.message}")
                }
        }

        /** ads_cfg_seq 比缓存的新 → 后台立即强制重拉候选清单 */
        fun onAdsCfgSeq(seq: Long) {
                // Only a strictly larger seq triggers a refetch, so repeats or older values do
                // nothing.
                if (seq > lastAdsCfgSeq) {
                        lastAdsCfgSeq = seq
                        // Runs on the io pool with force so the time throttle is bypassed.
                        io.execute { prefetch(force = true) }
                }
        }

        /** 本地已缓存可用的候选广告 id（随 decide 上报） */
        fun cachedIds(): List<Long> = prefetchItems.filter { a -> a.asset?.let { cache.has(it) } == true }.map { it.adId }

        // ── decide ─────────────────────────────────────────────────────────
        /** decide 结果；无 freq 时 nextAllowedAt 为 0 */
        class Decision(val reqId: String, val ads: List<Ad>, val nextAllowedAt: Long, val tags: List<AdTag> = emptyList())

        /** 出网；后台线程或带超时调 */
        fun decide(slot: String, ctx: String): Decision? {
                // did 空、槽位未开放或广告关闭：不出广告
                if (session.did.isEmpty() || slot !in session.adSlots || !session.adsEnabled) return null
                /**
                 * One snapshot is used for the payload and for every policy check below.
                 */
                val e = env()
                val body = common(JSONObject()).put("slot", slot).put("ctx", ctx)
                        .put("app_ver", e.appVer)
                        .put("cached", JSONArray(cachedIds()))
                val r = try {
                        net.call(BrowserNet.Kind.ADS, "POST", "/ads/v1/decide", body.toString())
                } catch (ex: Exception) {
                        // A network exception means no ads, so the caller shows the page without
                        // them.
                        return null
                }
                val j = r.json ?: return null
                // 请求未成功：空牌，仅带 next_allowed_at
                if (!r.ok) {
                        // The empty reqId also makes event() ignore any ads tied to this decision;
                        // only the server's next_allowed_at survives.
                        return Decision("", emptyList(), j.optJSONObject("freq")?.optLong("next_allowed_at") ?: 0)
                }
                // 服务端带回更大的 ads_cfg_seq → 立即重拉候选清单
                val cfgSeq = j.optLong("ads_cfg_seq")
                /**
                 * onAdsCfgSeq compares again and schedules a forced prefetch in the background;
                 * decide does not wait for it.
                 */
                if (cfgSeq > lastAdsCfgSeq) onAdsCfgSeq(cfgSeq)
                val reqId = j.optString("req_id")
                val parsed = j.optJSONArray("ads") ?: JSONArray()
                val ads = ArrayList<Ad>()
                for (i in 0 until parsed.length()) {
                        // Unparseable entries are skipped without any report.
                        val ad = Ad.parse(parsed.getJSONObject(i), reqId, slot) ?: continue
                        // Missing capability keys default to video true, sandbox false and scvh
                        // false.
                        when (AdPolicy.check(slot, ad, e.ageOk, e.hide.toSet(),
                                e.caps.optBoolean("video", true),
                                e.caps.optBoolean("sandbox"),
                                e.caps.optBoolean("scvh"))) {
                                AdPolicy.Verdict.OK -> ads.add(ad)
                                // A violating ad is dropped and reported through the event queue
                                // with the policy's reason, attributed to this slot.
                                AdPolicy.Verdict.VIOLATION -> event(ad, "policy_violation",
                                        JSONObject().put("reason", AdPolicy.violationReason(slot, ad, e.ageOk)))
                                AdPolicy.Verdict.UNSUPPORTED -> { /* 端不支持：不排 */ }
                        }
                }
                // 标签：仅在端支持 sandbox 时逐个裁决
                val sandbox = e.caps.optBoolean("sandbox")
                val tags = ArrayList<AdTag>()
                val tj = j.optJSONArray("tags") ?: JSONArray()
                /**
                 * Without sandbox support, tags are ignored entirely and no tag events are sent.
                 */
                if (sandbox) for (i in 0 until tj.length()) {
                        val t = AdTag.parse(tj.getJSONObject(i), reqId, slot) ?: continue
                        when (TagPolicy.check(slot, t, e.ageOk, e.hide.toSet())) {
                                AdPolicy.Verdict.OK -> tags.add(t)
                                AdPolicy.Verdict.VIOLATION -> tagEvent(t, "policy_violation",
                                        JSONObject().put("reason", TagPolicy.reason(slot, t, e.ageOk)))
                                AdPolicy.Verdict.UNSUPPORTED -> { /* 不支持：丢弃 */ }
                        }
                }
                // 开屏：服务端下发的 next_allowed_at 落盘（开屏第0层判断）
                if (slot == "splash") j.optJSONObject("freq")?.let {
                        // Stored only for the splash slot and only when a freq object is present;
                        // splashAllowed reads it as splash_next.
                        prefs.edit().putLong("splash_next", it.optLong("next_allowed_at")).apply()
                }
                /**
                 * nextAllowedAt is 0 when the server sends no freq.
                 */
                return Decision(reqId,
                        ads, j.optJSONObject("freq")?.optLong("next_allowed_at") ?: 0L, tags)
        }

        /** 带硬超时的 decide（超时即无牌，页面正常展示）。返回 null = 超时/出错/无牌。 */
        fun decideWithin(slot: String, ctx: String, ms: Long): Decision? {
                return try {
                        // On timeout, interruption or error, this returns null. The submitted task
                        // is not cancelled, so decide may still finish and write splash_next.
                        io.submit(Callable { decide(slot, ctx) }).get(ms, TimeUnit.MILLISECONDS)
                } catch (_: Exception) { null }
        }

        // ── 开屏第0层防护（按 slot 配置执行；本地按天计数） ──
        /** 开屏间隔/日限参数在 [SplashRules]；此处只提供本地账存取 */
        fun splashAllowed(nowSec: Long): Boolean {
                // The interval and cap come from SplashRules applied to the splash slot config;
                // times are in seconds.
                val cfg = session.cfg.slot("splash")
                val minInterval = SplashRules.minInterval(cfg)
                val dailyCap = SplashRules.dailyCap(cfg)
                val last = prefs.getLong("splash_last", 0L)
                // Example: minInterval 600, last shown at 1000, now 1500 → 500 < 600, so blocked.
                if (minInterval > 0 && nowSec - last < minInterval) return false
                val next = prefs.getLong("splash_next", 0L)
                // The server's next_allowed_at is only enforced when a local minimum interval is
                // configured.
                if (minInterval > 0 && nowSec < next) return false
                val day = dayKey(nowSec)
                // The count applies only if the stored day equals today's dayKey, so a new day
                // resets the cap implicitly.
                if (prefs.getString("splash_day", "") == day && prefs.getInt("splash_count", 0) >= dailyCap) return false
                return true
        }
        /**
         * Should be called after a splash is actually shown; splashAllowed reads the values
         * written here.
         */
        fun markSplashShown(nowSec: Long) {
                val day = dayKey(nowSec)
                // Same day increments, e.g. 2 → 3; a new day or no record starts at 1.
                val cnt = if (prefs.getString("splash_day", "") == day) prefs.getInt("splash_count", 0) + 1 else 1
                prefs.edit()
                        .putLong("splash_last", nowSec)
                        .putString("splash_day", day)
                        .putInt("splash_count", cnt)
                        .apply()
        }

        /** 离线兜底：从本地已缓存素材中加权选一个可用的开屏广告 */
        fun localSplash(nowSec: Long): Ad? {
                // Fallback for when decide is unavailable: only splash-eligible items with a
                // cached asset and a valid time window qualify. A 0 bound means open-ended.
                return prefetchItems
                        .filter { "splash" in it.slots && it.asset?.let { a -> cache.has(a) } == true &&
                                (it.validFrom == 0L || it.validFrom <= nowSec) &&
                                (it.validTo == 0L || it.validTo > nowSec) }
                        .filter { AdPolicy.check("splash", it.copy(slot = "splash"), ageOk(), hide()) == AdPolicy.Verdict.OK }
                        .let { weighted(it) }
        }

        // ── 首页功能瓦 ───────────────────────────────────────────────────
        /** 本地抽样：加权随机，零延迟；已隐藏的在有效期内不再出 */
        fun localTiles(nowSec: Long, n: Int): List<Ad> {
                // Tiles hidden by the user are excluded until their 7-day expiry.
                val hidden = hiddenTiles(nowSec)
                // Restricted ads and expired ads never appear as tiles. validFrom is not checked
                // here, unlike localSplash.
                val pool = prefetchItems.filter { "tiles" in it.slots && it.adId !in hidden && !it.restricted && (it.validTo == 0L || it.validTo > nowSec) }
                val rest = pool.toMutableList()
                val out = ArrayList<Ad>()
                // Draws without replacement until n picks or the pool is empty, so fewer than n
                // can be returned.
                while (out.size < n && rest.isNotEmpty()) {
                        val pick = weighted(rest)!!
                        // Also removes every other ad with the same non-null landing URL, so two
                        // tiles never lead to the same page.
                        rest.removeAll { it.adId == pick.adId || (it.landingUrl != null && it.landingUrl == pick.landingUrl) }
                        out.add(pick)
                }
                return out
        }

        /**
         * Weighted random pick where weights below 1 count as 1. Example: weights [3, 0, 2] →
         * total 6; r 0–2 picks the first, 3 picks the second, 4–5 picks the third.
         */
        private fun weighted(list: List<Ad>): Ad? {
                if (list.isEmpty()) return null
                var total = 0
                for (a in list) total += maxOf(1, a.weight)
                var r = (Math.random() * total).toInt()
                for (a in list) { r -= maxOf(1, a.weight); if (r < 0) return a }
                return list.last()
        }

        fun hideTile(ad: Ad, nowSec: Long) {
                // Hides are stored as a JSON map from ad id to expiry second; unreadable data
                // restarts from an empty map, dropping earlier hides.
                val j = try { JSONObject(prefs.getString("tile_hide", "{}")!!) } catch (e: Exception) { JSONObject() }
                // 7 * 86400 = 604,800 seconds, i.e. hidden for a week from now.
                j.put(ad.adId.toString(), nowSec + 7 * 86400)
                prefs.edit().putString("tile_hide", j.toString()).apply()
                // The hide is also reported as an ad event.
                event(ad, "hide")
        }

        fun hiddenTiles(nowSec: Long): Set<Long> {
                // Expired entries stay stored but are filtered out; keys that are not numbers are
                // dropped.
                val j = try { JSONObject(prefs.getString("tile_hide", "{}")!!) } catch (e: Exception) { return emptySet() }
                return j.keys().asSequence().filter { j.optLong(it) > nowSec }.mapNotNull { it.toLongOrNull() }.toSet()
        }

        // ── 事件队列 ───────────────────────────────────────────────────────
        fun event(ad: Ad, type: String, extra: JSONObject? = null) {
                // Events need a request id and slot for attribution; ads from a failed decide
                // (empty reqId) are silently dropped.
                if (ad.reqId.isEmpty() || ad.slot.isEmpty()) return
                // The sequence is taken under the queue lock so concurrent events get distinct,
                // increasing numbers, persisted with the queue.
                val seq = synchronized(queue) { ++evSeq }
                val ev = (extra ?: JSONObject())
                        .put("req_id", ad.reqId).put("ad_id", ad.adId).put("slot", ad.slot)
                        .put("type", type).put("ts", session.now()).put("seq", seq)
                // The impression credential travels with the event only when present.
                if (ad.imp.isNotEmpty()) ev.put("imp", ad.imp)  // 按次计费凭据
                // 同步上报分析，失败忽略
                try { com.velvavio.browser.ana.AnaBrowser.adEvent(ad, type, extra) }
                catch (_: Throwable) {}
                synchronized(queue) {
                        queue.add(ev)
                        // Hard cap of 500: on overflow the oldest events are discarded before
                        // saving.
                        while (queue.size > 500) queue.removeAt(0)  // 硬上限防失控，丢最老
                        // Saved on every enqueue so a crash loses at most events not yet added.
                        persist()
                }
                // render 1.5s 后上报；满 20 条立即；其余合批 30s
                scheduleFlush(if (type == "render") 1_500 else if (queue.size >= 20) 0 else 30_000)
        }

        /**
         * SDK 标签事件：类型不在 TAG_EVENTS 中则静默丢弃，
         * 否则入既有事件队列合批送达。
         */
        fun tagEvent(t: AdTag, type: String, extra: JSONObject? = null) {
                // The whitelist is checked before anything else, so unknown tag event types never
                // reach analytics or the queue.
                if (t.reqId.isEmpty() || t.slot.isEmpty() || type !in TAG_EVENTS) return
                // 同步上报分析，失败忽略
                try { com.velvavio.browser.ana.AnaBrowser.tagEvent(t, type, extra) }
                catch (_: Throwable) {}
                // Shares evSeq with ad events, so one sequence orders both kinds.
                val seq = synchronized(queue) { ++evSeq }
                val ev = (extra ?: JSONObject())
                        .put("req_id", t.reqId).put("tag_id", t.tagId).put("slot", t.slot)
                        .put("type", type).put("ts", session.now()).put("seq", seq)
                if (t.imp.isNotEmpty()) ev.put("imp", t.imp)
                synchronized(queue) {
                        queue.add(ev)
                        while (queue.size > 500) queue.removeAt(0)
                        persist()
                }
                // Delay choice: render waits 1.5 s, a queue of 20 or more flushes immediately,
                // anything else waits 30 s. The size is read outside the lock.
                scheduleFlush(if (type == "render") 1_500 else if (queue.size >= 20) 0 else 30_000)
        }

        /**
         * 事件合批：已有待发 flush 时，长延迟（>2s）的请求不再重复排；
         * 短延迟的请求照常排，尽快送达。
         */
        private fun scheduleFlush(delayMs: Long) {
                // Example: with a flush pending, a 30 s request returns here, while a 1.5 s render
                // or an immediate request still posts a second flush.
                synchronized(this) {
                        // A flush is already pending, so a long-delay request would only add a
                        // duplicate. Short delays (render at 1.5 s, a full batch at 0) still post;
                        // overlapping flushes send one at a time, each taking what is still
                        // queued.
                        if (flushPending && delayMs > 2_000) return
                        flushPending = true
                }
                // Posted through the main looper for the delay, then run on the io pool so the
                // network call never blocks the main thread.
                main.postDelayed({ io.execute { flush() } }, delayMs)
        }

        /**
         * Callers hold the queue lock; evSeq is saved with the queue so sequence numbers keep
         * rising across restarts.
         */
        private fun persist() {
                prefs.edit().putString("queue", JSONArray(queue).toString()).putLong("ev_seq", evSeq).apply()
        }

        /**
         * Clearing flushPending first lets events arriving during the send schedule a new flush.
         */
        fun flush() {
                synchronized(this) { flushPending = false }
                if (session.did.isEmpty()) return
                // The sending lock allows only one flush to read and send at a time; the loop
                // sends batches of up to 50 until the queue is empty or a send fails.
                synchronized(sending) { while (true) {
                        val batch: List<JSONObject>
                        synchronized(queue) { batch = queue.take(50); if (batch.isEmpty()) return }
                        try {
                                val body = JSONObject().put("did", session.did).put("events", JSONArray(batch)).toString()
                                // This call runs while the queue lock is not held, so events can
                                // still be enqueued during the send.
                                val r = net.call(BrowserNet.Kind.ADS, "POST", "/ads/v1/event", body)
                                // 发送成功或 4xx → 出队；其余失败留队等下轮
                                if (!r.ok && (r.status !in 400..499)) return
                                // JSONObject uses identity equality, so only the objects actually
                                // sent are removed, even if newer events were added meanwhile.
                                synchronized(queue) { queue.removeAll(batch.toSet()); persist() }
                                // rejected：仅记录日志，不重试
                                r.json?.optJSONArray("rejected")?.let {
                                        if (it.length() > 0) android.util.Log.w(TAG, "rejected $it")
                                }
                        } catch (_: Exception) {
                                // On an exception the batch stays queued; nothing reschedules a
                                // flush until the next event arrives.
                                return
                        }
                } }
        }

        // ── 激励视频 ───────────────────────────────────────────────────────
        /**
         * rewardStart 的结果：广告 + 一次性凭证。
         * 拿不到可用广告视为 no_fill，不发放。
         */
        class RewardStart(
                val ticket: String, val ticketId: String, val minViewS: Int, val beaconS: Int,
                val ad: Ad, val rewardBytes: Long, val rewardType: String,
                val beaconsNeeded: Int, val rewardsToday: Int, val rewardsMax: Int
        )
        /**
         * code is a machine-readable reason such as network, bad, no_fill or a server error code;
         * the message is shown to the user.
         */
        class RewardErr(val code: String, msg: String) : Exception(msg)

        /**
         * Throws RewardErr instead of returning null; every failure maps to a code plus a
         * user-facing message.
         */
        fun rewardStart(type: String): RewardStart {
                val body = common(JSONObject()).put("reward_type", type).toString()
                val r = try {
                        net.call(BrowserNet.Kind.ADS, "POST", "/ads/v1/reward/start", body)
                } catch (ex: Exception) {
                        throw RewardErr("network", "网络连接失败，请稍后再试")
                }
                val j = r.json ?: throw RewardErr("bad", "服务暂时不可用")
                /**
                 * Known server codes get fixed messages; others use the server message, or a
                 * generic one that includes the code.
                 */
                if (!r.ok) throw RewardErr(r.errorCode, when (r.errorCode) {
                        "reward_limit" -> "今天的奖励次数已用完，明天再来吧"
                        "forbidden_tier" -> "当前设备不能领取奖励"
                        "no_fill" -> "暂时没有可观看的广告，请稍后再试"
                        else -> r.errorMsg.ifEmpty { "暂时无法领取（${r.errorCode}）" }
                })
                val reqId = j.optString("req_id")
                val adj = j.optJSONObject("ad") ?: JSONObject()
                /**
                 * A missing or unparseable ad object is treated the same as no_fill.
                 */
                val ad = Ad.parse(adj, reqId, "rewarded")
                        ?: throw RewardErr("no_fill", "暂时没有可观看的广告，请稍后再试")
                // 激励槽同样经 AdPolicy 校验；受限广告上报 policy_violation
                if (AdPolicy.check("rewarded", ad, ageOk(), hide()) != AdPolicy.Verdict.OK) {
                        // Only restricted ads are reported as violations; other rejections (for
                        // example unsupported) just fail as no_fill.
                        if (ad.restricted) event(ad, "policy_violation",
                                JSONObject().put("reason", AdPolicy.violationReason("rewarded", ad, ageOk())))
                        throw RewardErr("no_fill", "暂时没有可观看的广告，请稍后再试")
                }
                val rw = j.optJSONObject("reward")
                /**
                 * Defaults: min_view_s 15, beacon_interval_s 5, rewards_max 5. When beacons_needed
                 * is absent it is derived as min_view_s / 5 − 1, floored at 0; for 15 s that gives
                 * 2.
                 */
                return RewardStart(
                        ticket = j.optString("ticket"), ticketId = j.optString("ticket_id"),
                        minViewS = j.optInt("min_view_s", 15), beaconS = j.optInt("beacon_interval_s", 5), ad = ad,
                        rewardBytes = rw?.optLong("bytes") ?: 0L,
                        rewardType = rw?.optString("type") ?: type,
                        beaconsNeeded = j.optInt("beacons_needed",
                                (j.optInt("min_view_s", 15) / 5 - 1).coerceAtLeast(0)),
                        rewardsToday = j.optInt("rewards_today"), rewardsMax = j.optInt("rewards_max", 5)
                )
        }

        /** 播放心跳；返回服务端计数 n，失败为 -1 */
        fun beacon(ticketId: String, t: Int, visible: Boolean): Int {
                // Failures are reported as −1, both for exceptions and for a response without a
                // JSON body or n field.
                return try {
                        val b = JSONObject().put("did", session.did).put("ticket_id", ticketId)
                                .put("t", t).put("visible", visible).toString()
                        // The status of the response is not checked, only whether the body
                        // contains n.
                        net.call(BrowserNet.Kind.ADS, "POST", "/ads/v1/beacon", b).json?.optInt("n", -1) ?: -1
                } catch (ex: Exception) { -1 }
        }

        /** 领取奖励：网络异常最多重试一次；服务端明确拒绝则不重试 */
        fun rewardClaim(ticket: String): JSONObject {
                // Two attempts at most. Only a network exception continues the loop; any server
                // response either returns the grant or breaks with its error.
                var lastErr = RewardErr("network", "网络连接失败，请重试领取")
                for (attempt in 0 until 2) {
                        val b = JSONObject().put("did", session.did).put("ticket", ticket).toString()
                        val r = try {
                                net.call(BrowserNet.Kind.ADS, "POST", "/ads/v1/reward/claim", b)
                        } catch (ex: Exception) {
                                lastErr = RewardErr("network", "网络连接失败，请重试领取")
                                continue
                        }
                        val j = r.json
                        // Success requires an ok status, a JSON body and granted set to true;
                        // anything else is a refusal.
                        if (r.ok && j != null && j.optBoolean("granted")) return j
                        // 未发放：按错误码给出提示。网络类错误留给下一轮重试。
                        lastErr = RewardErr(r.errorCode, when (r.errorCode) {
                                "ticket_expired" -> "领取已超时，请重新观看"
                                "ticket_used" -> "这次奖励已经领取过了"
                                "beacons_insufficient" -> "观看时间不足，未能领取奖励"
                                "too_early" -> "观看时间不足，未能领取奖励"
                                "reward_limit" -> "今天的奖励次数已用完"
                                else -> r.errorMsg.ifEmpty { "领取失败（${r.errorCode}）" }
                        })
                        // 服务端明确拒绝不重试：一个凭证只允许领一次
                        break
                }
                // Reached after a refusal, or after two network failures with the network error.
                throw lastErr
        }

        /**
         * dayKey shifts by 28,800 seconds (8 hours) before dividing by 86,400, so days roll over
         * at local midnight in UTC+8. For example, nowSec 57,600 gives day 1.
         */
        companion object {
                /**
                 * Log tag used for prefetch failures and rejected events.
                 */
                const val TAG = "YcAds"

                // —— SDK 标签事件白名单 ——
                val TAG_EVENTS: Set<String> = setOf(
                        "tag_req","render","view","click","skip","close","nofill","load_fail",
                        "policy_violation","tag_timeout","tag_error","tag_hang","tag_crash",
                        "limit_requests","limit_bytes",
                        // 拦截类事件
                        "blocked_redirect","blocked_popup","blocked_download","blocked_scheme",
                        "blocked_domain","blocked_click","tag_spoof")

                /** 日键：按 UTC+8 计算的自纪元起天数 */
                fun dayKey(nowSec: Long): String = ((nowSec + 28800) / 86400).toString()
        }
}
