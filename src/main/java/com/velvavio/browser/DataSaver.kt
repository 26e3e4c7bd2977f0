package com.velvavio.browser

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Tiết kiệm data (giữ nguyên UX bằng cách ĐỔI KÍCH THƯỚC ẢNH ở lớp mạng, không bỏ ảnh):
 *  - pbs.twimg.com (ảnh preview X/Twitter)  -> bản nhỏ (name=small / 360x360, format=webp)
 *  - *.googleusercontent.com / *.ggpht.com  -> giảm =sN về bề ngang màn
 *  - upload.wikimedia.org (ảnh bài viết)    -> giảm bước =<px>px-file về bề ngang màn
 *  - i.ytimg.com (ảnh bìa YouTube)          -> maxresdefault -> mqdefault
 * KHÔNG đụng main-frame.
 * Mọi bước đi qua OkHttp dựng lên TRÊN cổng proxy inbound (incognito: không cache ảnh).
 */
object DataSaver {

    private const val TAG = "YcSaver"

    @Volatile
    private var client: OkHttpClient? = null
    @Volatile
    private var clientKey = ""

    @Volatile var rewrites = 0
        private set

    /** Từ server: gán tier nào được tiết kiệm MẶC ĐỊNH, và các tham số. */
    class ServerCfg(val defaultTiers: Set<String>, val ytQuality: String, val maxW: Int) {
        companion object {
            val DEFAULT = ServerCfg(setOf("anon", "free", "limited"), "medium", 720)
            fun from(j: org.json.JSONObject?): ServerCfg {
                if (j == null) return DEFAULT
                val arr = j.optJSONArray("default_tiers")
                // A missing array keeps the default tiers; an empty array means no tier is on by
                // default.
                val tiers = if (arr == null) DEFAULT.defaultTiers else {
                    (0 until arr.length()).map { arr.optString(it) }.toSet()
                }
                val q = j.optString("yt_quality").let {
                    // An unknown or missing quality falls back to "medium".
                    if (it in setOf("small", "medium", "large", "hd720")) it else "medium"
                }
                // The width is clamped to 240..1920, so the Wikimedia step search below always
                // finds a size.
                val w = j.optInt("img_max_w", 720).coerceIn(240, 1920)
                return ServerCfg(tiers, q, w)
            }
        }
    }

    data class Opts(val on: Boolean, val img: Boolean, val video: Boolean,
                    val noImg: Boolean, val ytQuality: String, val maxW: Int)

    /** Hiệu lực = user bật "on", HOẶC mặc định theo tier khi không "off" và chưa trả phí. */
    fun effective(mode: String, tier: String, paid: Boolean, img: Boolean, video: Boolean,
                  noImg: Boolean, sc: ServerCfg): Opts {
        /**
         * "on" applies even to paid users; "off" always disables; any other mode applies only to
         * unpaid users whose tier is in the server list.
         */
        val byTier = mode == "on" ||
            (mode != "off" && !paid && tier in sc.defaultTiers)
        return Opts(
            on = byTier,
            img = byTier && img, video = byTier && video, noImg = byTier && noImg,
            ytQuality = sc.ytQuality, maxW = sc.maxW
        )
    }

    // ---- rewrite URL ảnh: trả null = giữ nguyên
    private val WIKI_SIZES = intArrayOf(120, 250, 330, 500, 960, 1280)
    private val GOOG_SIZE = Regex("=([swh])(\\d+)(-[^/?#]*)?$")
    private val WIKI_THUMB = Regex("^/(wikipedia/[^/]+/thumb/.+)/(\\d+)px-([^/]+)$")
    private val YT_THUMB = Regex("^/(vi|vi_webp)/([A-Za-z0-9_-]{6,})/(maxresdefault|sddefault|hq720|hqdefault|hq2|hq3|hq1)(_live)?\\.(jpg|webp)$")

