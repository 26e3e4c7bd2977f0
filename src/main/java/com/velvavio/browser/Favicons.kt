package com.velvavio.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Site favicons for the browser: fetched over the same route as web traffic (direct, or through
 * the core's local HTTP inbound), normalized to a square PNG where possible, and cached on disk
 * with separate success and failure lifetimes.
 *
 * The page's html is fetched first and its icon links walked (manifest icons first, then
 * apple-touch-icon, then rel=icon), with /favicon.ico as the last resort.
 */
object Favicons {
    private val locks = ConcurrentHashMap<String, Any>()
    /**
     * Thirty days in milliseconds is more than Int can hold, so the value must be Long.
     */
    private const val OK_TTL = 30L * 24 * 3600_000
    private const val FAIL_TTL = 24L * 3600_000
    /**
     * Bodies that are empty or larger than 256 KiB are skipped without being decoded.
     */
    private const val MAX_BYTES = 256 * 1024
    /** Square size, in pixels, of rendered icons. */
    const val OUT = 192
    private const val TAG = "YcFav"

    // Dotted hostnames only; .local (mDNS) is excluded.
    private val HOST_RE = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
    /**
     * 253 is the maximum length of a DNS name.
     */
    fun validHost(h: String?): Boolean =
        h != null && h.length <= 253 && HOST_RE.matches(h) && !h.endsWith(".local") &&
            h != BrowserConst.ASSET_HOST // never the WebView asset loader's host

