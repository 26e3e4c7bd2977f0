/*
 * Queues video downloads and live recordings held in a VideoStore, runs them on worker threads and
 * tells registered listeners after each state change. enqueue marks an item queued, then hands it
 * to the shared fixed pool or, for live items, to a thread of its own. run either passes live
 * items to runLive or feeds every track through progressive or segmented, which write into
 * VaultWriter files. Pause, delete and stop calls only set a per-id mark in stopFlags. A running
 * task sees the mark at checkStop or through stopReq, and finishStop, endLive or a finally block
 * turns it into a paused state or a deletion. init must run before anything that reads store or
 * prefs, because both depend on lateinit fields.
 */
package com.velvavio.browser.video

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.velvavio.browser.BrowserCore
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 视频下载运行时：队列执行 / 暂停恢复续传 / hls 重建 / 进度节流通知 */
object VideoDl {
    const val TAG = "YcVideoDl"
    /** 非空时 client() 直接返回它 */
    @Volatile var clientOverride: OkHttpClient? = null
    @Volatile var activityAlive = false
    /**
     * free, tier and cfg are passed together to VideoGate for the size and duration limits, with
     * free negated on the way in.
     */
    @Volatile var free = true
    @Volatile var tier = ""
    @Volatile var cfg = VideoCfg()
    /** 页面截录钩子：传入 token 开始录制并返回是否已开始，传 null 结束录制 */
    @Volatile var capHook: ((VideoItem, String?) -> Boolean)? = null
    /** 直播结束回调；未设置时仅在达到时长上限时记下待提示标记 */
    @Volatile var onLiveEnd: ((VideoItem, String) -> Unit)? = null

    /**
     * Assigned only by the first init call and read-only outside this object.
     */
    lateinit var store: VideoStore
        private set
    private lateinit var app: Context
    /** 点播共用 2 个 worker；直播单开线程不占 */
    private var pool: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Holds the thread count of the current pool so setConcurrency can skip rebuilding the pool
     * when the count is unchanged.
     */
    private var poolSize = 2
    /**
     * Maps an id to its worker thread only while a task executes; delete uses the absence of an
     * entry to remove the item at once.
     */
    private val running = ConcurrentHashMap<String, Thread>()
    /**
     * Values are "pause", "delete" or "finish". For on-demand tasks the presence of any key is
     * enough to make checkStop throw.
     */
    private val stopFlags = ConcurrentHashMap<String, String>()
    /**
     * Both timestamps are shared by all tasks, so store writes from progress and liveProgress
     * happen at most once per 3 s across all items of each kind.
     */
    private var lastSave = 0L
    private var lastLiveSave = 0L
    /**
     * Invoked through changed() on whichever thread made the change; a listener that throws is
     * skipped without affecting the others.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun init(ctx: Context) {
        // A second call returns here, so only the first context is kept.
        if (::store.isInitialized) return
        app = ctx.applicationContext
        store = VideoStore(app)
        // 启动时把上次没收尾的任务收拾干净（直播直接终结、点播改暂停待续，不自动恢复）
        Thread {
            try {
                for (it in store.all()) {
                    if (!it.active) continue
                    // notify is false, so a recording cut off by the previous process exit
                    // triggers neither onLiveEnd nor the pending limit flag.
                    if (it.kind == "live") endLive(it, "killed", false)
                    else { it.state = "paused"; store.save(it) }
                }
            } catch (_: Exception) {}
        }.start()
    }

    fun setConcurrency(n: Int) {
        if (n == poolSize) return
        poolSize = n
        val old = pool
        pool = Executors.newFixedThreadPool(n)
        // shutdown lets tasks already submitted to the old pool run to completion; only later
        // enqueues go to the new pool.
        old.shutdown()
    }

    private fun changed() {
        listeners.forEach { try { it() } catch (_: Exception) {} }
    }

    /**
     * Returns 0 before init instead of touching the uninitialized store.
     */
    fun activeCount(): Int =
        if (!::store.isInitialized) 0 else store.all().count { it.active }