    fun rewrite(url: String, maxW: Int): String? {
        val u = try { URI(url) } catch (_: Exception) { return null }
        if (u.scheme != "https") return null
        val host = u.host?.lowercase() ?: return null
        val path = u.rawPath ?: return null
        val query = u.rawQuery
        when {
            host == "pbs.twimg.com" && (
                path.startsWith("/media/") || path.startsWith("/ext_tw_video_thumb/") ||
                    path.startsWith("/amplify_video_thumb/")) -> {
                // X/Twitter: đặt name=small (hoặc 360x360) và format=webp
                val qs = LinkedHashMap<String, String>()
                query?.split('&')?.forEach { kv ->
                    val i = kv.indexOf('=')
                    if (i > 0) qs[kv.substring(0, i)] = kv.substring(i + 1)
                }
                when (qs["name"]) {
                    "240x240", "360x360", "tiny", "small", "thumb" -> return null // đã nhỏ
                }
                // A maxW above 360 picks "small", otherwise "360x360".
                qs["name"] = if (maxW > 360) "small" else "360x360"
                if (qs["format"] == "jpg" || qs["format"] == "png") qs["format"] = "webp"
                // Only URLs with no extension in the path get format added; paths like .jpg keep
                // the format in the file name.
                if (qs["format"] == null && !path.contains('.')) qs["format"] = "webp"
                return "https://pbs.twimg.com" + path + "?" +
                    qs.entries.joinToString("&") { "${it.key}=${it.value}" }
            }
            // Any i0–i9 mirror is rewritten to i.ytimg.com; the _live suffix and the vi/vi_webp
            // folder are kept.
            host == "i.ytimg.com" || host.matches(Regex("i[0-9]\\.ytimg\\.com")) -> {
                val m = YT_THUMB.matchEntire(path) ?: return null
                val webp = m.groupValues[1] == "vi_webp"
                val ext = if (webp) "webp" else "jpg"
                return "https://i.ytimg.com/${m.groupValues[1]}/${m.groupValues[2]}/mqdefault${m.groupValues[4]}.$ext"
            }
            host.endsWith(".googleusercontent.com") || host.endsWith(".ggpht.com") -> {
                // URLs with a query are left alone, as are those already at or below maxW.
                if (query != null) return null // có tham số: để nguyên
                val m = GOOG_SIZE.find(path) ?: return null
                val size = m.groupValues[2].toIntOrNull() ?: return null
                if (size <= maxW) return null
                var tail = m.groupValues[3]
                when (m.groupValues[1]) {
                    "w" -> {
                        // =wN: giữ tỉ lệ bằng cách thu -hH theo cùng hệ số
                        val h = Regex("^-h(\\d+)").find(tail)?.groupValues?.get(1)?.toIntOrNull()
                        // Example: =w1600-h900-c with maxW 720 gives -h405 (900*720/1600); Long
                        // keeps the product from overflowing, and the result is at least 1.
                        if (h != null) tail = tail.replaceFirst(
                            "-h$h", "-h${(h.toLong() * maxW / size).toInt().coerceAtLeast(1)}")
                    }
                    "h" -> return null // =hN khoá chiều cao: giữ nguyên
                }
                return "https://" + host + path.substring(0, m.range.first) +
                    "=" + m.groupValues[1] + maxW + tail
            }
            host == "upload.wikimedia.org" -> {
                val m = WIKI_THUMB.matchEntire(path) ?: return null
                val cur = m.groupValues[2].toIntOrNull() ?: return null
                // Lấy bước chuẩn lớn nhất không vượt maxW
                val want = WIKI_SIZES.filter { it <= maxW }.maxOrNull() ?: return null
                if (cur <= want) return null
                return "https://upload.wikimedia.org/" + m.groupValues[1] + "/" +
                    "${want}px-" + m.groupValues[3] +
                    (if (query == null) "" else "?$query")
            }
        }
        return null
    }

    fun script(ctx: Context, o: Opts): String? {
        if (!o.on || (!o.img && !o.video)) return null
        val js = try { ctx.assets.open("browser/datasaver.js").bufferedReader().use { it.readText() } }
                 catch (_: Exception) { return null }
        // The config is declared as the global __ycS ahead of the script body, which reads it.
        val cfg = org.json.JSONObject().put("img", o.img).put("video", o.video)
            .put("yt", o.ytQuality).put("w", o.maxW)
        // __ycS khai báo trước thân script
        return "var __ycS=$cfg;\n$js"
    }

