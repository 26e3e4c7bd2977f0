/*
 * Tells whether a URL is a single-video page on a fixed set of sites. It pairs a host regex with a
 * path regex, and a URL qualifies when any one pair matches both.
 */
package com.velvavio.browser.video

import java.net.URI

/** 视频网站白名单 */
object VideoSites {
    // host 正则, path 正则
    private val pats: List<Pair<Regex, Regex>> = listOf(
        Regex("^(www\\.|m\\.)?youtube\\.com$") to Regex("^/(watch|shorts/[\\w-]{11}|live/[\\w-]{11})"),
        Regex("^youtu\\.be$")                  to Regex("^/[\\w-]{11}"),
        Regex("(^|\\.)pornhub\\.(com|org)$")   to Regex("^/view_video\\.php"),
        Regex("(^|\\.)xvideos\\.com$")         to Regex("^/video[.\\d]"),
        Regex("(^|\\.)xnxx\\.com$")            to Regex("^/video-"),
        Regex("(^|\\.)youporn\\.com$")         to Regex("^/watch/\\d+"),
        Regex("(^|\\.)eporner\\.com$")         to Regex("^/(video-|hd-porn/)"),
        Regex("(^|\\.)xhamster\\d*\\.(com|desi)$") to Regex("^/videos/"),
        Regex("(^|\\.)spankbang\\.com$")       to Regex("^/\\w+/video/"),
        Regex("(^|\\.)redtube\\.com$")         to Regex("^/\\d+"),
    )

    fun isVideoPage(url: String?): Boolean {
        if (url == null || !url.startsWith("http")) return false
        // Lowercases the host but matches the raw path as it is. Unparsable URLs land in the catch
        // and return false.
        return try {
            val u = URI(url)
            val h = u.host?.lowercase() ?: return false
            val p = u.rawPath ?: "/"
            // youtube 的 /watch 须在 query 带 v= 才算
            val q = u.rawQuery ?: ""
            // The (^|\.) host patterns also accept subdomains. The extra clause rejects a YouTube
            // /watch path whose query lacks v=, because that path regex accepts a bare /watch.
            pats.any { (hr, pr) -> hr.containsMatchIn(h) && pr.containsMatchIn(p)
                && !(p.startsWith("/watch") && h.contains("youtube") && !q.contains("v=")) }
        } catch (_: Exception) { false }
    }
}
