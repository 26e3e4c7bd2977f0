/*
 * Detects video on a page, reads the available qualities for the menu hero, starts downloads or
 * live recordings through a quota gate, shares links and records page video through injected
 * JavaScript. seen() collects media URLs from subresource requests and pageStarted() clears them;
 * bind() runs find() on the io executor and posts show() to the main thread, which fills found and
 * sel for download() to read. start() must come first, since it initialises VideoDl and installs
 * the capHook and onLiveEnd callbacks that destroyed() removes. resumed() and paused() keep
 * VideoDl.activityAlive in step with the activity, and heroTab drops probe results that arrive
 * after the menu moved to another tab.
 */
package com.velvavio.browser

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.CookieManager
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import com.velvavio.browser.ana.AnaBrowser
import com.velvavio.browser.video.Hls
import com.velvavio.browser.video.LibraryProgress
import com.velvavio.browser.video.LiveRec
import com.velvavio.browser.video.VideoCfg
import com.velvavio.browser.video.VideoDl
import com.velvavio.browser.video.VideoGate
import com.velvavio.browser.video.VideoItem
import com.velvavio.browser.video.VideoLibrary
import com.velvavio.browser.video.VideoSites
import com.velvavio.browser.video.YouTube
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * BrowserActivity 的视频部分：菜单视频 Hero（检测 / 画质 / 缩略图时长 / 下载 / 分享）、
 * 下载闸（VideoGate）、VideoDl 的钩子（listeners / capHook / onLiveEnd / activityAlive）和下载库。
 */
