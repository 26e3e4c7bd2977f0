package com.velvavio.browser.ads.sandbox

import java.security.SecureRandom

/**
 * Pure policy/state for sandboxed ad sub-frames. No Android dependencies.
 */
object SandboxRules {
    const val EV_HOST = "ev.yc-sandbox.invalid"      // .invalid TLD is reserved, never resolves
    const val TEST_HOST = "t.yc-test.invalid"
    const val GESTURE_MS = 1000L

    val EVENTS = setOf("ready", "loaded", "filled", "nofill", "err", "")
    private val APK_EXT = Regex("", RegexOption.IGNORE_CASE)  // matched against the URL path
    private val DL_MIME = setOf(
        "application/vnd.android.package-archive", "application/octet-stream",
        "application/x-msdownload", "application/zip")

    fun newNonce(): String {
        val b = ByteArray(16); SecureRandom().nextBytes(b)
        return b.joinToString("") { "".format(it) }
    }

    /** Parse a request URL for the beacon. Only events under the exact nonce path under the exact
     *  host count; anything else on the beacon host is reported as spoof. */
    sealed class Ev {
        data class Ok(val type: String) : Ev()   // known event
        object Spoof : Ev()                       // beacon host but wrong nonce or unknown/extra segments
        object NotEvent : Ev()                    // any other host (real sub-resource)
    }

    fun parseEvent(url: String, nonce: String): Ev {
        val u = try { java.net.URI(url) } catch (_: Exception) { return Ev.NotEvent }
        if (!u.host.equals(EV_HOST, true)) return Ev.NotEvent
        val segs = (u.rawPath ?: "").trim(*charArrayOf()).split(*charArrayOf())
        if (segs.size != 2 || segs[0] != nonce || nonce.length < 16) return Ev.Spoof
        return if (EVENTS.contains(segs[1])) Ev.Ok(segs[1]) else Ev.Spoof
    }

    fun scheme(url: String): String = url.substringBefore(':', "").lowercase()
    fun isHttp(url: String): Boolean { val s = scheme(url); return s == "http" || s == "https" }

    /** Host of a URL, lower-case, no port/creds. Empty if unparsable. */
    fun host(url: String): String = try {
        (java.net.URI(url).host ?: "").lowercase().trimEnd(*charArrayOf())
    } catch (_: Exception) { "" }

    fun isDownloadLike(url: String, mime: String? = null, contentDisposition: String? = null): Boolean {
        // Match download extensions against the URL PATH only (ignore query string) so a landing
        // page like .../track?file=x.pdf isn't misclassified.
        val path = try { java.net.URI(url).path ?: "" } catch (_: Exception) { url.substringBefore('?') }
        if (APK_EXT.containsMatchIn(path)) return true
        // MIME / Content-Disposition are server-controlled hints.
        if (mime != null && DL_MIME.contains(mime.lowercase().substringBefore(';').trim())) return true
        if (contentDisposition != null && contentDisposition.lowercase().contains("attachment")) return true
        return false
    }

    /** A user click in a sandbox may navigate ONLY to: an http(s) URL, length ≤4096, a host that is
     *  not empty, not the beacon host/.invalid, not blocklisted, and not download-like.
     *  `blocked` = blocklist predicate for the host. */
    fun clickOk(url: String, blocked: (String) -> Boolean): Boolean {
        if (!isHttp(url) || url.length > 4096) return false
        val h = host(url)
        if (h.isEmpty() || h == EV_HOST || h.endsWith(".invalid")) return false
        if (blocked(h)) return false
        if (isDownloadLike(url)) return false
        return true
    }

    // ---------- Navigation classification ----------
    enum class NavKind { Open, BlockRedirect, BlockDownload, BlockScheme, AllowInFrame }

    /** Decide what to do with a navigation request in a sandboxed ad sub-frame.
     *  - non-http(s) → BlockScheme (market://, intent://, data:, blob:, about:, file:, content:, mailto:…)
     *  - download-like → BlockDownload
     *  - click gesture present → Open
     *  - main-frame no gesture → BlockRedirect, subframe no gesture → AllowInFrame */
    fun navDecision(url: String, isMainFrame: Boolean, hasGesture: Boolean): NavKind {
        if (!isHttp(url)) return NavKind.BlockScheme
        if (isDownloadLike(url)) return NavKind.BlockDownload
        if (hasGesture) return NavKind.Open
        return if (isMainFrame) NavKind.BlockRedirect else NavKind.AllowInFrame
    }

