/*
 * Records an HLS live stream while it plays. Each polling round fetches every track's media
 * playlist, writes new segments into that track's VaultWriter (AES-128 segments are decrypted
 * first), and appends [duration, length, offset, discontinuity] to the track's JSON "stored"
 * array. record loops until a stop request, low storage, an end list, the time limit or repeated
 * failures, and it calls closeAll before every return and rethrow so that "done" and "last" are
 * saved. finalize runs afterwards and turns each stored array into a local playlist that points
 * into the vault file.
 */
package com.velvavio.browser.video

import android.util.Log
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.TreeMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * HLS 直播边录边存：轮询各轨清单，把新片段写入保险库，结束后生成本地 HLS 清单。
 */
object LiveRec {
    const val TAG = "YcLiveRec"
    const val CAPTURE = "capture"
    /**
     * At 150 MiB. record returns "storage" once free space falls below this value. A negative
     * freeBytes result skips the check.
     */
    @Volatile var MIN_FREE_BYTES = 150L * 1024 * 1024

    /** 新片段：取上次序号之后的；清单序号比上次落后太多（重置）时整份取。 */
    fun newSegments(media: Hls.Media, lastSeq: Long): List<Hls.Seg> {
        if (media.segments.isEmpty()) return emptyList()
        // Treats a sequence jump as a reset. For example, with lastSeq 1000 and a newest segment
        // of 900, 900 < 950, so the whole list is taken again. The check is skipped while lastSeq
        // is -1.
        if (lastSeq >= 0 && media.segments.last().seq < lastSeq - 50) return media.segments
        return media.segments.filter { it.seq > lastSeq }
    }

    /**
     * A track that has never been started begins near the live edge, with only the newest three
     * segments.
     */
    fun startSegments(media: Hls.Media): List<Hls.Seg> = media.segments.takeLast(3)

    /**
     * Half the target duration, in milliseconds, clamped to 1–6 s. Target 6 gives 3000 ms, target
     * 0 is raised to 1 and gives 1000 ms, and target 20 is capped at 6000 ms.
     */
    fun pollMs(media: Hls.Media): Long = (media.targetDuration.coerceAtLeast(1) * 500L).coerceIn(1000L, 6000L)

