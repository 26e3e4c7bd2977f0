/*
 * Decides from a VideoCfg, tier and paid flag whether a download or live recording may start, and
 * which duration, height, bitrate and size caps apply. All of these route through isFree, so the
 * unlimited and trial rules sit in one place. Each gate returns the first failing check as a Deny,
 * and only free-tier limits set its upsell flag.
 */
package com.velvavio.browser.video

/** 下载视频/直播录制 的发放档位判定 */
object VideoGate {
    sealed class Verdict {
        object Ok : Verdict()
        data class Deny(val msg: String, val upsell: Boolean) : Verdict()
    }

    /**
     * A paid user counts as free only on the trial tier without trialAsPaid. For example,
     * paid=true, tier "trial" and trialAsPaid=false gives true. The unlimited flag makes every
     * user non-free.
     */
    fun isFree(cfg: VideoCfg, tier: String, paid: Boolean): Boolean =
        !cfg.unlimited && !(paid && (tier != "trial" || cfg.trialAsPaid))

    /**
     * Matches the host exactly or as a subdomain: the entry "a.com" blocks "a.com" and "m.a.com"
     * but not "ba.com".
     */
    fun siteBlocked(cfg: VideoCfg, host: String?): Boolean {
        val h = (host ?: "").lowercase()
        return cfg.blockSites.any { h == it || h.endsWith(".$it") }
    }

    fun canStart(
        cfg: VideoCfg, tier: String, paid: Boolean,
        todayCount: Int, savedCount: Int, host: String?,
    ): Verdict {
        if (!cfg.enabled) return Verdict.Deny("下载视频功能暂时关闭", false)
        if (siteBlocked(cfg, host)) return Verdict.Deny("这个网站暂不支持下载", false)
        if (isFree(cfg, tier, paid)) {
            if (cfg.freeDaily <= 0)
                return Verdict.Deny("下载视频是 VPN 会员功能", true)
            if (todayCount >= cfg.freeDaily)
                return Verdict.Deny("免费版每天可下载 ${cfg.freeDaily} 个视频，今天已用完。升级 VPN 会员不限次数", true)
            // Holds only when freeMaxSaved is at least 1 and no more than savedCount, so 0 turns
            // the cap off. With a cap of 5, the fifth saved video already blocks the next one.
            if (cfg.freeMaxSaved in 1..savedCount)
                return Verdict.Deny("免费版最多保存 ${cfg.freeMaxSaved} 个视频，请先删除旧的，或升级 VPN 会员不限数量", true)
        } else if (!cfg.unlimited && cfg.paidDaily > 0 && todayCount >= cfg.paidDaily) {
            return Verdict.Deny("今天下载次数已达上限（${cfg.paidDaily} 个），明天再来", false)
        }
        return Verdict.Ok
    }

    // ── 直播录制 ──
    fun liveCanStart(
        cfg: VideoCfg, tier: String, paid: Boolean,
        todayLive: Int, savedCount: Int, host: String?,
    ): Verdict {
        // Needs both switches on, then mirrors canStart with the live quotas; the saved-count cap
        // is the same one downloads use.
        if (!(cfg.enabled && cfg.liveEnabled)) return Verdict.Deny("直播录制功能暂时关闭", false)
        if (siteBlocked(cfg, host)) return Verdict.Deny("这个网站暂不支持录制", false)
        if (isFree(cfg, tier, paid)) {
            if (cfg.liveFreeDaily <= 0)
                return Verdict.Deny("录制直播是 VPN 会员功能", true)
            if (todayLive >= cfg.liveFreeDaily)
                return Verdict.Deny("免费版每天可录制直播 ${cfg.liveFreeDaily} 次，今天已用完。升级 VPN 会员不限次数、不限时长", true)
            if (cfg.freeMaxSaved in 1..savedCount)
                return Verdict.Deny("免费版最多保存 ${cfg.freeMaxSaved} 个视频，请先删除旧的，或升级 VPN 会员不限数量", true)
        } else if (!cfg.unlimited && cfg.livePaidDaily > 0 && todayLive >= cfg.livePaidDaily) {
            return Verdict.Deny("今天录制次数已达上限（${cfg.livePaidDaily} 次），明天再来", false)
        }
        return Verdict.Ok
    }

    /** 单次上限秒：0=不限 */
    fun liveMaxSec(cfg: VideoCfg, tier: String, paid: Boolean): Int =
        if (cfg.unlimited) 0 else (if (isFree(cfg, tier, paid)) cfg.liveFreeMaxMin else cfg.livePaidMaxMin) * 60

    /** 直播录制画质高度上限：免费版按配置，其余 4320 */
    fun liveMaxH(cfg: VideoCfg, tier: String, paid: Boolean): Int =
        if (!cfg.unlimited && isFree(cfg, tier, paid)) cfg.liveFreeMaxH else 4320

    /** 页面录制码率：非会员较低 */
    fun pageRecBps(cfg: VideoCfg, tier: String, paid: Boolean): Int =
        if (!paid && !cfg.unlimited && isFree(cfg, tier, paid)) 1_500_000 else 4_000_000

    /** 默认清晰度上限：免费 720p / 会员 1080p */
    fun defaultQualityH(cfg: VideoCfg, tier: String, paid: Boolean): Int =
        if (!cfg.unlimited && isFree(cfg, tier, paid)) 720 else 1080

    fun liveLimitMsg(cfg: VideoCfg) =
        "免费版每次最多录制 ${cfg.liveFreeMaxMin} 分钟，已自动停止并保存到「下载与视频」。升级 VPN 会员不限时长、画质最高"

    // ── 单个视频体积 ──
    fun tooBig(cfg: VideoCfg, tier: String, paid: Boolean, bytes: Long): Boolean =
        isFree(cfg, tier, paid) && cfg.freeMaxMb > 0 && bytes > cfg.freeMaxMb.toLong() * 1024 * 1024

    fun bigMsg(cfg: VideoCfg) =
        "免费版单个视频最大 ${cfg.freeMaxMb} MB，请选较低画质，或升级 VPN 会员不限大小"

    // ── 分享链接 ──
    /** 拼发给别人的分享链接，邀请码填入 {code} 占位 */
    fun shareLink(cfg: VideoCfg, code: String?): String {
        if (cfg.shareLink.isEmpty()) return ""
        // Only 1 to 32 letters, digits, underscores or hyphens are substituted; any other code is
        // treated as absent.
        if (!code.isNullOrEmpty() && code.matches(Regex("[A-Za-z0-9_-]{1,32}"))) {
            return cfg.shareLink.replace("{code}", code)
        }
        // 无有效邀请码：去掉 {code} 占位
        var s = cfg.shareLink.replace(Regex("[?&]sub=\\{code\\}"), "").replace("{code}", "")
        if (!s.contains('?') && s.contains('&')) s = s.replaceFirst('&', '?')
        return s
    }

    fun shareText(title: String, page: String, link: String): String {
        // Collapses whitespace runs and keeps at most 80 characters. An empty title drops the
        // title line, and an empty link drops the download line.
        val t = title.trim().replace(Regex("\\s+"), " ").take(80)
        return buildString {
            append("【繁星分享】")
            if (t.isNotEmpty()) append(t).append('\n')
            append(page)
            if (link.isNotEmpty()) append("\n\n用繁星VPN浏览器打开更顺畅，下载：").append(link)
        }
    }
}