    // 每日计数（Asia/Shanghai 零点滚动）
    private val prefs: SharedPreferences get() = app.getSharedPreferences("ycb_vdl", Context.MODE_PRIVATE)
    /**
     * Fixed to Asia/Shanghai (UTC+8), so 16:00 UTC already counts as the next day whatever the
     * device time zone is.
     */
    private fun today(): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())

    /**
     * A stored day other than today reads as 0, so the count resets without anything being
     * cleared.
     */
    fun todayCount(): Int =
        if (prefs.getString("day", "") == today()) prefs.getInt("n", 0) else 0
    /**
     * Writes today's key together with the incremented count, so the first bump on a new day
     * stores 1.
     */
    fun bumpToday() { prefs.edit().putString("day", today()).putInt("n", todayCount() + 1).apply() }

    // 直播录制的每日计数，独立 live_day/live_n
    fun liveTodayCount(): Int =
        if (prefs.getString("live_day", "") == today()) prefs.getInt("live_n", 0) else 0
    fun bumpLiveToday() { prefs.edit().putString("live_day", today()).putInt("live_n", liveTodayCount() + 1).apply() }

    /** 下载用的客户端：有覆盖则用覆盖；否则按 BrowserCore.downloadRoute 选直连、本地 HTTP 代理或 null */
    fun client(): OkHttpClient? {
        // An override takes precedence over any route choice.
        clientOverride?.let { return it }
        val inbound = BrowserCore.inbound
        val r = BrowserCore.downloadRoute(inbound != null, BrowserCore.directMode)
        return when (r) {
            // A null result makes callers fail with a message asking the user to try again later.
            BrowserCore.Route.NONE -> null
            BrowserCore.Route.DIRECT -> OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true).build()
            BrowserCore.Route.PROXY -> {
                val inb = inbound!!
                OkHttpClient.Builder()
                    .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", inb.port)))
                    .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .apply {
                        // Returns null when the request already carried Proxy-Authorization, so a
                        // rejected credential ends the challenge loop after one attempt.
                        if (inb.user.isNotEmpty()) proxyAuthenticator { _, resp ->
                            if (resp.request.header("Proxy-Authorization") != null) null
                            else resp.request.newBuilder().header("Proxy-Authorization", Credentials.basic(inb.user, inb.pass)).build()
                        }
                    }.build()
            }
        }
    }

    /**
     * Gives other classes in the module the same header building as hdr.
     */
    internal fun hdrOf(t: JSONObject): Map<String, String> = hdr(t)

    /** 由轨道元数据拼请求头：ua / ref（附 Origin）/ cookie */
    private fun hdr(t: JSONObject): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        t.optString("ua").takeIf { it.isNotEmpty() }?.let { m["User-Agent"] = it }
        t.optString("ref").takeIf { it.isNotEmpty() }?.let { ref ->
            m["Referer"] = ref
            try {
                val u = URI(ref)
                m["Origin"] = "${u.scheme}://${u.host}"
            } catch (_: Exception) {}
        }
        t.optString("cookie").takeIf { it.isNotEmpty() }?.let { m["Cookie"] = it }
        return m
    }

    /**
     * Runs the call synchronously and returns an open Response that the caller must close. A
     * non-2xx response is closed first and then thrown as HttpErr.
     */
    fun get(c: OkHttpClient, url: String, h: Map<String, String>, range: String? = null): Response {
        val b = Request.Builder().url(url)
        val ref = h["Referer"]
        var withCookie = false
        for ((k, v) in h) {
            // Cookie 只发给与 Referer 同站的地址
            if (k == "Cookie") {
                // The Cookie header is skipped when there is no Referer or the target is on a
                // different site.
                if (!sameSite(url, ref)) continue
                withCookie = true
            }
            b.header(k, v)
        }
        if (range != null) b.header("Range", range)
        // 重定向到别站时不再带 Cookie
        val cc = if (!withCookie) c else c.newBuilder().addNetworkInterceptor { chain ->
            val req = chain.request()
            if (sameSite(req.url.toString(), ref)) chain.proceed(req)
            else chain.proceed(req.newBuilder().removeHeader("Cookie").build())
        }.build()
        val r = cc.newCall(b.build()).execute()
        if (!r.isSuccessful) {
            r.close()
            throw HttpErr(r.code)
        }
        return r
    }

    private fun sameSite(url: String, ref: String?): Boolean {
        // 按公共后缀表取可注册域名比较；取不到时按完整主机名比较
        fun base(s: String): String? = s.toHttpUrlOrNull()?.let { it.topPrivateDomain() ?: it.host }
        val u = base(url) ?: return false
        return ref != null && u == base(ref)
    }

    /**
     * The whole body is read into memory before its size is compared with max, which defaults to
     * 64 MiB.
     */
    fun getBytes(c: OkHttpClient, url: String, h: Map<String, String>, range: String? = null, max: Int = 64 * 1024 * 1024): ByteArray =
        retry {
            get(c, url, h, range).use { r ->
                val bytes = r.body!!.bytes()
                if (bytes.size > max) throw Fail("内容过大")
                bytes
            }
        }

    /** 最多试 4 次，指数退避；明确拒绝的 HTTP 码、Fail、Stop 直接抛出 */
    fun <T> retry(f: () -> T): T {
        var last: Exception? = null
        for (i in 0 until 4) {
            try {
                return f()
            } catch (e: HttpErr) {
                // Catch order matters: HttpErr is an IOException, so it must be caught before the
                // IOException branch. The listed codes are rethrown at once, while others such as
                // 500 or 429 are retried. Exception types not caught here, such as JSONException,
                // propagate without a retry.
                if (e.code in listOf(401, 403, 404, 410, 451, 474)) throw e
                last = e
            } catch (e: Fail) {
                throw e
            } catch (e: Stop) {
                throw e
            } catch (e: IOException) {
                last = e
            }
            // Sleeps 1, 2, 4 and then 8 s, including after the fourth failure, so a call that
            // keeps failing waits about 15 s before the last error is thrown.
            Thread.sleep(1000L shl i)
        }
        throw last ?: IOException("network")
    }

    /**
     * Unlike get, this sends every header without cookie scoping. A reply that is not valid JSON
     * throws JSONException, which retry does not catch.
     */
    fun postJson(c: OkHttpClient, url: String, body: String, h: Map<String, String>): JSONObject =
        retry {
            val b = Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType()))
            for ((k, v) in h) b.header(k, v)
            c.newCall(b.build()).execute().use { r ->
                if (!r.isSuccessful) throw HttpErr(r.code)
                JSONObject(r.body!!.string())
            }
        }

    // ————— 直播 live —————
    fun activeLive(): List<VideoItem> =
        if (!::store.isInitialized) emptyList() else store.all().filter { it.active && it.kind == "live" }

    fun enqueue(it: VideoItem) {
        // Clearing an old mark first keeps a resumed item from stopping again at its first
        // checkStop.
        stopFlags.remove(it.id)
        it.state = "queued"; it.error = ""
        store.save(it); changed()
        ensureService()
        // Live recordings get a thread of their own so a long recording never holds one of the
        // pool workers.
        if (it.kind == "live") Thread({ run(it.id) }, "yc-live").start() else pool.execute { run(it.id) }
    }

    /** 全部暂停：活动中的任务逐个 pause（直播经 pause 转为 stopLive） */
    fun pauseAll() { store.all().filter { it.active }.forEach { pause(it.id) } }

    fun pause(id: String) {
        val item = store.get(id)
        if (item?.kind == "live") {
            // 直播的暂停即结束录制
            stopLive(id); return
        }
        // The mark is also left on queued items, so when their pool task starts, run finds it and
        // finishStop clears it.
        stopFlags[id] = "pause"
        // 排队中的直接标状态，跑着的由线程自己收尾
        store.get(id)?.let { if (it.state == "queued") { it.state = "paused"; store.save(it) } }
        changed()
    }

    fun resume(id: String) {
        // Finished items are not queued again.
        store.get(id)?.let { if (!it.finished) enqueue(it) }
    }

    fun delete(id: String) {
        stopFlags[id] = "delete"
        // A task that is still queued in the pool will later find no item in the store and return;
        // a running task deletes its item itself when it finishes.
        if (running[id] == null) { store.delete(id); stopFlags.remove(id) }
        changed()
    }

    fun stopLive(id: String) {
        // runLive's stopReq maps this mark to the reason "user"; for an on-demand task, checkStop
        // treats it like any other mark and finishStop pauses the item.
        stopFlags[id] = "finish"
        changed()
    }

    private fun ensureService() {
        try {
            val intent = Intent(app, VideoDlService::class.java)
            // From Android O on, a service started from the background must be started with
            // startForegroundService; any failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent) else app.startService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "svc", e)
        }
    }

    private fun checkStop(id: String) {
        if (stopFlags.containsKey(id)) throw Stop()
    }

    /** 直播任务：优先直接录制流，失败且尚未录到内容时转页面截录，最后 endLive 收尾 */
    private fun runLive(id: String) {
        val item = store.get(id) ?: return
        // A delete requested before the thread started removes the item without recording
        // anything.
        if (stopFlags[id] == "delete") { finishStop(item); return }
        running[id] = Thread.currentThread()
        item.state = "running"
        store.save(item); changed()
        // 停止原因：删除 → "delete"，其他标记（暂停除外）→ "user"，没有 → null
        val stopReq: () -> String? = {
            when (stopFlags[id]) {
                null, "pause" -> null
                "delete" -> "delete"
                else -> "user"
            }
        }
        // The same cap in seconds is passed to both direct recording and page capture.
        val maxSec = VideoGate.liveMaxSec(cfg, tier, !free)
        var reason = try {
            // Items already in cap mode skip direct recording and go straight to page capture.
            if (item.m.optString("mode") != "cap") {
                val c = client() ?: throw Fail("浏览器还没连上线路，请稍后再试")
                // The planned flag is saved, so later runs of the same item skip planning.
                if (!item.m.optBoolean("planned")) {
                    Planner.plan(c, item)
                    item.m.put("planned", true)
                    store.save(item)
                }
                fetchThumb(c, item)
                LiveRec.record(c, item, maxSec, cfg.liveReconnect, stopReq)
            } else {
                LiveRec.CAPTURE
            }
        } catch (e: Exception) {
            Log.w(TAG, "live", e)
            // When the stream is reported as not recordable and nothing has been recorded, the
            // item fails at once: no page capture, no finalize and no end callback.
            if (LiveRec.elapsed(item) <= 0.0 && e is Fail && e.message == "此直播不支持录制") {
                item.state = "failed"
                item.error = e.message!!
                store.save(item)
                running.remove(id)
                if (stopFlags[id] == "delete") { store.delete(id); stopFlags.remove(id) }
                changed()
                return
            }
            // With nothing recorded, the cause is saved as diag and page capture is tried; with
            // something recorded, the reason becomes "net" and the partial recording is finalized.
            if (LiveRec.elapsed(item) <= 0.0) {
                item.m.put("diag", when (e) {
                    is HttpErr -> "清单 HTTP ${e.code}"
                    is Fail -> e.message ?: "录制失败"
                    else -> "网络错误（${e.javaClass.simpleName}）"
                })
                LiveRec.CAPTURE
            } else {
                "net"
            }
        }
        if (reason == LiveRec.CAPTURE) {
            // A delete mark set during direct recording skips page capture entirely.
            reason = if (stopFlags[id] == "delete") "delete" else capture(item, maxSec, stopReq)
        }
        running.remove(id)
        // The flag is checked as well as the reason, because a delete can arrive after capture has
        // returned some other reason.
        if (reason != "delete" && stopFlags[id] != "delete") {
            stopFlags.remove(id)
            endLive(item, reason)
            return
        }
        // Deleted recordings are removed without being finalized.
        store.delete(id)
        stopFlags.remove(id)
        changed()
    }

    /** 页面截录：经 capHook 让页面录制，轮询会话直到停止、出错、空间不足、无数据、断流或到达时长上限 */
    private fun capture(it: VideoItem, maxSec: Int, stopReq: () -> String?): String {
        // Saving mode cap makes endLive finalize through PageRec; dur and done are reset so page
        // progress starts from zero.
        it.m.put("mode", "cap").remove("reconnect")
        it.m.put("dur", 0.0)
        it.done = 0L
        store.save(it); changed()
        val session = PageRec.open(it.id, PageRec.newToken())
        // Stays "fail" when the hook refuses to start or the session errors before any bytes
        // arrive.
        var result = "fail"
        try {
            if (capHook?.invoke(it, session.tok) == true) {
                val start = System.currentTimeMillis()
                while (true) {
                    val stop = stopReq()
                    if (stop != null) { result = stop; break }
                    val now = System.currentTimeMillis()
                    val freeBytes = store.freeBytes()
                    // A negative freeBytes value falls outside the range and never stops the
                    // capture.
                    if (freeBytes in 0L until LiveRec.MIN_FREE_BYTES) { result = "storage"; break }
                    if (session.state.startsWith("err:")) {
                        // An error after some bytes counts as a normal end; with no bytes the
                        // result stays "fail".
                        if (session.bytes > 0L) result = "ended"
                        break
                    }
                    if (session.state == "stopped") { result = "ended"; break }
                    // 30 秒内一直没有数据
                    if (session.firstAt == 0L && now - start > 30000L) { session.state = "nodata"; break }
                    // 有过数据但 20 秒没有新数据
                    if (session.firstAt > 0L && now - session.lastAt > 20000L) { result = "ended"; break }
                    if (session.firstAt > 0L) {
                        // Span between the first and the last data plus one second: firstAt 1000
                        // ms and lastAt 6000 ms give 6.0.
                        it.m.put("dur", (session.lastAt - session.firstAt) / 1000.0 + 1)
                        it.done = session.bytes
                        liveProgress(it)
                    }
                    if (LiveRec.reachedLimit(LiveRec.elapsed(it), maxSec)) { result = "limit"; break }
                    Thread.sleep(500L)
                }
            } else {
                session.state = "notab"
            }
        } finally {
            // Passing null tells the page to stop recording; errors are ignored so the cleanup
            // below still runs.
            try { capHook?.invoke(it, null) } catch (_: Exception) {}
            // 等页面收尾，最多约 3 秒
            var i = 0
            // Waits only if data ever arrived, for at most 30 polls of 100 ms.
            while (session.state != "stopped" && !session.state.startsWith("err:") && session.firstAt > 0L && i < 30) {
                Thread.sleep(100L)
                i++
            }
            if (session.firstAt > 0L) it.m.put("dur", (session.lastAt - session.firstAt) / 1000.0 + 1)
            it.done = session.bytes
            if (session.bytes == 0L) {
                // Joins any earlier diag from direct recording with the page error text using "；",
                // and treats an empty state as "nodata".
                it.m.put("diag", listOf(it.m.optString("diag"), PageRec.errText(session.state.ifEmpty { "nodata" }))
                    .filter { s -> s.isNotEmpty() }.joinToString("；"))
            }
            PageRec.close(it.id)
        }
        return result
    }

    /**
     * Synchronized on the object, so endLive calls from the init thread and from live threads
     * finalize one at a time.
     */
    @Synchronized
    private fun endLive(it: VideoItem, reason: String, notify: Boolean = true) {
        val ok = try {
            // A finalize that throws counts as not ok and leaves the item failed.
            if (it.m.optString("mode") == "cap") PageRec.finalize(it) else LiveRec.finalize(it)
        } catch (e: Exception) {
            Log.w(TAG, "fin", e)
            false
        }
        it.m.put("live_end", reason).remove("reconnect")
        if (ok) {
            it.state = "done"
            it.error = ""
        } else {
            it.state = "failed"
            val diag = it.m.optString("diag")
            // Running out of storage gets its own message; any other failure appends diag in
            // parentheses when it is set.
            it.error = if (reason == "storage") "手机空间不足，未录到内容"
                else "没有录到内容" + (if (diag.isNotEmpty()) "（$diag）" else "")
        }
        store.save(it)
        changed()
        // The cover is built asynchronously, and listeners are notified again only when a bitmap
        // was produced.
        if (ok) VideoCover.ensureAsync(it) { bmp -> if (bmp != null) changed() }
        if (notify) {
            try {
                val cb = onLiveEnd
                // A registered callback takes precedence; without one, only the "limit" reason
                // sets the flag, which takeLimitPending later reads once.
                if (cb != null) cb(it, reason)
                else if (reason == "limit") prefs.edit().putBoolean("live_limit_pending", true).apply()
            } catch (_: Exception) {}
        }
    }

    fun setLimitPending() {
        prefs.edit().putBoolean("live_limit_pending", true).apply()
    }

    fun takeLimitPending(): Boolean {
        val pending = prefs.getBoolean("live_limit_pending", false)
        // Reading also clears the flag, so each set is reported as true only once.
        if (pending) prefs.edit().remove("live_limit_pending").apply()
        return pending
    }

    internal fun liveProgress(it: VideoItem, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Saves when forced or when 3 s have passed; listeners are notified on every call either
        // way.
        if (force || now - lastLiveSave > 3000) { lastLiveSave = now; store.save(it) }
        changed()
    }

    private fun run(id: String) {
        val it = store.get(id)
        if (it?.kind == "live") { runLive(id); return }
        val item = store.get(id) ?: return
        // A mark set while the task was still queued pauses or deletes it without downloading
        // anything.
        if (stopFlags.containsKey(id)) { finishStop(item); return }
        running[id] = Thread.currentThread()
        item.state = "running"
        store.save(item); changed()
        try {
            val c = client() ?: throw Fail("浏览器还没连上线路，请稍后按「继续」")
            if (!item.m.optBoolean("planned")) {
                Planner.plan(c, item)
                item.m.put("planned", true)
                store.save(item)
            }
            fetchThumb(c, item)
            // An early size check against the planned total, made before any bytes are fetched.
            if (VideoGate.tooBig(cfg, tier, !free, item.total)) throw Fail(VideoGate.bigMsg(cfg))
            val tracks = item.tracks
            // Tracks download one after another in array order; a track of any other type is
            // skipped.
            for (i in 0 until tracks.length()) {
                val t = tracks.getJSONObject(i)
                when (t.optString("type")) {
                    "prog" -> progressive(c, item, t)
                    "seg" -> segmented(c, item, t)
                }
            }
            item.state = "done"
            item.error = ""
            // The final size is the sum of the bytes written for each track, and total is set to
            // match it.
            item.done = item.tracks.let {
                var s = 0L
                for (i in 0 until it.length()) s += it.getJSONObject(i).optLong("done")
                s
            }
            item.total = item.done
            store.save(item)
        } catch (e: Stop) {
            finishStop(item)
        } catch (e: HttpErr) {
            item.state = "failed"
            item.error = when (e.code) {
                // These codes mean the link is rejected or gone, so the message sends the user
                // back to the page; other codes suggest pressing resume.
                403, 404, 410, 474 -> "视频链接已失效或被网站拒绝（HTTP ${e.code}），请回到原网页重新下载"
                else -> "网络错误（HTTP ${e.code}），请稍后按「继续」"
            }
            store.save(item)
        } catch (e: Fail) {
            item.state = "failed"
            item.error = e.message ?: "下载失败"
            store.save(item)
        } catch (e: Exception) {
            // Reached, for example, when retries are used up or a server response cannot be
            // parsed.
            android.util.Log.w(TAG, "dl", e)
            item.state = "failed"
            item.error = "网络中断，可按「继续」接着下载"
            store.save(item)
        } finally {
            running.remove(id)
            // A delete requested while the thread was running is carried out here, after the
            // outcome has been saved.
            if (stopFlags[id] == "delete") { store.delete(id); stopFlags.remove(id) }
            changed()
        }
    }

    /**
     * Clears the mark; a delete mark removes the item, while any other mark, including "finish",
     * leaves it paused.
     */
    private fun finishStop(it: VideoItem) {
        val mark = stopFlags.remove(it.id)
        if (mark == "delete") { store.delete(it.id) }
        else { it.state = "paused"; store.save(it) }
    }

    /** 下载封面图存为 thumb.enc（已存在或非 http 地址则跳过，失败忽略） */
    private fun fetchThumb(c: OkHttpClient, it: VideoItem) {
        if (store.file(it.id, "thumb.enc").exists()) return
        val t = it.m.optString("thumb")
        // The prefix check also accepts https addresses.
        if (!t.startsWith("http")) return
        try {
            store.putBytes(it.id, "thumb.enc", getBytes(c, t, hdr(it.m), max = 4 * 1024 * 1024))
        } catch (_: Exception) {}
    }

    /** 汇总已下字节、过体量闸，并节流保存与通知 */
    private fun progress(it: VideoItem, force: Boolean = false) {
        var sum = 0L
        val tracks = it.tracks
        for (i in 0 until tracks.length()) sum += tracks.getJSONObject(i).optLong("done")
        it.done = sum
        // Throwing Fail here ends the download through run's Fail branch, with the limit message
        // shown as the error.
        if (VideoGate.tooBig(cfg, tier, !free, it.done)) throw Fail(VideoGate.bigMsg(cfg))
        val now = System.currentTimeMillis()
        if (force || now - lastSave > 3000) { lastSave = now; store.save(it) }
        changed()
    }

    /** 整文件轨：普通链接用 Range 续传；yt 轨按 4MB 分段以 &range=start-end 请求 */
    private fun progressive(c: OkHttpClient, it: VideoItem, t: JSONObject) {
        val f = store.file(it.id, t.getString("f"))
        val url = t.getString("url")
        // Stores the item's page as the track's Referer when the track has none, so it is saved
        // with the track.
        val hd = hdr(t.put("ref", t.optString("ref", it.page)))
        VaultWriter(f, store.key()).use { w ->
            t.put("done", w.plainLength)
            val total = t.optLong("total", -1)
            if (total > 0 && w.plainLength >= total) return
            val buf = ByteArray(65536)
            // This branch needs a known total; with total at -1 the loop below never runs.
            if (t.optBoolean("yt")) {
                while (w.plainLength < total) {
                    checkStop(it.id)
                    val start = w.plainLength
                    // End is inclusive. For a total of 10,000,000 the ranges are 0-4194303,
                    // 4194304-8388607 and 8388608-9999999.
                    val end = minOf(total, start + 4 * 1024 * 1024) - 1
                    retry {
                        if (w.plainLength != start) w.truncate(start)   // 重试时回滚本段
                        get(c, "$url&range=$start-$end", hd).use { r ->
                            r.body!!.byteStream().use { input ->
                                var n: Int
                                while (input.read(buf).also { n = it } >= 0) {
                                    w.write(buf, 0, n)
                                    t.put("done", w.plainLength)
                                    checkStop(it.id); progress(it)
                                }
                            }
                        }
                        // 段不足即抛异常重试
                        if (w.plainLength != end + 1) throw IOException("short read")
                    }
                }
                // Leaves only the use block, so the final forced progress below still runs.
                return@use
            }
            // Counts IOException retries for this branch only, separately from retry().
            var attempts = 0
            while (true) {
                checkStop(it.id)
                try {
                    val cur = w.plainLength   // 每次重试从已写长度续传
                    // A file with no bytes yet is requested without a Range header.
                    val rg = if (cur > 0) "bytes=$cur-" else null
                    get(c, url, hd, rg).use { r ->
                        if (cur > 0 && r.code == 200) w.truncate(0)   // 服务器无视 Range 回 200：清空已写内容重来
                        val body = r.body!!
                        val clen = body.contentLength()
                        // Total is set from Content-Length only when unknown; a 206 body covers
                        // the rest of the file, so 3,000,000 bytes written plus a length of
                        // 7,000,000 gives 10,000,000.
                        if (clen > 0 && t.optLong("total", -1) <= 0) {
                            t.put("total", w.plainLength + clen)
                            it.total = sumTotal(it)
                            if (VideoGate.tooBig(cfg, tier, !free, it.total)) throw Fail(VideoGate.bigMsg(cfg))
                        }
                        r.body!!.byteStream().use { input ->
                        var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            w.write(buf, 0, n)
                            t.put("done", w.plainLength)
                            checkStop(it.id); progress(it)
                        }}
                    }
                    // 收到的比总长短：当 IO 异常重试
                    val tt = t.optLong("total", -1)
                    // A body shorter than the known total counts as an IO error and goes through
                    // the retry below.
                    if (tt > 0 && w.plainLength < tt) throw IOException("short read")
                    if (tt <= 0) t.put("total", w.plainLength)   // 长度未知：以实际字节数为总长
                    break
                } catch (e: HttpErr) {
                    // 已有内容时 416 视为下载完成
                    if (e.code == 416 && w.plainLength > 0) { t.put("total", w.plainLength); break }
                    throw e
                } catch (e: IOException) {
                    // Sleeps 1.5, 3, 4.5, 6 and 7.5 s; the sixth failure is rethrown. HttpErr is
                    // caught first, so HTTP errors other than 416 are not retried here.
                    if (++attempts > 5) throw e
                    Thread.sleep(1500L * attempts)   // 最多重试 5 次，线性退避
                }
            }
        }
        progress(it, force = true)
    }

    /**
     * Returns -1 as soon as any track has an unknown total, so callers see the item total as
     * unknown.
     */
    private fun sumTotal(it: VideoItem): Long {
        var s = 0L
        val tracks = it.tracks
        for (i in 0 until tracks.length()) {
            val tt = tracks.getJSONObject(i).optLong("total", -1)
            if (tt <= 0) return -1
            s += tt
        }
        return s
    }

    /** 分段轨：逐段下载（需要时 AES 解密）后写入 vault，按已存段续传；完成后写本地播放清单 */
    private fun segmented(c: OkHttpClient, it: VideoItem, t: JSONObject) {
        val f = store.file(it.id, t.getString("f"))
        val hd = hdr(t.put("ref", t.optString("ref", it.page)))
        val segs = t.getJSONArray("segs")
        val keysArr = t.optJSONArray("keys") ?: JSONArray()
        // Each stored entry is [duration, byte length, vault offset, flag x]. The array is
        // attached to the track so it is saved with it.
        val stored = t.optJSONArray("stored") ?: JSONArray().also { t.put("stored", it) }
        val keyBytes = HashMap<Int, ByteArray>()
        VaultWriter(f, store.key()).use { w ->
            // 续传位置：最后一个已存段的末尾，否则 init 段末尾，否则 0
            val resumeAt = if (stored.length() != 0) stored.getJSONArray(stored.length() - 1).let { it.getLong(2) + it.getLong(1) }
                else t.optJSONObject("initR")?.let { it.optLong("off") + it.optLong("len") } ?: 0L
            // Cuts off any partial segment written after the last recorded entry.
            if (w.plainLength > resumeAt) w.truncate(resumeAt)
            t.put("done", w.plainLength)
            t.optJSONObject("init")?.takeIf { t.optJSONObject("initR") == null }?.let { init ->   // fmp4 init 段只下一次
                val ib = retry { fetchRange(c, init, hd) }
                val off = w.plainLength
                w.write(ib)
                t.put("initR", JSONObject().put("off", off).put("len", ib.size))
                t.put("done", w.plainLength)
            }
            // Resumes at the segment index equal to the number of stored entries, which are
            // appended in segment order.
            var i = stored.length()
            while (i < segs.length()) {
                checkStop(it.id)
                val sg = segs.getJSONObject(i)
                var plain = retry { fetchRange(c, sg, hd) }
                val ki = sg.optInt("k", -1)
                if (ki >= 0) {
                    val km = keysArr.getJSONObject(ki)
                    // Keys are cached by index for this run only, and a key response may be at
                    // most 64 bytes.
                    val kb = keyBytes.getOrPut(ki) { getBytes(c, km.getString("u"), hd, max = 64) }
                    if (kb.size != 16) throw Fail("影片金钥格式不对（可能是 DRM 保护）")
                    // Uses the hex IV when one is given; otherwise the IV is derived from the
                    // segment sequence number q.
                    val iv = km.optString("iv").takeIf { it.isNotEmpty() }?.let { Hls.hex(it) } ?: Hls.seqIv(sg.optLong("q"))
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(kb, "AES"), IvParameterSpec(iv))
                    // doFinal strips the PKCS5 padding, so the stored length can differ from the
                    // fetched length.
                    plain = cipher.doFinal(plain)
                }
                val off = w.plainLength
                w.write(plain)
                // The entry is recorded only after the write, so the resume point never runs past
                // data that was actually written.
                stored.put(JSONArray().put(sg.optDouble("d", 0.0)).put(plain.size.toLong()).put(off).put(sg.optBoolean("x")))
                t.put("done", w.plainLength)
                // 按已下段的平均长度估算总量
                if (segs.length() > 0) t.put("total", (w.plainLength.toDouble() * segs.length() / (i + 1)).toLong())
                it.total = sumTotal(it)
                // 已下 ≥3 段才按估算总量过体量闸
                if (i >= 3 && VideoGate.tooBig(cfg, tier, !free, it.total)) throw Fail(VideoGate.bigMsg(cfg))
                progress(it)
                i++
            }
            // Replaces the estimate with the exact written length.
            t.put("total", w.plainLength)
        }
        // 写本地播放清单
        val pl = Hls.localMedia("vault://${it.id}/${t.getString("f")}", t.optJSONObject("initR")?.let { Hls.Range(it.getLong("len"), it.getLong("off")) },
            (0 until stored.length()).map { stored.getJSONArray(it).let { s -> Hls.Stored(s.getDouble(0), s.getLong(1), s.getLong(2), s.optBoolean(3)) } })
        store.putBytes(it.id, t.getString("pl"), pl.toByteArray())
        it.total = sumTotal(it)
        progress(it, force = true)
    }

    /** 按段元数据（s/l 字节范围）下载单段 */
    private fun fetchRange(c: OkHttpClient, s: JSONObject, hd: Map<String, String>): ByteArray {
        val off = s.optLong("s", -1)
        val len = s.optLong("l", -1)
        // s=100 with l=50 gives bytes=100-149; s=100 without l gives bytes=100-; s=0 without l
        // sends no Range at all.
        val rg = if (off >= 0 && len > 0) "bytes=$off-${off + len - 1}" else if (off > 0) "bytes=$off-" else null
        return get(c, s.getString("u"), hd, rg).use { it.body!!.bytes() }
    }

    /**
     * Carries a message shown to the user; retry rethrows it without retrying.
     */
    class Fail(msg: String) : Exception(msg)

    /**
     * As an IOException subclass it is caught by IOException handlers unless a handler for HttpErr
     * comes first.
     */
    class HttpErr(val code: Int) : IOException("HTTP $code")

    /**
     * Thrown by checkStop; retry rethrows it so a stop request is never retried.
     */
    class Stop : Exception()
}