    /** Huỷ client hiện tại; lần gọi sau sẽ dựng lại. */
    fun resetClient() {
        synchronized(this) {
            try { client?.connectionPool?.evictAll(); client?.cache?.close() } catch (_: Throwable) {}
            client = null; clientKey = ""
        }
    }

    private fun client(ctx: Context): OkHttpClient? {
        val ib = BrowserCore.inbound ?: return null
        val key = "${ib.port}|${ib.user}"
        // Fast path without the lock; the key covers port and user, so a changed inbound port or
        // user builds a new client on the next call.
        if (client != null && clientKey == key) return client
        synchronized(this) {
            // Checked again under the lock so two threads racing past the first check build only
            // one client.
            if (client != null && clientKey == key) return client
            // The old client's disk cache is closed so two caches never share saver_img.
            try { client?.cache?.close() } catch (_: Throwable) {}
            val b = OkHttpClient.Builder()
                .proxy(java.net.Proxy(java.net.Proxy.Type.HTTP,
                    java.net.InetSocketAddress("127.0.0.1", ib.port)))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true).followSslRedirects(false)
                .cache(Cache(java.io.File(ctx.cacheDir, "saver_img"), 30L * 1024 * 1024))
            if (ib.user.isNotEmpty()) {
                val cred = Credentials.basic(ib.user, ib.pass)
                // Returning null once the header has already been sent stops OkHttp from retrying
                // a rejected 407 forever.
                b.proxyAuthenticator { _, resp ->
                    if (resp.request.header("Proxy-Authorization") != null) null
                    else resp.request.newBuilder().header("Proxy-Authorization", cred).build()
                }
            }
            val c = b.build()
            client = c; clientKey = key
            return c
        }
    }

    /**
     * Trả null nếu không áp dụng hoặc tải thất bại — WebView tự tải URL gốc như cũ.
     */
    // Header chuyển tiếp sang request mới (UA, accept, ngôn ngữ, referer). Cookie KHÔNG chuyển.
    private val PASS_HEADERS = setOf("user-agent", "accept", "accept-language", "referer")

    fun intercept(ctx: Context, req: WebResourceRequest, o: Opts, incognito: Boolean): WebResourceResponse? {
        // Main-frame and non-GET requests are never touched.
        if (!o.on || !o.img || req.isForMainFrame || req.method != "GET") return null
        val url = req.url.toString()
        val newUrl = rewrite(url, o.maxW) ?: return null
        val c = client(ctx) ?: return null
        return try {
            val b = Request.Builder().url(newUrl)
            req.requestHeaders.forEach { (k, v) ->
                if (k.lowercase() in PASS_HEADERS) b.header(k, v)
            }
            // In incognito, no-store keeps the image out of the saver_img disk cache.
            if (incognito) b.cacheControl(CacheControl.Builder().noStore().build())
            val resp = c.newCall(b.build()).execute()
            // On any failure, null lets the WebView load the original URL.
            if (!resp.isSuccessful) { resp.close(); return null }
            val body = resp.body ?: run { resp.close(); return null }
            val mime = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "image/jpeg"
            // A non-image body is dropped so the page never gets something other than an image in
            // place of it.
            if (!mime.startsWith("image/")) { resp.close(); return null }
            val headers = HashMap<String, String>()
            // Only these headers are copied to the WebView response; all others are dropped.
            for (n in resp.headers.names()) {
                when (n.lowercase()) {
                    "timing-allow-origin", "expires", "access-control-allow-origin",
                    "cache-control", "last-modified" -> resp.header(n)?.let { headers[n] = it }
                    else -> {}
                }
            }
            rewrites++
            try { com.velvavio.browser.ana.AnaBrowser.saverImgs++ } catch (_: Throwable) {}
            // The body stream is handed to the WebView, which reads it; it is not closed here.
            WebResourceResponse(mime, null, resp.code, resp.message.ifEmpty { "OK" },
                headers, body.byteStream())
        } catch (e: Exception) {
            // Only the exception class is logged, never the URL.
            Log.d(TAG, "fetch fail ${e.javaClass.simpleName}") // KHÔNG log URL
            null
        }
    }
}
