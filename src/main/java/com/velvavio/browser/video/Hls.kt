/*
 * Parses HLS playlist text into plain data objects, picks a variant, and writes single-file
 * playlists for local playback. A master playlist goes through parseMaster, which turns attribute
 * lists into Variant and Rendition records via attrs and makes every URI absolute with resolve. A
 * media playlist goes through parseMedia, which keeps running state (current key, init map,
 * sequence number, pending byte range) and stamps it onto each Seg when a URI line arrives.
 * localMedia and localMaster run the other way: they build playlist text in which every segment is
 * a byte range of one file.
 */
package com.velvavio.browser.video

import java.net.URI
import java.util.Locale

/**
 * 最小但完整的 HLS 解析器（RFC 8216）。无 Android 依赖，可用 JVM 单测。
 *
 * [parseMaster]：多级 → 变体 + 音轨。[parseMedia]：媒体列表 → 分片、字节范围、EXT-X-MAP、
 * 滚动 AES 密钥、序列号、#EXT-X-DISCONTINUITY。纯函数，零 fetch。
 */
object Hls {

    /**
     * method is either the playlist's METHOD value or "DRM" when parseMedia sees a KEYFORMAT other
     * than identity; iv stays null when the tag gives no IV.
     */
    data class Key(val method: String, val uri: String?, val iv: ByteArray?)
    data class Range(val length: Long, val offset: Long)
    data class InitMap(val uri: String, val range: Range?)

    data class Seg(
        val uri: String,
        val duration: Double,
        val range: Range?,
        val key: Key?,
        val map: InitMap?,
        val seq: Long,
        val discontinuity: Boolean
    )

    data class Media(
        val segments: List<Seg>,
        val targetDuration: Int,
        val endList: Boolean,
        val version: Int
    ) {
        val duration: Double get() = segments.sumOf { it.duration }
        /**
         * True when any segment has a key whose method is neither NONE nor AES-128, such as
         * SAMPLE-AES or the "DRM" marker set by parseMedia.
         */
        val encryptedDrm: Boolean get() = segments.any {
            val k = it.key; k != null && k.method != "NONE" && k.method != "AES-128"
        }
    }

    data class Variant(
        val uri: String,
        val bandwidth: Long,
        val width: Int,
        val height: Int,
        val codecs: String,
        val audio: String?
    )

    data class Rendition(
        val type: String,
        val group: String,
        val name: String,
        val uri: String?,
        val isDefault: Boolean,
        val lang: String
    )

    data class Master(val variants: List<Variant>, val renditions: List<Rendition>)

    /**
     * This is a plain substring test, so the tag counts even inside a comment line.
     */
    fun isMaster(text: String): Boolean = text.contains("#EXT-X-STREAM-INF")

    /** 相对 URI → 绝对（站点交付常含未编码空格）。 */
    fun resolve(base: String, u: String): String =
        try { URI(base).resolve(URI(u.replace(" ", "%20"))).toString() } catch (e: Exception) { u }

