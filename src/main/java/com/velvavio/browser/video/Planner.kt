package com.velvavio.browser.video

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.Representation
import com.velvavio.browser.video.VideoDl.Fail
import java.io.ByteArrayInputStream
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把嗅探到的候选链接变成「携带完整请求上下文的轨道列表」(item.m 的 tracks)。
 */
object Planner {

    /** 通用骨架: 每条轨道复制一份请求上下文(ua/ref/cookie) */
    private fun baseTrack(base: JSONObject, f: String): JSONObject =
        JSONObject(base.toString()).put("f", f).put("done", 0)

    /** 请求头: UA / Referer / Cookie, 空值不带 */
    private fun buildHeaders(m: JSONObject): LinkedHashMap<String, String> {
        // Insertion order is kept. `optString` gives "" for missing keys, so absent or empty
        // values add no header. Referer is read from "page" here, while `plan` stores the page as
        // "ref" in each track.
        val map = LinkedHashMap<String, String>()
        m.optString("ua").takeIf { it.isNotEmpty() }?.let { map["User-Agent"] = it }
        m.optString("page").takeIf { it.isNotEmpty() }?.let { map["Referer"] = it }
        m.optString("cookie").takeIf { it.isNotEmpty() }?.let { map["Cookie"] = it }
        return map
    }

    /**
     * Requires "src" in `m`; otherwise `getString` throws a `JSONException` before any planning.
     */
    fun plan(c: OkHttpClient, it: VideoItem) {
        val m = it.m
        val src = m.getString("src")
        val base = JSONObject()
            .put("ua", m.optString("ua"))
            .put("ref", it.page)
            .put("cookie", m.optString("cookie"))
        // Height cap for variant selection, defaulting to 1080 when the item sets none.
        val maxH = m.optInt("maxH", 1080)
        when (it.kind) {
            "hls" -> { planHls(c, it, src, maxH) { f -> baseTrack(base, f) }; return }
            "dash" -> { planDash(c, it, src, maxH) { f -> baseTrack(base, f) }; return }
            "mp4" -> {                                   // 直链MP4: 整个文件就是轨道
                // "total" comes from the sniffed "size", or -1 when the size is unknown.
                m.put("tracks", JSONArray().put(
                    baseTrack(base, "v.enc").put("type", "prog").put("url", src)
                        .put("total", m.optLong("size", -1))))
                m.put("play", JSONObject().put("type", "file").put("f", JSONArray().put("v.enc")))
                return
            }
            "live" -> { planLive(c, it, src, maxH) { f -> baseTrack(base, f) }; return }
        }
        // Reached only for unrecognised kinds, since every handled branch returns. It throws
        // unless `it.tracks` already has entries.
        if (it.tracks.length() == 0) throw Fail("不支持的视频格式")
    }

