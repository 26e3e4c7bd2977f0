/*
 * Holds the video extraction and live recording limits read from a JSON config object. The
 * constructor defaults serve both as the values for a missing config and as the fallback for each
 * missing field. Parsing goes through from(), which clamps the numeric limits into fixed ranges
 * before any caller reads them.
 */
package com.velvavio.browser.video

import org.json.JSONArray
import org.json.JSONObject

/**
 * 视频提取配置。
 * 解析：缺字段回落默认值；block_sites 转小写并丢弃空项；
 * share_link 仅收 https（空串保留，其余回落默认）；
 * yt_clients 原样透传。
 */
data class VideoCfg(
    val enabled: Boolean = true,
    val shareEnabled: Boolean = true,
    val freeDaily: Int = 2,
    val freeMaxSaved: Int = 5,
    val freeMaxMb: Int = 500,
    val paidDaily: Int = 0,
    val trialAsPaid: Boolean = false,
    val maxConcurrent: Int = 2,
    val shareLink: String = "https://app.example/download/?src=share&sub={code}",
    val ytClients: JSONArray? = null,
    val extractV: Int = 0,
    val extractJs: String = "",
    val blockSites: List<String> = emptyList(),
    // —— 直播录制
    val liveEnabled: Boolean = true,
    val liveFreeMaxMin: Int = 10,
    val liveFreeDaily: Int = 1,
    val liveFreeMaxH: Int = 480,
    val livePaidMaxMin: Int = 0,
    val livePaidDaily: Int = 0,
    val liveReconnect: Int = 3,
    val unlimited: Boolean = false,
) {
    companion object {
        /**
         * Keys not listed below are ignored. unlimited is never read here, so a parsed config
         * always has it false.
         */
        fun from(j: JSONObject?): VideoCfg {
            // A null object and an empty object both end up as the plain defaults.
            if (j == null) return VideoCfg()
            // d supplies each fallback, so the defaults live only in the constructor; extractV and
            // extractJs use their own literals instead.
            val d = VideoCfg()
            // bs is null when the key is missing or not an array, and the length-0 range then
            // gives an empty list.
            val bs = j.optJSONArray("block_sites")
            return VideoCfg(
                enabled = j.optBoolean("enabled", d.enabled),
                shareEnabled = j.optBoolean("share_enabled", d.shareEnabled),
                freeDaily = j.optInt("free_daily", d.freeDaily).coerceAtLeast(0),
                freeMaxSaved = j.optInt("free_max_saved", d.freeMaxSaved).coerceAtLeast(0),
                freeMaxMb = j.optInt("free_max_mb", d.freeMaxMb).coerceAtLeast(0),
                paidDaily = j.optInt("paid_daily", d.paidDaily).coerceAtLeast(0),
                trialAsPaid = j.optBoolean("trial_as_paid", d.trialAsPaid),
                maxConcurrent = j.optInt("max_concurrent", d.maxConcurrent).coerceIn(1, 4),
                shareLink = j.optString("share_link", d.shareLink).let { if (it.isEmpty() || it.startsWith("https://")) it else d.shareLink },
                ytClients = j.optJSONArray("yt_clients"),
                extractV = j.optInt("extract_v", 0),
                extractJs = j.optString("extract_js", ""),
                blockSites = (0 until (bs?.length() ?: 0)).mapNotNull { bs?.optString(it)?.lowercase()?.takeIf { s -> s.isNotEmpty() } },
                liveEnabled = j.optBoolean("live_enabled", d.liveEnabled),
                liveFreeMaxMin = j.optInt("live_free_max_min", d.liveFreeMaxMin).coerceAtLeast(0),
                liveFreeDaily = j.optInt("live_free_daily", d.liveFreeDaily).coerceAtLeast(0),
                liveFreeMaxH = j.optInt("live_free_max_h", d.liveFreeMaxH).coerceIn(144, 4320),
                livePaidMaxMin = j.optInt("live_paid_max_min", d.livePaidMaxMin).coerceAtLeast(0),
                livePaidDaily = j.optInt("live_paid_daily", d.livePaidDaily).coerceAtLeast(0),
                liveReconnect = j.optInt("live_reconnect", d.liveReconnect).coerceIn(0, 10),
            )
        }
    }
}