class BrowserVideo(
    private val act: BrowserActivity,
    private val host: BrowserHost,
    private val tabs: () -> List<Tab>,
) {
    /** 一档画质：芯片文字、高度、预估字节、任务模板 */
    class Q(val label: String, val h: Int, val bytes: Long, val m: JSONObject)
    /**
     * Result of a quality probe; for HLS and DASH qs is sorted highest first, and dur is in
     * seconds, 0 when unknown or live.
     */
    class Found(val qs: List<Q>, val live: Boolean, val title: String = "", val thumb: String = "", val dur: Double = 0.0)

    /**
     * Closed in destroyed().
     */
    val library = VideoLibrary(act, act.pal, act::dp)
    /** tab id → 页面发出的媒体请求（interceptSub 看到的） */
    private val seen = ConcurrentHashMap<Int, MutableList<String>>()
    /**
     * Cleared by bind(), filled by show() and read by download(); sel indexes found.qs.
     */
    private var found: Found? = null
    private var sel = 0
    private var heroTab: Tab? = null
    /** 有任务进行中：菜单「下载与视频」带绿点 */
    val dot get() = VideoDl.activeCount() > 0

    /** 浏览器启动：VideoDl.init + 会话参数 + 钩子 */
    fun start(session: FreeSession) {
        // Must precede apply(), which writes VideoDl.cfg and the concurrency.
        VideoDl.init(act)
        apply(session)
        VideoDl.capHook = { item, tok -> capture(item, tok) }
        // The live-end callback is posted to the main thread before any toast or dialog.
        VideoDl.onLiveEnd = { item, reason -> act.main.post { liveEnded(item, reason) } }
    }

    /** 会话 / 权益变化后：VideoDl.cfg/free/tier */
    fun apply(session: FreeSession) {
        // paid and tier both pass through TestVip before VideoDl sees them.
        val paid = TestVip.paid(session.isPaidTier)
        // The unlimited flag comes from the session, overriding the one parsed from the video
        // config.
        VideoDl.cfg = VideoCfg.from(session.cfg.videoDl).copy(unlimited = session.vdlUnlimited)
        VideoDl.tier = TestVip.tier(session.tier)
        VideoDl.free = !paid
        VideoDl.setConcurrency(VideoDl.cfg.maxConcurrent)
    }

    fun resumed() {
        VideoDl.activityAlive = true
        // takeLimitPending reports a limit notice that liveEnded deferred while the activity was
        // not alive.
        if (VideoDl.takeLimitPending()) notice(VideoGate.liveLimitMsg(VideoDl.cfg), true)
    }

    fun paused() { VideoDl.activityAlive = false }

    fun destroyed() {
        library.close()
        VideoDl.capHook = null; VideoDl.onLiveEnd = null
    }

    private fun liveEnded(item: VideoItem, reason: String) {
        // While the activity is not alive the limit notice is only flagged, and resumed() shows it
        // later.
        if (reason == "limit" && !VideoDl.activityAlive) { VideoDl.setLimitPending(); return }
        when {
            reason == "limit" -> notice(VideoGate.liveLimitMsg(VideoDl.cfg), true)
            // Otherwise the item's error is toasted, and toast() skips it when empty.
            item.finished -> toast("直播录像已保存到「下载与视频」")
            else -> toast(item.error)
        }
    }

    // ── 检测 ──

    /** interceptSub 的每个子资源请求：记下媒体地址，不拦截 */
    fun seen(t: Tab, url: String) {
        // The query is dropped and case folded, so A.M3U8?x=1 counts as HLS; only .m3u8, .mpd and
        // .mp4 are kept.
        val p = url.substringBefore('?').lowercase()
        if (!(p.endsWith(".m3u8") || p.endsWith(".mpd") || p.endsWith(".mp4"))) return
        // CopyOnWriteArrayList lets bind() sort a snapshot while requests keep appending; the
        // contains check keeps each URL once, in first-seen order.
        val l = seen.getOrPut(t.id) { CopyOnWriteArrayList() }
        if (url !in l) l.add(url)
    }

    /**
     * A new page load forgets the media seen on the previous page.
     */
    fun pageStarted(t: Tab) { seen.remove(t.id) }

    fun isVideo(t: Tab): Boolean = !t.isNewtab && (VideoSites.isVideoPage(t.url) || seen[t.id].orEmpty().isNotEmpty())

    /** 菜单 Hero 建好后：后台读画质、缩略图和时长 */
    fun bind(t: Tab, h: MenuSheet.Hero) {
        // Resetting found makes download() refuse until this probe finishes.
        heroTab = t; found = null
        val page = t.url
        // find() uses only the first candidate after this ordering.
        val cands = seen[t.id].orEmpty().sortedWith(M3u8FirstComparator())
        // Cleared so a cover from an earlier page cannot end up in this download's metadata.
        pageThumb = ""
        // YouTube pages skip the page script, since youtube() supplies title, thumbnail and length
        // itself.
        if (YouTube.videoId(page) == null) t.web.evaluateJavascript(PAGE_JS) { r -> pageInfo(h, r) }
        act.io.execute {
            // Capturing the exception as a Result lets the failure reach the hero on the main
            // thread.
            val r = try { Result.success(find(page, cands)) } catch (e: Exception) { Result.failure(e) }
            act.main.post {
                // If the menu was rebound to another tab meanwhile, the stale result is dropped.
                if (heroTab !== t) return@post
                // Only VideoDl.Fail messages reach the user; any other error shows the generic
                // text.
                r.onFailure { h.fail((it as? VideoDl.Fail)?.message ?: "读取画质失败，请稍后再试") }
                r.onSuccess { f -> show(h, f) }
            }
        }
    }

    private fun show(h: MenuSheet.Hero, f: Found) {
        found = f
        val cap = if (f.live) VideoGate.liveMaxH(VideoDl.cfg, VideoDl.tier, !VideoDl.free)
            else VideoGate.defaultQualityH(VideoDl.cfg, VideoDl.tier, !VideoDl.free)
        // Since qs is descending this picks the highest quality not above the cap: qs 1080, 720,
        // 480 with cap 720 gives index 1; with cap 360 nothing matches, so the last (lowest) is
        // chosen.
        sel = f.qs.indexOfFirst { it.h <= cap }.let { if (it < 0) f.qs.size - 1 else it }
        val labels = f.qs.map { it.label }
        // Sizes of 0 or -1 show no size text.
        val size = { i: Int -> f.qs[i].bytes.let { if (it > 0) "约 " + LibraryProgress.mb(it) else "" } }
        h.onChip = { i -> sel = i; h.setChips(labels, i, size(i)) }
        h.setChips(labels, sel, size(sel))
        h.setDl(if (f.live) "录制直播" else "下载视频", f.live)
        if (f.title.isNotEmpty()) h.title.text = f.title
        if (f.dur > 0) h.setDuration(LiveRec.fmt(f.dur))
        // Only http(s) thumbnails are fetched; pageInfo may already have set one from the page.
        if (f.thumb.startsWith("http")) thumb(h, f.thumb)
    }

    /** 页面自身的封面和时长（og:image / poster / video.duration） */
    private fun pageInfo(h: MenuSheet.Hero, r: String?) {
        // evaluateJavascript yields a JSON string literal, so it is wrapped as {"v":...}, read
        // back as a string and parsed as an object; any failure, including a null result, leaves
        // the hero unchanged.
        val j = try { JSONObject(JSONObject("{\"v\":$r}").getString("v")) } catch (_: Exception) { return }
        // optDouble gives NaN when the key is missing, and NaN > 0 is false, so missing or zero
        // durations are skipped.
        j.optDouble("d").takeIf { it > 0 }?.let { h.setDuration(LiveRec.fmt(it)) }
        val u = j.optString("t")
        // Kept for download() when find() supplies no thumbnail.
        if (u.startsWith("http")) { pageThumb = u; thumb(h, u) }
    }
    private var pageThumb = ""

    /**
     * Runs on io; no client, a failed fetch (capped at 4 shl 20, 4 MiB) or undecodable bytes all
     * leave the hero without a thumbnail.
     */
    private fun thumb(h: MenuSheet.Hero, url: String) = act.io.execute {
        val c = VideoDl.client() ?: return@execute
        val b = try { VideoDl.getBytes(c, url, emptyMap(), max = 4 shl 20) } catch (_: Exception) { return@execute }
        val bmp = BitmapFactory.decodeByteArray(b, 0, b.size) ?: return@execute
        act.main.post { h.setThumb(bmp) }
    }

    /** 画质：YouTube 走播放器接口；其余按最先的媒体地址（m3u8 优先）交给 Hls / DASH / MP4 */
    fun find(page: String, cands: List<String>): Found {
        val c = VideoDl.client() ?: throw VideoDl.Fail("浏览器还没连上线路，请稍后再试")
        // A YouTube video id decides the path regardless of any media that was seen.
        YouTube.videoId(page)?.let { return youtube(c, it) }
        val src = cands.firstOrNull() ?: throw VideoDl.Fail("页面还没开始播放视频，请先播放再试")
        val p = src.substringBefore('?').lowercase()
        // Plain MP4 gets one chip with height 0 and size -1; height 0 passes any cap in show().
        return when {
            p.endsWith(".m3u8") -> hls(c, src)
            p.endsWith(".mpd") -> {
                // The manifest is fetched with an 8 MiB cap and parsed with Media3's DASH parser.
                val mpd = DashManifestParser().parse(Uri.parse(src), ByteArrayInputStream(VideoDl.getBytes(c, src, emptyMap(), max = 8 shl 20)))
                // A dynamic manifest means live, so only static DASH is offered.
                if (mpd.dynamic) throw VideoDl.Fail("这是直播，无法下载")
                // Heights come from every representation in period 0's video adaptation sets.
                val hs = mpd.getPeriod(0).adaptationSets.filter { it.type == C.TRACK_TYPE_VIDEO }
                    .flatMap { s -> s.representations.map { it.format.height } }
                // Period duration is in microseconds, hence the division by 1e6.
                Found(qs(hs) { h -> job("dash", src).put("maxH", h) }, false, dur = mpd.getPeriodDurationUs(0) / 1e6)
            }
            else -> Found(listOf(Q("MP4", 0, -1, job("mp4", src))), false)
        }
    }

    private fun qs(heights: List<Int>, m: (Int) -> JSONObject): List<Q> {
        // Zero heights are dropped and duplicates merged, e.g. [720, 1080, 720, 0] becomes 1080p,
        // 720p.
        val hs = heights.filter { it > 0 }.distinct().sortedDescending()
        // With no usable heights a single 4320 entry is returned and passed on as maxH.
        return if (hs.isEmpty()) listOf(Q("原画", 4320, -1, m(4320))) else hs.map { Q("${it}p", it, -1, m(it)) }
    }

    private fun hls(c: okhttp3.OkHttpClient, src: String): Found {
        val text = String(VideoDl.getBytes(c, src, emptyMap(), max = 8 shl 20))
        // A media playlist has no variants, so its own text is parsed below.
        val vs = if (Hls.isMaster(text)) Hls.parseMaster(text, src).variants else emptyList()
        // For a master playlist only the highest-bandwidth variant is fetched, to learn duration
        // and whether it ends.
        val media = vs.maxByOrNull { it.bandwidth }?.let { String(VideoDl.getBytes(c, it.uri, emptyMap(), max = 8 shl 20)) } ?: text
        val pl = Hls.parseMedia(media, src)
        // A playlist without an end-list tag is live, which turns every job kind into live.
        val live = !pl.endList
        val hs = vs.map { it.height }
        return Found(qs(hs) { h -> job(if (live) "live" else "hls", src).put("maxH", h) }.map { q ->
            // 按宣称码率 × 时长估算大小
            val bw = vs.filter { it.height == q.h }.maxOfOrNull { it.bandwidth } ?: 0L
            // Bytes are bits per second over 8 times seconds: 2,000,000 bps for 600 s gives
            // 150,000,000; live gives -1 and a missing bandwidth gives 0, neither showing a size.
            Q(q.label, q.h, if (live) -1 else (bw / 8.0 * pl.duration).toLong(), q.m)
        }, live, dur = if (live) 0.0 else pl.duration)
    }

    private fun youtube(c: okhttp3.OkHttpClient, id: String): Found {
        var reason = ""
        // Clients are tried in configured order; an IOException moves on to the next, and the
        // reason from the last parsed response becomes the final error.
        for (cl in YouTube.order(VideoDl.cfg.ytClients)) {
            val r = try {
                YouTube.parse(cl, VideoDl.postJson(c, YouTube.PLAYER_URL, YouTube.body(cl, id, null), YouTube.headers(cl, null)))
            } catch (e: IOException) { continue }
            // A live response ends the search at once instead of trying other clients.
            if (r.live) throw VideoDl.Fail("YouTube 直播暂不支持录制")
            reason = r.reason
            val hs = YouTube.heights(r)
            // A client whose status is not OK or that offers no heights is skipped.
            if (r.status != "OK" || hs.isEmpty()) continue
            // Tracks are already complete (v.enc plus an optional a.enc), so jobs are marked
            // planned; with audio the play entry merges both files, otherwise it plays v.enc
            // alone.
            return Found(hs.map { h ->
                val ch = YouTube.choose(r, h)!!
                fun track(f: YouTube.Fmt, name: String) = JSONObject().put("f", name).put("type", "prog").put("url", f.url)
                    .put("total", f.length).put("yt", f.length > 0).put("ua", cl.ua).put("done", 0)
                val files = JSONArray().put("v.enc")
                val tracks = JSONArray().put(track(ch.video, "v.enc"))
                ch.audio?.let { tracks.put(track(it, "a.enc")); files.put("a.enc") }
                // 轨道已齐，不再经 Planner
                Q("${h}p", h, ch.bytes, job("mp4", "").put("planned", true).put("tracks", tracks).put("total", ch.bytes)
                    .put("play", JSONObject().put("type", if (ch.audio != null) "merge" else "file").put("f", files)))
            }, false, r.title, "https://i.ytimg.com/vi/$id/hqdefault.jpg", r.lengthSec.toDouble())
        }
        throw VideoDl.Fail(reason.ifEmpty { "读取画质失败，请稍后再试" })
    }

    private fun job(kind: String, src: String) = JSONObject().put("kind", kind).put("src", src)

    // ── 下载 / 分享 / 下载库 ──

    /** Hero 的「下载视频 / 录制直播」 */
    fun download(t: Tab) {
        // Without a finished probe nothing starts, but the attempt is still logged with reason
        // no_quality.
        val f = found ?: return toast("还没读到画质，请稍后再试").also { AnaBrowser.feature("download", "start", false, "no_quality") }
        val q = f.qs.getOrNull(sel) ?: return
        val page = t.url
        // Copying the template through its string form keeps per-download fields out of found, so
        // a second tap starts clean.
        val m = JSONObject(q.m.toString()).put("title", f.title.ifEmpty { t.title }).put("page", page)
            .put("site", CardSheet.domain(page)).put("q", q.label).put("thumb", f.thumb.ifEmpty { pageThumb })
            .put("ua", t.web.settings.userAgentString)
        // 直播录制画质不超过档位上限
        if (f.live) m.put("maxH", minOf(q.h, VideoGate.liveMaxH(VideoDl.cfg, VideoDl.tier, !VideoDl.free)))
        // Incognito tabs never pass cookies to the download.
        if (!t.incognito) CookieManager.getInstance().getCookie(page)?.let { m.put("cookie", it) }
        // The gate check, enqueue and daily counting all happen in the companion start().
        when (val v = start(m, Uri.parse(page).host)) {
            is VideoGate.Verdict.Deny -> { notice(v.msg, v.upsell); AnaBrowser.feature("download", "start", false, "limit") }
            VideoGate.Verdict.Ok -> { toast(if (f.live) "开始录制，可在「下载与视频」里停止" else "已加入「下载与视频」"); AnaBrowser.feature("download", "start") }
        }
    }

    /** 分享链接：网页地址 + 下载链接（带邀请码） */
    fun share(t: Tab) {
        val title = t.title; val page = t.url
        act.io.execute {
            val cfg = VideoDl.cfg
            // The invite-code lookup runs off the main thread; if it throws, shareLink receives
            // null.
            val link = if (cfg.shareEnabled) VideoGate.shareLink(cfg, try { host.inviteCode() } catch (_: Exception) { null }) else ""
            val text = VideoGate.shareText(title, page, link)
            act.main.post {
                act.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text), "分享"))
            }
        }
    }

    fun openLibrary() = library.open()

    private fun toast(s: String) { if (s.isNotEmpty()) Toast.makeText(act, s, Toast.LENGTH_LONG).show() }

    /** 限额提示；需要会员的带「升级」按钮 */
    private fun notice(msg: String, upsell: Boolean) {
        if (!upsell) { toast(msg); return }
        AlertDialog.Builder(act).setMessage(msg)
            .setPositiveButton("升级 VPN 会员") { _, _ -> act.upgrade("video") }
            .setNegativeButton("知道了", null).show()
        // Only the dialog path logs upsell_show; plain toasts do not.
        act.session.event("upsell_show", JSONObject().put("from", "video"))
    }

    // ── 页面截录 ──

    /** capHook：在打开该网页的标签页里开始（tok）或结束（null）录制 */
    private fun capture(item: VideoItem, tok: String?): Boolean {
        // The tab must show exactly the page the item was started from; otherwise capture reports
        // false.
        val t = tabs().firstOrNull { it.url == item.page } ?: return false
        // A null tok means stop; otherwise TOK and BPS in the script are replaced by the token and
        // the tier's page-recording bit rate.
        val js = if (tok == null) STOP_JS
            else CAP_JS.replace("TOK", tok).replace("BPS", VideoGate.pageRecBps(VideoDl.cfg, VideoDl.tier, !VideoDl.free).toString())
        // The script result is ignored; true only means a matching tab was found.
        act.main.post { t.web.evaluateJavascript(js, null) }
        return true
    }

    companion object {
        /** 下载闸：开始前按 VideoGate 检查，入队后计数 */
        fun start(m: JSONObject, host: String?): VideoGate.Verdict {
            val live = m.optString("kind") == "live"
            // The gate sees today's count for the kind and the number of saved items; only on Ok
            // is an item created and queued, and the daily counter is bumped after enqueue, so
            // denied attempts are not counted.
            val cfg = VideoDl.cfg; val paid = !VideoDl.free; val saved = VideoDl.store.savedCount()
            val v = if (live) VideoGate.liveCanStart(cfg, VideoDl.tier, paid, VideoDl.liveTodayCount(), saved, host)
                else VideoGate.canStart(cfg, VideoDl.tier, paid, VideoDl.todayCount(), saved, host)
            if (v != VideoGate.Verdict.Ok) return v
            VideoDl.enqueue(VideoDl.store.create(m))
            if (live) VideoDl.bumpLiveToday() else VideoDl.bumpToday()
            return v
        }

        /**
         * Returns a JSON string: d is the first video's duration when finite, else 0; t is the
         * og:image content, else the video poster, else empty.
         */
        private const val PAGE_JS = "(function(){var v=document.querySelector('video'),m=document.querySelector('meta[property=\"og:image\"]');" +
            "return JSON.stringify({d:v&&isFinite(v.duration)?v.duration:0,t:m?m.content:(v&&v.poster)||''})})()"

        /** 录下正在播放的 <video>（MediaRecorder webm，每秒一块）交给 __ycRec */
        private const val CAP_JS = "(function(tok,bps){var R=window.__ycRec;try{" +
            "var vs=[].slice.call(document.querySelectorAll('video'));" +
            "var v=vs.filter(function(x){return !x.paused&&x.readyState>2})[0]||vs[0];" +
            "if(!v){R.error(tok,'没有找到视频');return}" +
            "var s=(v.captureStream||v.mozCaptureStream).call(v),n=0,end=false;" +
            "var r=new MediaRecorder(s,{mimeType:'video/webm',videoBitsPerSecond:bps});window.__ycRecR=r;" +
            "function done(){if(end&&n==0)R.stop(tok)}" +
            "r.ondataavailable=function(e){if(!e.data.size)return;n++;var f=new FileReader();" +
            "f.onload=function(){R.chunk(tok,String(f.result).split(',')[1]||'');n--;done()};f.readAsDataURL(e.data)};" +
            "r.onstop=function(){end=true;done()};r.onerror=function(e){R.error(tok,String(e.error||e))};" +
            "v.addEventListener('ended',function(){if(r.state!='inactive')r.stop()});r.start(1000)" +
            "}catch(e){R.error(tok,String(e))}})('TOK',BPS)"

        /**
         * Stops the recorder CAP_JS left in window.__ycRecR; its onstop calls __ycRec.stop once
         * every pending chunk has been delivered.
         */
        private const val STOP_JS = "(function(){var r=window.__ycRecR;if(r&&r.state!='inactive')r.stop()})()"
    }
}