    private fun planHls(c: OkHttpClient, item: VideoItem, src: String,
                        maxH: Int, base: (String) -> JSONObject) {
        val m = item.m; val h = buildHeaders(m)
        // Playlist downloads are capped at 8 MiB (8 shl 20 = 8,388,608 bytes).
        var srcText = String(VideoDl.getBytes(c, src, h, max = 8 shl 20), Charsets.UTF_8)
        var mediaUri = src; var audioPl: String? = null
        var master: Hls.Variant? = null
        if (Hls.isMaster(srcText)) {
            val doc = Hls.parseMaster(srcText, src)
            master = Hls.pick(doc.variants, maxH)
                ?: throw Fail("找不到可下载的画质")
            mediaUri = master.uri
            srcText = String(VideoDl.getBytes(c, mediaUri, h, max = 8 shl 20), Charsets.UTF_8)
            // Audio is taken from renditions in the variant's group that have a URI, preferring
            // the default one, else the first. It is null when the group has none, and the video
            // playlist then plays alone.
            if (master.audio != null) audioPl = doc.renditions.filter {
                it.type == "AUDIO" && it.group == master.audio && it.uri != null
            }.let { (it.firstOrNull { r -> r.isDefault } ?: it.firstOrNull())?.uri }
        }
        val arr = JSONArray()
        // Each media playlist must pass `check` before it is turned into a segment track,
        // including the audio one.
        val vMedia = Hls.parseMedia(srcText, mediaUri); check(item, vMedia)
        arr.put(segTrack(base("v.enc").put("pl", "v.m3u8"), vMedia))
        if (audioPl != null) {
            val am = Hls.parseMedia(String(VideoDl.getBytes(c, audioPl, h, max = 8 shl 20), Charsets.UTF_8), audioPl)
            check(item, am); arr.put(segTrack(base("a.enc").put("pl", "a.m3u8"), am))
        }
        m.put("tracks", arr)
        if (master?.height ?: 0 > 0) m.put("res", "${master!!.height}p")
        m.put("dur", vMedia.duration)
        if ((master?.bandwidth ?: 0) > 0)
            // Size estimate is bandwidth in bits/s ÷ 8 × seconds. For example, 2,000,000 bps over
            // 100 s gives 25,000,000 bytes.
            item.total = ((master!!.bandwidth / 8.0) * vMedia.duration).toLong()
        if (audioPl != null && master != null) {
            // The synthesized master lets the player combine the separately stored video and audio
            // playlists.
            VideoDl.store.putBytes(item.id, "master.m3u8", Hls.localMaster("vault://${item.id}/v.m3u8",
                "vault://${item.id}/a.m3u8", master.bandwidth,
                master.codecs, master.width, master.height).toByteArray())
            m.put("play", JSONObject().put("type", "hls").put("f", "master.m3u8"))
        } else m.put("play", JSONObject().put("type", "hls").put("f", "v.m3u8"))
    }

    /** 直播录制 */
    private fun planLive(c: OkHttpClient, item: VideoItem, src: String,
                         maxH: Int, base: (String) -> JSONObject) {
        val m = item.m; val h = buildHeaders(m)
        // Live playlists get a smaller 4 MiB cap.
        var body = String(VideoDl.getBytes(c, src, h, max = 4 shl 20), Charsets.UTF_8)

        // For a plain media playlist these stay 0/"", so no "res" is written and no master is
        // built.
        val vUrl: String; val aUrl: String?; var bw = 0L; var codecs = ""; var w = 0; var hh = 0
        if (Hls.isMaster(body)) {
            val master = Hls.parseMaster(body, src)
            val pick = Hls.pick(master.variants, maxH) ?: throw Fail("此直播不支持录制")
            bw = pick.bandwidth; codecs = pick.codecs
            w = pick.width; hh = pick.height
            vUrl = pick.uri
            aUrl = pick.audio?.let { gid ->
                master.renditions.filter {
                    it.type == "AUDIO" && it.group == gid && it.uri != null
                }.let { (it.firstOrNull { r -> r.isDefault } ?: it.firstOrNull()) }?.uri
            }
            body = String(VideoDl.getBytes(c, vUrl, h, max = 4 shl 20), Charsets.UTF_8)
        } else { vUrl = src; aUrl = null }

        val mp = Hls.parseMedia(body, vUrl)
        // DRM, 或 AES-128 密钥地址不是 http(s) 时无法录制
        if (mp.encryptedDrm ||
            mp.segments.any { s -> s.key?.let { it.method == "AES-128" && it.uri?.startsWith("http") != true } == true }) {
            throw Fail("此直播不支持录制")
        }
        // 流已结束: 提示改用普通下载
        if (mp.endList) throw Fail("直播已结束，请用「下载视频」")

        // Live tracks store only the playlist URL and no segment list.
        val arr = JSONArray().put(base("v.enc").put("type", "live").put("pl", "v.m3u8").put("url", vUrl))
        aUrl?.let { arr.put(base("a.enc").put("type", "live").put("pl", "a.m3u8").put("url", it)) }
        m.put("tracks", arr)
        if (hh > 0) m.put("res", "${hh}p")

        if (aUrl != null) {
            VideoDl.store.putBytes(item.id, "master.m3u8", Hls.localMaster(
                "vault://${item.id}/v.m3u8",
                "vault://${item.id}/a.m3u8", bw, codecs,
                w, hh).toByteArray())
            m.put("play", JSONObject().put("type", "hls").put("f", "master.m3u8"))
        } else m.put("play", JSONObject().put("type", "hls").put("f", "v.m3u8"))
    }

