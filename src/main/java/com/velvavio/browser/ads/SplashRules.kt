package com.velvavio.browser.ads

import org.json.JSONObject

/** 原生开屏频控参数读取（带默认值与上下限）。 */
object SplashRules {
    /** min_interval_s（秒），默认 1800，限 0..604800。 */
    fun minInterval(c: JSONObject): Long =
        if (c.has("min_interval_s")) c.optLong("min_interval_s", 1800).coerceIn(0, 604800) else 1800

    /** 每日开屏上限（次），默认 6，限 0..1000。 */
    fun dailyCap(c: JSONObject): Int = if (c.has("daily_cap")) c.optInt("daily_cap", 6).coerceIn(0, 1000) else 6

    /** 首次使用是否开屏，默认否。 */
    fun firstUse(c: JSONObject): Boolean = c.optBoolean("first_use_splash", false)

    /** resume_after_s（秒），默认 1800，限 0..604800。 */
    fun resumeAfter(c: JSONObject): Long =
        if (c.has("resume_after_s")) c.optLong("resume_after_s", 1800).coerceIn(0, 604800) else 1800
}