    /** Icon hrefs declared in a page's html, best ladder tier first (then document order). */
    fun parseIconLinks(html: String, base: String): List<String> {
        val hits = ArrayList<Pair<Int, String>>()
        // Capping the input bounds the regex scan on large pages.
        for (tag in Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html.take(200_000))) {
            val t = tag.value
            val rel = attr(t, "rel")?.lowercase(Locale.ROOT) ?: continue
            val href = attr(t, "href")?.trim() ?: continue
            if (href.isEmpty() || href.startsWith("data:")) continue
            val tier = when {
                rel.contains("apple-touch-icon") -> 0
                // These are exact tokens, so "shortcut icon" matches but "icon-foo" does not.
                // apple-touch-icon matches as a substring, which also catches "-precomposed".
                rel.split(Regex("\\s+")).contains("icon") -> 1
                rel.split(Regex("\\s+")).contains("manifest") -> 2 // resolved via its json instead
                else -> continue
            }
            // URI rejects raw spaces. Hrefs that still fail to parse are skipped.
            val abs = try { URI(base).resolve(href.replace(" ", "%20")).toString() } catch (_: Exception) { continue }
            if (!abs.startsWith("http://") && !abs.startsWith("https://")) continue
            hits.add(tier to abs)
        }
        // Manifest links (tier 2) are only ranked here and then dropped. The sort is stable, so
        // document order holds within each tier.
        return hits.filter { it.first < 2 }.sortedBy { it.first }.map { it.second }.distinct()
    }

    private fun attr(tag: String, name: String): String? {
        val m = Regex("\\b$name\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
            .find(tag) ?: return null
        // Group 2 is a double-quoted value, 3 a single-quoted one, and 4 an unquoted one.
        return m.groupValues[2].ifEmpty { m.groupValues[3].ifEmpty { m.groupValues[4] } }
    }

    private fun client(): OkHttpClient? {
        val b = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
        when (BrowserCore.webRoute(BrowserCore.directMode)) {
            BrowserCore.Route.DIRECT -> {
                // Explicitly no proxy rather than the system default.
                b.proxy(Proxy.NO_PROXY)
            }
            else -> {
                // The core's local HTTP inbound with its Basic credentials. No inbound => no icon.
                val ib = BrowserCore.inbound ?: return null
                b.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", ib.port)))
                if (ib.user.isNotEmpty()) {
                    // Sending credentials only when the header is absent means a second 407
                    // returns null. That gives up instead of retrying forever.
                    b.proxyAuthenticator { _, resp ->
                        if (resp.request.header("Proxy-Authorization") != null) null
                        else resp.request.newBuilder()
                            .header("Proxy-Authorization", Credentials.basic(ib.user, ib.pass))
                            .build()
                    }
                }
            }
        }
        return b.build()
    }

    private fun dir(ctx: Context) = File(ctx.cacheDir, "favicons").apply { mkdirs() }

    /**
     * The SHA-1 hex digest is 40 characters, which is filesystem-safe for any host.
     */
    private fun key(h: String) =
        MessageDigest.getInstance("SHA-1").digest("v2:$h".toByteArray())
            .joinToString("") { "%02x".format(it) } // "v2:" prefix versions the cache key

    fun serve(ctx: Context, host: String?, ua: String?): WebResourceResponse {
        // Lowercased first, because HOST_RE only accepts lowercase.
        val h = host?.lowercase(Locale.ROOT)?.trim()
        if (h == null || !validHost(h)) return miss()
        val d = dir(ctx)
        val k = key(h)
        val img = File(d, "$k.img")
        val none = File(d, "$k.none")
        val now = System.currentTimeMillis()
        if (img.exists() && now - img.lastModified() < OK_TTL) return hit(img.readBytes())
        // Inside the failure window, an image older than OK_TTL is still served. Only a host with
        // no image gets a 404.
        if (none.exists() && now - none.lastModified() < FAIL_TTL) return if (img.exists()) hit(img.readBytes()) else miss()

        // Per-host lock: parallel requests for the same host share one fetch and one cache write.
        val lock = locks.getOrPut(h) { Any() }
        synchronized(lock) {
            // Re-check: another request may have filled the cache while this one waited.
            if (img.exists() && System.currentTimeMillis() - img.lastModified() < OK_TTL)
                return hit(img.readBytes())
            // No client means the route is proxied but there is no inbound. No failure marker is
            // written, so the next request tries again.
            val c = client() ?: return if (img.exists()) hit(img.readBytes()) else miss()
            val fresh = try { fetch(c, h, ua) } catch (e: Exception) {
                Log.i(TAG, "fail $h ${e.javaClass.simpleName}")
                null
            }
            if (fresh != null) {
                val tmp = File(d, "$k.tmp")
                // Writing to a temp file and then renaming means readers never see a partly
                // written image. Deleting the failure marker ends any backoff that is running.
                tmp.writeBytes(fresh); tmp.renameTo(img); none.delete()
                Log.i(TAG, "ok $h ${fresh.size}B")
                return hit(fresh)
            }
            // The empty marker's mtime starts the FAIL_TTL window. During that window an expired
            // image is still served rather than refetched.
            none.writeText("")
            return if (img.exists()) hit(img.readBytes()) else miss()
        }
    }

    /** Walk the page's icon links; every candidate is scored by its real pixels, not its MIME. */
    private fun fetch(c: OkHttpClient, h: String, ua: String?): ByteArray? {
        val links = ArrayList<String>()
        var manifest: String? = null
        try {
            c.newCall(req("https://$h/", ua, "text/html")).execute().use { r ->
                val ct = r.header("Content-Type") ?: ""
                if (r.isSuccessful && ct.contains("html", true)) {
                    val html = r.body?.source()?.let { s ->
                        s.request(200_000)
                        // Reads from a clone of the buffer, so the body is never consumed past
                        // what request(200_000) pulled in.
                        s.buffer.clone().readUtf8()
                    } ?: ""
                    // This is the URL after redirects, so relative hrefs resolve against the page
                    // that was actually served.
                    val root = r.request.url.toString()
                    links.addAll(parseIconLinks(html, root))
                    manifest = manifestLink(html, root)
                }
            }
        } catch (e: Exception) { Log.i(TAG, "html $h ${e.javaClass.simpleName}") }
        manifest?.let { m ->
            try {
                c.newCall(req(m, ua, "application/manifest+json,application/json")).execute().use { r ->
                    if (r.isSuccessful) {
                        val man = r.body?.string()?.take(100_000) ?: ""
                        // Manifest icons go to the front of the list, so they are tried before any
                        // html link. The resulting order is manifest icons, apple-touch-icon,
                        // rel=icon, then /favicon.ico.
                        links.addAll(0, parseManifestIcons(man, r.request.url.toString()))
                    }
                }
            } catch (_: Exception) {}
        }
        links.add("https://$h/favicon.ico") // the conventional location stays as last resort
        var best: android.graphics.Bitmap? = null
        var raw: ByteArray? = null
        // At most six distinct URLs are fetched per host.
        for (u in links.distinct().take(6)) {
            try {
                c.newCall(req(u, ua, "image/*")).execute().use { r ->
                    if (r.isSuccessful) r.body?.bytes()?.takeIf { it.size in 1..MAX_BYTES }?.let { b ->
                        // Bounds first: a large image is decoded subsampled by powers of two while
                        // its longer side stays at least OUT, never at full size.
                        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(b, 0, b.size, o)
                        o.inJustDecodeBounds = false; o.inSampleSize = 1
                        while (maxOf(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= OUT) o.inSampleSize *= 2
                        val bm = BitmapFactory.decodeByteArray(b, 0, b.size, o)
                        // Only the first bitmap-undecodable body that still passes decodable() is
                        // kept as raw.
                        if (bm != null) {
                            // The largest pixel area wins, whatever the declared type was.
                            if (best == null || bm.width * bm.height > best!!.width * best!!.height)
                                best = bm
                        } else if (raw == null && decodable(b, u)) raw = b
                    }
                }
            } catch (_: Exception) {}
            // A candidate at least 120px wide is good enough, so no further candidates are
            // fetched.
            if ((best?.width ?: 0) >= 120) break
        }
        // A decoded bitmap narrower than 64px is only upscaled when there is no
        // undecodable-but-valid alternative, such as an SVG. Otherwise those raw bytes are served
        // as they are.
        best?.let { return if (it.width >= 64 || raw == null) toPng(fill(it, OUT)) else raw }
        return raw
    }

    /** Crops [src] to its non-blank square centre and draws it scaled onto a white square. */
    fun fill(src: Bitmap, size: Int): Bitmap {
        val trim = trimRect(src)
        val side = min(trim.width(), trim.height())
        val cx = trim.centerX()
        val cy = trim.centerY()
        val half = side / 2
        // For example, a trim of 100x60 centred on (50,30) gives side 60 and half 30, which makes
        // Rect(20,0,80,60).
        val square = Rect(cx - half, cy - half, cx - half + side, cy - half + side)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        cv.drawColor(Color.WHITE)
        // Clamping plus the min() below keep the crop inside src when an odd size or an edge
        // pushes the square outward.
        val safeLeft = square.left.coerceAtLeast(0)
        val safeTop = square.top.coerceAtLeast(0)
        val crop = Bitmap.createBitmap(
            src,
            safeLeft,
            safeTop,
            min(side, src.width - safeLeft),
            min(side, src.height - safeTop)
        )
        // Bilinear filtering only for sources large enough to benefit from it.
        cv.drawBitmap(Bitmap.createScaledBitmap(crop, size, size, crop.width >= 48), 0f, 0f, null)
        return out
    }

    /**
     * A pixel counts as blank when it is nearly transparent (alpha < 24) or near-white in all
     * three channels.
     */
    private fun blank(p: Int) = Color.alpha(p) < 24 || (Color.red(p) > 240 && Color.green(p) > 240 && Color.blue(p) > 240)

    fun trimRect(b: Bitmap): Rect {
        val w = b.width; val h = b.height
        var top = 0; var bot = h - 1; var left = 0; var right = w - 1
        // Bounds stay inclusive while scanning. If the whole image is blank, or only one row or
        // column is left, the full bitmap is used.
        while (top < bot && rowBlank(b, top)) top++
        while (bot > top && rowBlank(b, bot)) bot--
        while (left < right && colBlank(b, left, top, bot)) left++
        while (right > left && colBlank(b, right, top, bot)) right--
        if (top >= bot || left >= right) return Rect(0, 0, w, h)
        return Rect(left, top, right + 1, bot + 1)
    }

    private fun rowBlank(b: Bitmap, y: Int) = (0 until b.width).all { blank(b.getPixel(it, y)) }

    private fun colBlank(b: Bitmap, x: Int, top: Int, bot: Int) = (top..bot).all { blank(b.getPixel(x, it)) }

    private fun toPng(b: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** The page's web-app manifest href (scan order beats a guessed /manifest.json). */
    fun manifestLink(html: String, base: String): String? {
        val tag = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html.take(200_000))
            .map { it.value }
            .firstOrNull { t -> attr(t, "rel")?.lowercase(Locale.ROOT)?.split(Regex("\\s+"))?.contains("manifest") == true }
            ?: return null
        val href = attr(tag, "href") ?: return null
        return try { URI(base).resolve(href.trim()).toString() } catch (_: Exception) { null }
            ?.takeIf { it.startsWith("http") }
    }

    /** Absolute icon srcs from a web-app manifest json, biggest declared size first. */
    fun parseManifestIcons(json: String, base: String): List<String> {
        return try {
            val icons = JSONObject(json).optJSONArray("icons") ?: JSONArray()
            (0 until icons.length()).mapNotNull { icons.optJSONObject(it) }
                .mapNotNull { o ->
                    if (o.optString("purpose").contains("monochrome")) return@mapNotNull null
                    // "48x48 96x96" gives 96. "any", or no sizes at all, gives 0, so those icons
                    // sort last.
                    val size = o.optString("sizes").split(" ")
                        .mapNotNull { it.substringBefore("x").toIntOrNull() }.maxOrNull() ?: 0
                    size to o.optString("src")
                }
                .filter { it.second.isNotEmpty() }
                .sortedByDescending { it.first }
                .mapNotNull { try { URI(base).resolve(it.second).toString() } catch (_: Exception) { null } }
        } catch (_: Exception) { emptyList() }
    }

    private fun req(u: String, ua: String?, accept: String) = Request.Builder().url(u)
        .header("Accept", accept)
        .also { if (!ua.isNullOrEmpty()) it.header("User-Agent", ua) }
        .build()

    /** True if the bytes decode as a bitmap or look like an SVG document. */
    internal fun decodable(b: ByteArray, u: String): Boolean {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, opt)
        if (opt.outWidth > 0) return true
        // Only the first 512 bytes are inspected, after leading whitespace is trimmed.
        val head = String(b, 0, minOf(b.size, 512)).trimStart()
        return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"))
    }

    /**
     * The type comes from the leading bytes, not from the server's Content-Type. Anything
     * unrecognised is labelled image/x-icon.
     */
    private fun mime(b: ByteArray): String = when {
        b.size > 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() -> "image/png"
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 4 && b[0] == 0.toByte() && b[1] == 0.toByte() && b[2] == 1.toByte() -> "image/x-icon"
        b.size > 12 && String(b, 8, 4) == "WEBP" -> "image/webp"
        b.size > 3 && String(b, 0, 3) == "GIF" -> "image/gif"
        String(b, 0, minOf(b.size, 512)).contains("<svg") -> "image/svg+xml"
        else -> "image/x-icon"
    }

    /**
     * A null encoding suits binary bodies. The WebView may cache a hit for one day.
     */
    private fun hit(b: ByteArray) = WebResourceResponse(mime(b), null, 200, "OK",
        mapOf("Cache-Control" to "max-age=86400"), ByteArrayInputStream(b))

    /**
     * no-store lets a later request pick up an icon fetched after this miss.
     */
    private fun miss() = WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
        mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))
}