    /**
     * DRM is tested first, so an encrypted live stream reports DRM rather than "live".
     */
    private fun check(item: VideoItem, m: Hls.Media) {
        if (m.encryptedDrm) throw Fail("这个视频有 DRM 版权保护，无法下载")
        if (!m.endList) throw Fail("这是直播，无法下载")
        if (m.segments.isEmpty()) throw Fail("播放清单是空的")
    }

    /** keys 里记录每把不同密钥(去重); k = -1 为明文段 */
    private fun segTrack(t: JSONObject, m: Hls.Media): JSONObject {
        // `ki` maps "uri|ivhex" to that key's index in `keys`, so repeated keys are stored once.
        val keys = JSONArray(); val ki = HashMap<String, Int>()
        val segs = JSONArray(); var map: Hls.InitMap? = null
        for (s in m.segments) {
            // Only the first EXT-X-MAP seen is kept; later init maps are ignored.
            if (map == null && s.map != null) map = s.map
            var k = -1
            s.key?.let { kr ->
                if (kr.method == "AES-128" && kr.uri != null) {
                    // The IV is hex-encoded, so bytes 0x0a, 0xff give "0aff". It is "" when the
                    // playlist gives no explicit IV.
                    val iv = kr.iv?.joinToString("") { b -> "%02x".format(b) } ?: ""
                    // The same key URI with two different IVs yields two entries.
                    k = ki.getOrPut("${kr.uri}|$iv") {
                        keys.put(JSONObject().put("u", kr.uri)
                            .put("iv", kr.iv?.joinToString("") { b -> "%02x".format(b) } ?: ""))
                        keys.length() - 1
                    }
                }
            }
            // "s" and "l" are -1 when the segment has no byte range. "q" is the media sequence
            // number, and "x" marks a discontinuity.
            segs.put(s.range.let { r ->
                JSONObject().put("u", s.uri).put("s", r?.offset ?: -1).put("l", r?.length ?: -1)
                }.put("d", s.duration).put("k", k).put("q", s.seq)
                    .put("x", s.discontinuity))
        }
        t.put("type", "seg").put("segs", segs).put("keys", keys)
        map?.let { mp -> t.put("init", JSONObject().put("u", mp.uri)
            .put("s", mp.range?.offset ?: -1).put("l", mp.range?.length ?: -1)) }
        return t
    }