    /**
     * Reads the recorded seconds from "dur". A NaN value counts as 0.
     */
    fun elapsed(item: VideoItem): Double = item.m.optDouble("dur", 0.0).let { if (it.isNaN()) 0.0 else it }
    fun fmt(sec: Double): String {
        val s = sec.toLong()
        // For example, 3725 s gives "1:02:05" and 75 s gives "01:15".
        return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
               else String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60)
    }

    /**
     * Wraps the track's JSON object in place, so the stored and last values written here persist
     * with the item.
     */
    class Track(val t: JSONObject, val w: VaultWriter, var url: String) {
        val stored: JSONArray = t.optJSONArray("stored") ?: JSONArray().also { t.put("stored", it) }
        /**
         * -1 means no segment has been seen yet.
         */
        var lastSeq: Long = t.optLong("last", -1)
        var started = stored.length() > 0   // 已存过片段的轨从上次序号接着录
        var gap = false                     // 存过片段后有片段被跳过：下一个存下的片段标不连续
        val keyCache = HashMap<String, ByteArray>()
    }

    /** 录直播。返回结束原因：ended / limit / storage / capture / net，或 stopReq 给出的原因。 */
    fun record(
        client: OkHttpClient, item: VideoItem, maxSec: Int, maxReconnect: Int,
        stopReq: () -> String?
    ): String {
        val store = VideoDl.store
        // Puts the page into "ref" before the headers are built.
        val hdr = VideoDl.hdrOf(item.m.put("ref", item.page))
        val tracks = ArrayList<Track>()
        // 记下各轨进度并关闭写入器，出错忽略
        fun closeAll() { for (tr in tracks) {
            try {
                // Saves the written length and the last sequence so that a later call can resume.
                tr.t.put("done", tr.w.plainLength).put("last", tr.lastSeq)
                tr.w.close()
            } catch (e: Exception) {}
        } }
        try {
            item.tracks.let { for (i in 0 until it.length()) {
                val t = it.getJSONObject(i)
                tracks += Track(t, VaultWriter(store.file(item.id, t.getString("f")), store.key()), t.getString("url"))
            } }
            // 续录：截掉上次写入了却没记进 stored 的尾部
            for (tr in tracks) {
                // The expected length is the end of the last stored segment (offset + length),
                // else the end of the init section, else 0. A last entry of [4.0, 1000, 5000,
                // false] gives 6000. Any bytes past that point came from an interrupted write and
                // are cut off.
                val exp = if (tr.stored.length() == 0) tr.t.optJSONObject("initR")?.let { it.optLong("off") + it.optLong("len") } ?: 0L
                          else tr.stored.getJSONArray(tr.stored.length() - 1).let { it.getLong(2) + it.getLong(1) }
                if (tr.w.plainLength > exp) tr.w.truncate(exp)
            }
            var failedRounds = 0                // 连续失败的轮数
            var emptyRounds = 0                 // 清单没有片段的次数
            val statusMiss = TreeMap<Int, Int>()  // 状态码→被跳过的片段数
            while (true) {
                stopReq()?.let { closeAll(); return it }
                val free = store.freeBytes()
                if (free in 0..<MIN_FREE_BYTES) { closeAll(); return "storage" }
                var endedAll = true
                var pollMs = 2000L
                try {
                    for (ti in tracks.indices) {
                        val tr = tracks[ti]
                        // Playlists are capped at 4 MiB.
                        val body = String(fetch(client, tr.url, hdr, null, 4 shl 20))
                        val media = Hls.parseMedia(body, tr.url)
                        // The capture checks apply only while no track has stored anything.
                        if (nothingStored(tracks) && body.contains("#EXT-X-MOUFLON")) {
                            item.m.put("diag", "网站隐藏了片段网址"); closeAll(); return CAPTURE
                        }
                        // emptyRounds grows only under those conditions and is never reset, so
                        // three empty playlists in total give up.
                        if (nothingStored(tracks) && media.segments.isEmpty() && ++emptyRounds >= 3) {
                            item.m.put("diag", "清单里没有可用片段"); closeAll(); return CAPTURE
                        }
                        if (media.encryptedDrm) {   // 加密清单：还没录到内容则报错，否则按结束处理
                            if (elapsed(item) <= 0.0) throw VideoDl.Fail("此直播不支持录制")
                            closeAll(); return "ended"
                        }
                        // The first track alone sets the polling interval.
                        if (ti == 0) pollMs = pollMs(media)
                        // Recording ends only when every track's playlist has ENDLIST.
                        endedAll = endedAll && media.endList
                        val segs = if (tr.started) newSegments(media, tr.lastSeq) else startSegments(media)
                        for (seg in segs) {
                            stopReq()?.let { closeAll(); return it }
                            try {
                                writeSeg(client, item, tr, seg, hdr)
                            } catch (e: VideoDl.HttpErr) {
                                // 单个片段被拒时跳过它继续录，其他状态码按清单错误处理
                                if (e.code !in listOf(403, 404, 410)) throw e
                                Log.w(TAG, "skip seg ${e.code}")
                                // Advancing lastSeq keeps the rejected segment from being retried.
                                // The gap is set only after something has been stored, so the next
                                // stored segment is marked discontinuous.
                                tr.lastSeq = seg.seq; tr.gap = tr.stored.length() > 0
                                statusMiss[e.code] = (statusMiss[e.code] ?: 0) + 1
                                if (nothingStored(tracks) && statusMiss.values.sum() >= 3) {
                                    item.m.put("diag", skipDiag(statusMiss))
                                    closeAll(); return CAPTURE
                                }
                                continue
                            }
                            // Duration is counted from track 0 only, so parallel tracks do not add
                            // to it twice.
                            if (ti == 0) item.m.put("dur", elapsed(item) + seg.duration)
                            item.done = tracks.sumOf { it.w.plainLength }
                            tr.t.put("done", tr.w.plainLength).put("last", tr.lastSeq)
                            VideoDl.liveProgress(item)
                            if (ti == 0 && reachedLimit(elapsed(item), maxSec)) { closeAll(); return "limit" }
                        }
                        tr.started = true
                    }
                } catch (e: VideoDl.Fail) { throw e
                } catch (e: VideoDl.Stop) { throw e
                } catch (e: Exception) {
                    // 清单拉取失败：记下诊断；还没录到内容时放弃，否则按次数重连
                    Log.w(TAG, "poll", e)
                    item.m.put("diag", if (e is VideoDl.HttpErr) "清单 HTTP ${e.code}" else "网络错误（${e.javaClass.simpleName}）")
                    if (nothingStored(tracks)) {
                        // Before any content exists, a playlist HTTP error gives up at once. Other
                        // errors get one retry, and a second failure gives up.
                        if (e is VideoDl.HttpErr) { closeAll(); return CAPTURE }
                        if (failedRounds >= 1) { closeAll(); return CAPTURE }
                    }
                    failedRounds++
                    if (failedRounds > maxReconnect) { closeAll(); return "net" }
                    item.m.put("reconnect", failedRounds)
                    VideoDl.liveProgress(item, true)
                    sleepCheck(2000L * failedRounds, stopReq)?.let { closeAll(); return it }
                    continue
                }
                if (endedAll) { closeAll(); return "ended" }   // 所有轨清单都带 ENDLIST 才算结束
                // A successful round resets the failure count and clears the reconnect marker.
                failedRounds = 0
                item.m.remove("reconnect")
                sleepCheck(pollMs, stopReq)?.let { closeAll(); return it }
            }
        } catch (e: Throwable) {
            // Progress is saved before Fail, Stop or any other throwable propagates.
            closeAll()
            throw e
        }
    }

    /** 被拒片段按状态码统计的诊断文字。 */
    private fun skipDiag(statusMiss: TreeMap<Int, Int>): String =
        "片段 " + statusMiss.entries.joinToString("、") { "HTTP ${it.key} ×${it.value}" }

    /** 所有轨都还没存下任何片段。 */
    private fun nothingStored(tracks: List<Track>): Boolean = tracks.all { it.stored.length() <= 0 }

    /**
     * Makes up to `tries` attempts 700 ms apart. A 401, 403, 404, 410 or 451 is thrown
     * immediately, other HTTP errors and IOExceptions are retried, and the last error is thrown.
     * The size limit is checked only after the whole body has been read.
     */
    private fun fetch(client: OkHttpClient, url: String, h: Map<String, String>, range: String?, max: Int, tries: Int = 1): ByteArray {
        var err: Exception? = null
        repeat(tries) { i ->
            try { VideoDl.get(client, url, h, range).use { return it.body!!.bytes().also { b -> if (b.size > max) throw VideoDl.Fail("内容过大") } } }
            catch (e: VideoDl.HttpErr) { err = e; if (e.code in listOf(401, 403, 404, 410, 451)) throw e }
            catch (e: IOException) { err = e }
            if (i < tries - 1) Thread.sleep(700)
        }
        throw err ?: IOException("network")
    }

    /** 分段睡眠，期间检查停止请求；返回停止原因，没有则为 null。 */
    private fun sleepCheck(ms: Long, stopReq: () -> String?): String? {
        var r = ms
        // Sleeps in 250 ms slices. For example, 1000 ms makes four slices, with stopReq checked
        // before each slice and once more at the end.
        while (r > 0) { stopReq()?.let { return it }; Thread.sleep(minOf(250L, r)); r -= 250 }
        return stopReq()
    }

    private fun writeSeg(client: OkHttpClient, item: VideoItem, tr: Track, seg: Hls.Seg, h: Map<String, String>) {
        val w = tr.w
        // MP4 init 只存一次
        seg.map?.let { m ->
            if (tr.t.optJSONObject("initR") == null) {
                val br = m.range
                // The Range header end is inclusive: offset 100 with length 50 gives
                // "bytes=100-149". The init section is capped at 8 MiB.
                val d = fetch(client, m.uri, h, br?.let { "bytes=${it.offset}-${it.offset + it.length - 1}" }, 8 shl 20, tries = 2)
                val off = w.plainLength
                w.write(d)
                // initR records where the init section sits in the plain stream. Its presence
                // keeps the section from being written again.
                tr.t.put("initR", JSONObject().put("off", off).put("len", d.size))
            }
        }
        val range = seg.range
        // Segment bodies are capped at 64 MiB.
        var data = fetch(client, seg.uri, h, range?.let { "bytes=${it.offset}-${it.offset + it.length - 1}" }, 64 shl 20, tries = 2)
        seg.key?.let { k ->
            if (k.method == "AES-128" && k.uri != null) {
                // Keys are cached per URI within the track. A key must be exactly 16 bytes to be
                // valid for AES-128.
                val key = tr.keyCache.getOrPut(k.uri) {
                    fetch(client, k.uri, h, null, 64, tries = 2).also { if (it.size != 16) throw VideoDl.Fail("此直播不支持录制") }
                }
                // Without an explicit IV, the IV comes from the segment's sequence number.
                val iv = k.iv ?: Hls.seqIv(seg.seq)
                val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                data = c.doFinal(data)
            }
        }
        // The offset is taken before writing, so the entry points at the segment's first byte.
        val off = w.plainLength
        w.write(data)
        tr.stored.put(JSONArray().put(seg.duration).put(data.size.toLong()).put(off)
            .put(tr.gap || seg.discontinuity || tr.lastSeq >= 0 && seg.seq != tr.lastSeq + 1))  // d, len, off, disc
        // Updated only after a successful write, which also clears the pending gap.
        tr.lastSeq = seg.seq; tr.gap = false
    }

    /** 为录好的各轨生成本地 HLS 清单。返回 false 表示没有可用片段。 */
    fun finalize(item: VideoItem): Boolean {
        val store = VideoDl.store
        val tracks = item.tracks
        // Only the first track is checked for stored segments.
        if (tracks.length() == 0 || (tracks.getJSONObject(0).optJSONArray("stored")?.length() ?: 0) == 0) return false
        var total = 0L
        for (i in 0 until tracks.length()) {
            val t = tracks.getJSONObject(i)
            val sg = t.optJSONArray("stored") ?: JSONArray()
            val segs = (0 until sg.length()).map { j ->
                val a = sg.getJSONArray(j); Hls.Stored(a.getDouble(0), a.getLong(1), a.getLong(2), a.optBoolean(3)) }
            val ir = t.optJSONObject("initR")
            // Hls.Range takes the length first and the offset second.
            val init = ir?.let { Hls.Range(it.getLong("len"), it.getLong("off")) }
            val pl = Hls.localMedia("vault://${item.id}/${t.getString("f")}", init, segs).encodeToByteArray()
            store.putBytes(item.id, t.getString("pl"), pl)
            val last = segs.lastOrNull()
            // A track's size is the end of its last segment. For example, offset 5000 and length
            // 1000 give 6000, and these sizes are summed across tracks.
            val end = last?.let { it.offset + it.length } ?: 0L
            total += end
            t.put("done", end).put("total", end)
        }
        item.done = total; item.total = total
        return true
    }

    /** 设了时长上限（maxSec > 0）且已录满时停止。 */
    fun reachedLimit(elapsedSec: Double, maxSec: Int): Boolean = maxSec > 0 && elapsedSec >= maxSec
}