    /** 解析带引号容错的属性列表 `KEY=VAL,KEY="VAL",`。 */
    fun attrs(s: String): Map<String, String> {
        // The map keeps keys in insertion order, and a repeated key keeps its last value. For
        // `BANDWIDTH=800000,CODECS="avc1,mp4a"` the quoted branch keeps the comma inside the
        // value, giving CODECS = avc1,mp4a.
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i < s.length) {
            val eq = s.indexOf('=', i)
            if (eq < 0) break
            // Stray leading commas or spaces between pairs are dropped from the key.
            val key = s.substring(i, eq).trim().trimStart(',')
            val v: String
            val next: Int
            if (eq + 1 < s.length && s[eq + 1] == '"') {
                val start = eq + 2
                // An unclosed quote makes the value run to the end of the string.
                val end = s.indexOf('"', start).let { if (it < 0) s.length else it }
                v = s.substring(start, end); next = end + 1
            } else {
                val start = eq + 1
                val comma = s.indexOf(',', start).let { if (it < 0) s.length else it }
                v = s.substring(start, comma).trim(); next = comma
            }
            out[key.uppercase()] = v
            // Steps past the separating comma, if there is one, so the next key starts cleanly.
            i = if (next < s.length && s[next] == ',') next + 1 else next
        }
        return out
    }

    fun parseMaster(text: String, base: String): Master {
        val v = ArrayList<Variant>(); val r = ArrayList<Rendition>()
        val lines = text.lines().map { it.trim() }
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.startsWith("#EXT-X-STREAM-INF:") -> {
                    val a = attrs(line.substringAfter(':'))
                    var j = i + 1
                    // The URI is the first later line that is neither blank nor a tag. If none is
                    // found, no variant is added.
                    while (j < lines.size && (lines[j].isEmpty() || lines[j].startsWith("#"))) j++
                    if (j < lines.size) {
                        // "1280x720" gives width 1280 and height 720; a missing or malformed value
                        // gives 0.
                        val res = a["RESOLUTION"]?.split('x')
                        v.add(Variant(
                            uri = resolve(base, lines[j]),
                            bandwidth = a["BANDWIDTH"]?.toLongOrNull() ?: a["AVERAGE-BANDWIDTH"]?.toLongOrNull() ?: 0L,
                            width = res?.getOrNull(0)?.toIntOrNull() ?: 0,
                            height = res?.getOrNull(1)?.toIntOrNull() ?: 0,
                            codecs = a["CODECS"] ?: "",
                            audio = a["AUDIO"]
                        ))
                    }
                    // Jumping to the URI line, followed by the i++ below, keeps that URI from
                    // being examined again.
                    i = j
                }
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val a = attrs(line.substringAfter(':'))
                    r.add(Rendition(
                        type = a["TYPE"] ?: "",
                        group = a["GROUP-ID"] ?: "",
                        name = a["NAME"] ?: "",
                        uri = a["URI"]?.let { resolve(base, it) },
                        isDefault = a["DEFAULT"] == "YES",
                        lang = a["LANGUAGE"] ?: ""
                    ))
                }
            }
            i++
        }
        return Master(v, r)
    }

    /**
     * key and map carry over to every later segment until a new tag replaces them. Duration, byte
     * range and the discontinuity flag apply to the next URI only and are reset after it.
     */
    fun parseMedia(text: String, base: String): Media {
        val segs = ArrayList<Seg>()
        var target = 0; var end = false; var version = 3
        var key: Key? = null; var map: InitMap? = null
        var seq = 0L; var discontinuity = false
        var dur = 0.0; var pendingRange: Range? = null
        val lastEnd = HashMap<String, Long>()   // 分片未给起始偏移时，承接同一 URI 上一段的结尾

        for (line in text.lines()) {
            val t = line.trim(); if (t.isEmpty()) continue
            when {
                t.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> seq = t.substringAfter(':').trim().toLongOrNull() ?: 0L
                // The value is parsed as a decimal and truncated, so "6.5" gives 6.
                t.startsWith("#EXT-X-TARGETDURATION:") -> target = t.substringAfter(':').trim().toDoubleOrNull()?.toInt() ?: 0
                t.startsWith("#EXT-X-VERSION:") -> version = t.substringAfter(':').trim().toIntOrNull() ?: 3
                t == "#EXT-X-ENDLIST" -> end = true
                t == "#EXT-X-DISCONTINUITY" -> discontinuity = true
                t.startsWith("#EXTINF:") -> dur = t.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                // With no "@offset" the range's offset is -1, which the URI branch below resolves.
                t.startsWith("#EXT-X-BYTERANGE:") -> pendingRange = parseRange(t.substringAfter(':').trim(), null)
                t.startsWith("#EXT-X-KEY:") -> {
                    val a = attrs(t.substringAfter(':'))
                    val m = a["METHOD"] ?: "NONE"
                    // METHOD=NONE clears the key, so segments after it are unencrypted.
                    key = if (m == "NONE") null else Key(
                        if ((a["KEYFORMAT"] ?: "identity") != "identity") "DRM" else m,
                        a["URI"]?.let { resolve(base, it) },
                        a["IV"]?.let { hex(it) }
                    )
                }
                t.startsWith("#EXT-X-MAP:") -> {
                    val a = attrs(t.substringAfter(':'))
                    map = a["URI"]?.let {
                        // An init-map byte range without an offset starts at 0.
                        val r = a["BYTERANGE"]?.let { b -> parseRange(b, 0L) }
                        InitMap(resolve(base, it), r)
                    }
                }
                t.startsWith("#") -> { /* 其它标签忽略 */ }
                else -> {
                    val u = resolve(base, t)
                    var range = pendingRange
                    // Example: "1000@0" and then "500" on the same URI gives the second segment
                    // offset 1000, read from lastEnd. A URI seen for the first time starts at 0.
                    if (range != null && range.offset < 0) {   // "@off" 省略
                        val prev = lastEnd[u] ?: 0L
                        range = Range(range.length, prev)
                    }
                    // Records the end of this range, 1000+500=1500 in the example, for the next
                    // segment on the same URI.
                    if (range != null) lastEnd[u] = range.offset + range.length
                    segs.add(Seg(u, dur, range, key, map, seq, discontinuity))
                    // Each URI line uses one sequence number, counting up from
                    // EXT-X-MEDIA-SEQUENCE.
                    seq++
                    dur = 0.0; pendingRange = null; discontinuity = false
                }
            }
        }
        return Media(segs, target, end, version)
    }

    /** `len[@off]`；缺省偏移 → `defOff`（为 null 时取 -1）。 */
    fun parseRange(s: String, defOff: Long?): Range {
        // A non-numeric length or offset throws NumberFormatException to the caller.
        val len = s.substringBefore('@').trim().toLong()
        val off = if (s.contains('@')) s.substringAfter('@').trim().toLong() else (defOff ?: -1L)
        return Range(len, off)
    }

    fun hex(s: String): ByteArray {
        // Short values are left-padded to 16 bytes, so "0x1" gives fifteen zero bytes followed by
        // 0x01. Only the first 32 hex digits are read, and invalid digits throw.
        val h = s.removePrefix("0x").removePrefix("0X").padStart(32, '0')
        return ByteArray(16) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** 16 字节大端序列号 IV。 */
    fun seqIv(seq: Long): ByteArray {
        val iv = ByteArray(16)
        // Writes the sequence big-endian into the last 8 bytes and leaves the first 8 at zero. For
        // example, 258 sets byte 14 to 1 and byte 15 to 2.
        for (k in 0 until 8) iv[15 - k] = (seq ushr (8 * k)).toByte()
        return iv
    }

    // ------------------------------------------------------------------ 选轨

    /** 在高度上限内挑最大变体（同高取带宽高者）；全超上限取最小；均无高度时取带宽最高。 */
    fun pick(vs: List<Variant>, maxH: Int): Variant? {
        // Variants with height 0 are only considered when no variant has a height. For heights
        // 360/720/1080: maxH 720 gives 720, and maxH 240 falls back to 360.
        if (vs.isEmpty()) return null
        val known = vs.filter { it.height > 0 }
        if (known.isEmpty()) return vs.maxByOrNull { it.bandwidth }
        val within = known.filter { it.height <= maxH }
        return (within.maxWithOrNull(compareBy({ it.height }, { it.bandwidth })))
            ?: known.minByOrNull { it.height }
    }

    // ---------------------------------------------------------- 本地播放列表

    data class Stored(val duration: Double, val length: Long, val offset: Long, val discontinuity: Boolean)

    /**
     * Every segment points at the same fileUri and is told apart only by its byte range. Sequence
     * numbering starts at 0, and the list is marked VOD and ended.
     */
    fun localMedia(fileUri: String, initRange: Range?, segs: List<Stored>, ): String {
        val sb = StringBuilder()
        sb.append("#EXTM3U\n#EXT-X-VERSION:7\n")
        /**
         * The target is the longest duration rounded up, at least 1: a longest segment of 5.2
         * gives 6, and an empty list gives 1.
         */
        sb.append("#EXT-X-TARGETDURATION:").append(kotlin.math.ceil(segs.maxOfOrNull { it.duration } ?: 1.0).toInt().coerceAtLeast(1)).append('\n')
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        if (initRange != null) sb.append("#EXT-X-MAP:URI=\"").append(fileUri).append("\",BYTERANGE=\"").append(initRange.length).append('@').append(initRange.offset).append("\"\n")
        for (s in segs) {
            if (s.discontinuity) sb.append("#EXT-X-DISCONTINUITY\n")
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", s.duration)).append(",\n")
            sb.append("#EXT-X-BYTERANGE:").append(s.length).append('@').append(s.offset).append('\n')
            sb.append(fileUri).append('\n')
        }
        sb.append("#EXT-X-ENDLIST\n")
        return sb.toString()
    }

    /**
     * When audioUri is given, one audio rendition in group "a" is written, and the single variant
     * links to it through AUDIO.
     */
    fun localMaster(videoUri: String, audioUri: String?, bandwidth: Long, codecs: String, w: Int, h: Int): String {
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        val group = audioUri != null
        if (group) sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"").append(audioUri).append("\"\n")
        // Bandwidth is raised to at least 1, so a zero or negative input still yields a positive
        // value.
        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(bandwidth.coerceAtLeast(1))
        if (codecs.isNotEmpty()) sb.append(",CODECS=\"").append(codecs).append('"')
        if (w > 0 && h > 0) sb.append(",RESOLUTION=").append(w).append('x').append(h)
        if (group) sb.append(",AUDIO=\"a\"")
        sb.append('\n').append(videoUri).append('\n')
        return sb.toString()
    }
}