    private fun planDash(c: OkHttpClient, item: VideoItem, src: String,
                         maxH: Int, base: (String) -> JSONObject) {
        val m = item.m; val h = buildHeaders(m)
        val text = VideoDl.getBytes(c, src, h, max = 8 shl 20)
        // The source URL serves as the base for resolving relative URLs in the MPD.
        val mpd = DashManifestParser().parse(Uri.parse(src), ByteArrayInputStream(text))
        // A dynamic MPD is a live presentation.
        if (mpd.dynamic) throw Fail("这是直播，无法下载")
        // Only the first period is planned; any later periods are not downloaded.
        val period = mpd.getPeriod(0)
        val durUs = mpd.getPeriodDurationUs(0)
        val videos = ArrayList<Representation>(); val audios = ArrayList<Representation>()
        for (set in period.adaptationSets) {
            // An adaptation set is dropped as a whole if any of its representations carries DRM
            // init data.
            if (set.representations.any { it.format.drmInitData != null }) continue
            when (set.type) {
                C.TRACK_TYPE_VIDEO -> videos.addAll(set.representations)
                C.TRACK_TYPE_AUDIO -> audios.addAll(set.representations)
            }
        }
        if (videos.isEmpty()) {
            // If sets exist but no usable video remains, the message assumes DRM.
            throw Fail(if (period.adaptationSets.isNotEmpty()) "这个视频有 DRM 版权保护，无法下载" else "找不到可下载的画质")
        }
        // AVC 优先; 在画质上限内取最高, 都超限时取最低
        val avc = videos.filter { it.format.codecs.orEmpty().startsWith("avc") || it.format.sampleMimeType == "video/avc" }
        // Example with heights 360/720/1080/1440 and maxH 1080: 1080 wins, ties broken by bitrate.
        // If every height exceeds the cap, as with 1440/2160, the lowest (1440) is chosen. Heights
        // ≤ 0 are reachable only through that fallback.
        val choice = (avc.ifEmpty { videos }).let { list ->
            (list.filter { r -> r.format.height in 1..maxH }
                .maxWithOrNull(comparator = compareBy<Representation>({ it.format.height }, { it.format.bitrate })))
                ?: list.minBy { it.format.height }
        }
        // AAC ("mp4a") audio is preferred; otherwise any audio, taking the highest bitrate.
        val aChoice = (audios.filter { a -> (a.format.codecs ?: "").startsWith("mp4a") }
            .ifEmpty { audios }).maxByOrNull { it.format.bitrate }

        val arr = JSONArray()
        // Video and audio must both be segmented or both be whole files, because playback is
        // either an HLS pair or a file merge.
        if (aChoice != null && (aChoice.index != null) != (choice.index != null))
            throw Fail("这个视频的格式暂不支持下载")
        arr.put(dashRep(src, base, durUs, choice, "v.enc", "v.m3u8"))
        aChoice?.let { arr.put(dashRep(src, base, durUs, it, "a.enc", "a.m3u8")) }
        m.put("tracks", arr)
        if (choice.format.height > 0) m.put("res", "${choice.format.height}p")
        // Microseconds to seconds. An unknown duration is negative, so `item.total` is left as is.
        val dsec = durUs / 1e6
        if (choice.format.bitrate > 0 && dsec > 0)
            // Example: video 3,000,000 bps plus audio 128,000 bps for 60 s gives 3,128,000 ÷ 8 ×
            // 60 = 23,460,000 bytes.
            item.total = (((choice.format.bitrate + (aChoice?.format?.bitrate ?: 0)) / 8.0) * dsec).toLong()
        val segmented = choice.index != null
        // Segmented representations are played as HLS playlists. Whole files are played directly,
        // or merged when there is audio.
        if (segmented) {
            aChoice?.let { au ->
                VideoDl.store.putBytes(item.id, "master.m3u8", Hls.localMaster("vault://${item.id}/v.m3u8",
                    "vault://${item.id}/a.m3u8",
                    choice.format.bitrate.toLong() + au.format.bitrate,
                    listOfNotNull(choice.format.codecs, au.format.codecs).joinToString(","),
                    choice.format.width, choice.format.height).toByteArray())
            }
            m.put("play", JSONObject().put("type", "hls").put("f", if (aChoice == null) "v.m3u8" else "master.m3u8"))
        } else m.put("play", JSONObject().put("type", if (aChoice != null) "merge" else "file")
            .put("f", JSONArray().put("v.enc").apply { if (aChoice != null) put("a.enc") }))
    }

    private fun dashRep(src: String, base: (String) -> JSONObject, periodDurUs: Long,
                        rep: Representation, fName: String, plName: String): JSONObject {
        // Uses the representation's first BaseURL, falling back to the manifest URL.
        val baseUrl = rep.baseUrls.firstOrNull()?.url ?: src
        val index = rep.index
        if (index == null) {   // 无分段索引: 按整个文件下载
            return base(fName).put("type", "prog").put("url", baseUrl).put("total", -1)
        }
        val segs = JSONArray()
        val first = index.firstSegmentNum
        val count = index.getSegmentCount(periodDurUs)
        // 分段数异常时拒绝
        if (count <= 0 || count > 20_000) throw Fail("播放清单格式不支持")
        for (n in first until first + count) {
            val du = index.getSegmentUrl(n)
            // An unknown start with an unknown length is normalised to -1, matching the no-range
            // marker `segTrack` uses. Duration goes from microseconds to seconds, and `k = -1`
            // marks unencrypted.
            segs.put(JSONObject().put("u", du.resolveUriString(baseUrl))
                .put("s", if (du.length == -1L && du.start <= 0) -1L else du.start)
                .put("l", du.length).put("d", index.getDurationUs(n, periodDurUs) / 1e6).put("k", -1)
                .put("q", n).put("x", false))
        }
        val t = base(fName).put("type", "seg").put("pl", plName)
            .put("segs", segs).put("keys", JSONArray())
        // The init segment's byte range is copied as Media3 reports it.
        rep.initializationUri?.let { u ->
            t.put("init", JSONObject().put("u", u.resolveUriString(baseUrl)).put("s", u.start).put("l", u.length))
        }
        return t
    }
}
