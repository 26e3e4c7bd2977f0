/*
 * Holds one day's usage quota from a server JSON object, plus views derived from it. parse maps
 * each key to a field, falling back to defaults when keys are missing. total and low are
 * recomputed on each read from limit, bonus, remaining and exhausted. hourPassActive compares the
 * pass expiry with a time the caller supplies, which must be in the same unit as until.
 */
package com.velvavio.browser

import org.json.JSONObject

/** 配额模型。 */
data class Quota(
    val limit: Long,          // 日免费额度
    val bonus: Long,          // 奖励额度
    val used: Long,           // 今日已用
    val remaining: Long,      // 今日剩余
    val exhausted: Boolean,   // 服务端判定额度已耗尽
    val resetAt: Long,        // 额度重置时刻
    val hourPassUntil: Long,  // 小时券到期时刻；0=无
    val hourPassCap: Long,    // 小时券额度
    val hourPassUsed: Long,   // 小时券已用
    val rewardsToday: Int,    // 今日已领奖励次数
    val rewardsMax: Int,      // 每日奖励次数上限
    val rewardMb: Int = 100,  // 每次奖励额度（MB）
) {
    /** 今日总额度（免费 + 奖励）。 */
    val total: Long get() = limit + bonus
    /** 未耗尽且剩余不超过总额度的 20%。 */
    val low: Boolean get() = !exhausted && total > 0 && remaining * 5 <= total
    /**
     * The comparison is strict, so a pass whose until equals nowSec already counts as expired. The
     * value 0 (no pass) is inactive for any nowSec of 0 or above.
     */
    fun hourPassActive(nowSec: Long): Boolean = hourPassUntil > nowSec

    companion object {
        /** 解析 quota JSON；null → null。缺键当 0（rewards_max 缺省 5，reward_mb 缺省或非正时取 100）。 */
        fun parse(q: JSONObject?): Quota? {
            // A missing object yields null rather than a zeroed Quota, so callers can tell "no
            // data" apart from "zero quota".
            if (q == null) return null
            // optJSONObject gives null when hour_pass is absent or not an object, so the three
            // pass fields then fall back to 0.
            val hp = q.optJSONObject("hour_pass")
            // For rewardMb, a value of 0 or -5 fails takeIf and becomes 100.
            return Quota(
                limit = q.optLong("limit"),
                bonus = q.optLong("bonus"),
                used = q.optLong("used"),
                remaining = q.optLong("remaining"),
                exhausted = q.optBoolean("exhausted"),
                resetAt = q.optLong("reset_at"),
                hourPassUntil = hp?.optLong("until") ?: 0,
                hourPassCap = hp?.optLong("cap") ?: 0,
                hourPassUsed = hp?.optLong("used") ?: 0,
                rewardsToday = q.optInt("rewards_today"),
                rewardsMax = q.optInt("rewards_max", 5),
                rewardMb = q.optInt("reward_mb", 100).takeIf { x -> x > 0 } ?: 100,
            )
        }
    }
}