    // ---------- Hardened wrapper HTML ----------
    /** Build the single-page wrapper. Sandbox tokens = allow-scripts + allow-same-origin
     *  + allow-popups + allow-popups-to-escape-sandbox + allow-top-navigation-by-user-activation
     *  (+ allow-forms if requested); never allow-top-navigation, allow-modals or allow-downloads.
     *  The wrapper script reports events to the beacon host under the nonce path. */
    private fun esc(s: String): String =
        s.replace("&", "").replace("\"", "&quot;").replace("<", "").replace(">", "")

    fun wrapperHtml(
        nonce: String,
        frameUrl: String,
        fillOnLoad: Boolean,
        allowForms: Boolean,
        muted: Boolean,
        /** inline background for the root html/body; empty keeps transparent. */
        bg: String = ""
    ): String {
        val tokens = buildString {
            append("allow-scripts allow-same-origin allow-popups allow-popups-to-escape-sandbox ")
            append("allow-top-navigation-by-user-activation")
            if (allowForms) append(" allow-forms")
        }
        return buildString {
            append("<!doctype html><html><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">\n")
            append("<meta name=\"referrer\" content=\"strict-origin\">")
            append("<style>html,body{margin:0;padding:0;height:100%;overflow:hidden;background:")
            append(bg)
            append("}iframe{border:0;width:100%;height:100%;display:block}</style></head>\n")
            append("<body><iframe id=\"f\" src=\"").append(esc(frameUrl)).append("\" sandbox=\"").append(tokens).append("\" ")
            append("allow=\"autoplay").append(if (muted) "" else "; fullscreen").append("\" referrerpolicy=\"strict-origin\" ")
            append("scrolling=\"no\"></iframe>\n")
            append("<script>(function(){var N='").append(nonce).append("',")
            append("E='https://").append(EV_HOST).append("/'+N+'/',f=document.getElementById('f'),done=0;\n")
            // beacon: fetch then <img> fallback
            append("function ev(t){try{fetch(E+t,{mode:'no-cors',cache:'no-store',credentials:'omit'}).catch(function(){})}catch(e){try{(new Image()).src=E+t}catch(x){}}}\n")
            // heartbeat every 2 s
            append("ev('ready');setInterval(function(){ev('hb')},2000);")
            append("\n")
            append("window.addEventListener('message',function(m){if(m.source!==f.contentWindow||!m.data||typeof m.data.yc!=='string')return;var t=m.data.yc;\n")
            append("if((t==='filled'||t==='nofill'||t==='error')&&!done){done=1;ev(t==='error'?'err':t)}});\n")
            append("f.addEventListener('load',function(){ev('loaded');")
            if (fillOnLoad) append("if(!done){done=1;ev('filled')}")
            append("});\n")
            // silence modal dialogs
            append("window.alert=window.confirm=window.prompt=function(){};})();</script></body></html>")
        }
    }

    // ---------- Byte/request budget ----------
    /** Request and byte limits; a limit of 0 or less means unlimited. */
    class Budget(val maxRequests: Int, val maxBytes: Long) {
        var bytes = 0L
            private set
        var requests = 0
            private set
        /** request accepted; returns false once limit exceeded (adapter must stop) */
        fun request(): Boolean { requests++; return maxRequests <= 0 || requests <= maxRequests }
        /** add bytes; returns false once exceeded */
        fun addBytes(n: Long): Boolean { bytes += n; return maxBytes <= 0 || bytes <= maxBytes }
        /** set absolute byte count; returns false if exceeded */
        fun setBytes(n: Long): Boolean { bytes = n; return maxBytes <= 0 || bytes <= maxBytes }
    }

    // ---------- Gesture tracking ----------
    /** A CLICK gesture is valid only within GESTURE_MS of the last touch down/up, and at most once
     *  per touch. */
    class Gesture(private val clock: () -> Long) {
        @Volatile private var inTouch = false
        @Volatile var lastUp = 0L
        @Volatile private var seq = 0
        @Volatile private var used = false    // consumed within current touch sequence

        fun down() { if (!inTouch) seq++; inTouch = true; used = false; lastUp = clock() }
        fun up() { inTouch = false; lastUp = clock() }
        fun fresh(): Boolean = lastUp > 0 && clock() - lastUp <= GESTURE_MS
        fun peek(): Boolean = fresh() && !used
        /** Check-and-mark. Returns true only if a touch is fresh and NOT yet used; marks used. */
        fun consume(): Boolean { if (!peek()) return false; used = true; return true }
        fun touchSeq(): Int = seq
        fun usedThisTouch(): Boolean = used
        fun state(): String = (if (fresh()) "fresh" else "none") + (if (used) "/used" else "")
    }
}
