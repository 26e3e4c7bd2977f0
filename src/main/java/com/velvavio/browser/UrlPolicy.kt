package com.velvavio.browser

import java.net.URLEncoder

object UrlPolicy {

    const val SEARCH = "https://www.google.com/search?q="

    // Video hosts, matched by isVideoHost.
    private val VIDEO = listOf(
        "youtube.com", "", "netflix.com", "twitch.tv",
        "vimeo.com", "dailymotion.com", "bilibili.tv",
    )

    // navigation outcome for a URL
    enum class Nav { LOAD, ASK_EXTERNAL, BLOCK, INTERNAL }

    fun navAction(url: String): Nav {
        val scheme = url.substringBefore(':').lowercase()
        return when (scheme) {
            "http", "https", "about", "data", "blob" -> Nav.LOAD
            "filesystem", "file", "javascript" -> Nav.BLOCK
            "content" -> Nav.BLOCK
            "chrome", "jar" -> Nav.BLOCK
            "yc" -> Nav.INTERNAL    // the app's own scheme
            "" -> Nav.BLOCK
            else -> if (scheme.matches(Regex("")))
                Nav.ASK_EXTERNAL
            else Nav.BLOCK
        }
    }

    // Address bar: a URL is kept, a host-like entry gets https://, anything else becomes a search.
    fun normalizeInput(input: String): String {
        val t = input.trim()
        if (t.isEmpty()) return BrowserConst.NEWTAB_URL
        val low = t.lowercase()
        if (low.startsWith("http://") || low.startsWith("https://")) return t
        val hostLike = !t.contains(' ') &&
            (DOMAINISH.matches(t) || IPV4.matches(t))
        return if (hostLike) "https://$t"
        else SEARCH + URLEncoder.encode(t, "UTF-8")
    }

    private val DOMAINISH = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val IPV4 = Regex("")

    // ---- downloads ----

    // size limit for free downloads (50 MB)
    const val FREE_MAX_BYTES = 50L * 1024 * 1024

    // File extensions treated as installers.
    private val BLOCK_EXT = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    private val BLOCK_MIME = setOf(
        "application/vnd.android.package-archive",
        "application/x-msdownload",
        "application/x-msdos-program",
        "application/java-archive",
        "application/x-sh",
        "application/x-dosexec",
    )

    fun ext(name: String): String =
        name.substringAfterLast('/').substringAfterLast('.', "").lowercase().take(8)

    fun isInstaller(name: String, mime: String?): Boolean {
        if (ext(name) in BLOCK_EXT) return true
        val m = mime?.lowercase()?.substringBefore(';')?.trim()
        return m != null && m in BLOCK_MIME
    }

    // outcome of deciding a download
    enum class Dl { OK, BLOCK_TYPE, TOO_BIG }

    fun downloadVerdict(name: String, mime: String?, length: Long, paid: Boolean): Dl {
        if (paid) return Dl.OK // paid users skip both the type block and the size cap
        if (isInstaller(name, mime)) return Dl.BLOCK_TYPE
        if (length > FREE_MAX_BYTES) return Dl.TOO_BIG
        return Dl.OK
    }

    // Content-sniff a download's leading bytes (+ zip entry names) to catch executables whose
    // filename/MIME look benign.
    // "MZ" = Windows/DOS PE; "PK\x03\x04" zip whose entries hold an Android APK/dex; "dex\n" an Android dex.
    fun looksLikeInstaller(head: ByteArray, zipEntryNames: List<String>): Boolean {
        if (head.size >= 2 && head[0] == 'M'.code.toByte() && head[1] == 'Z'.code.toByte()) return true
        if (head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() &&
            head[2] == 3.toByte() && head[3] == 4.toByte())
            return zipEntryNames.any { it == "AndroidManifest.xml" || it == "classes.dex" || it.endsWith(".apk") }
        if (head.size >= 4 && head[0] == 'd'.code.toByte() && head[1] == 'e'.code.toByte() &&
            head[2] == 'x'.code.toByte() && head[3] == '\n'.code.toByte()) return true
        return false
    }

    // Last path segment, cleaned up and capped at 120 chars; "download" when nothing is left.
    fun safeFileName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return base.replace(Regex(""), "_").trim().trimStart(*charArrayOf()).ifEmpty { "download" }.take(120)
    }

    // ---- misc ----

    fun isVideoHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase()
        return VIDEO.any { h == it || h.endsWith(".$it") }
    }

    fun display(url: String): String =
        url.removePrefix("https://").removePrefix("http://").removePrefix("").trimEnd(*charArrayOf())
}
