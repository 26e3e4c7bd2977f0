package com.velvavio.browser

/**
 * 会员权益主动复核的**纯决策模块**（零 Android 依赖）。
 *
 * 每小时总数封顶、相邻间隔下限节流。
 *
 * 状态是入参/出参（时间戳历史由调用方持久化传入），本模块只做计算。
 */
object EntitlementRecheck {
    /** 每小时复核总次数上限。 */
    const val MAX_PER_HOUR = 20
    /** 相邻两次复核的最小间隔。 */
    const val MIN_GAP_MS = 10_000L
    private const val HOUR = 3_600_000L

    /** 只保留仍落在最近 1 小时窗内的时间戳。 */
    private fun recent(hist: List<Long>, now: Long): List<Long> =
        hist.filter { (now - it) in 0 until HOUR }

    /**
     * 现在【允许】复核吗？
     * 1) 条数封顶——近 1 小时已满 MAX_PER_HOUR 则一律不跑。
     * 2) cold 时跳过间隔节流（仍受条数封顶）。
     * 3) 否则相邻间隔≥MIN_GAP_MS。
     */
    fun allow(hist: List<Long>, now: Long, cold: Boolean): Boolean {
        // Timestamps later than now fall outside the window and are ignored.
        val r = recent(hist, now)
        if (r.size >= MAX_PER_HOUR) return false
        if (cold) return true
        if (r.isEmpty()) return true
        // Example: last check at 1_000 and now 9_000 gives an 8 s gap, which is below 10 s, so it
        // is denied.
        return now - r.max() >= MIN_GAP_MS
    }

    /** 记录一次复核的时间戳，裁到最近 1 小时，返回新历史（调用方持久化）。 */
    fun record(hist: List<Long>, now: Long): List<Long> {
        // This prunes with the same window as allow, so stored history stays bounded.
        val r = recent(hist, now) + now
        // 历史封顶：最多留 MAX_PER_HOUR 条。
        return if (r.size > MAX_PER_HOUR) r.takeLast(MAX_PER_HOUR) else r
    }

    /**
     * Null input and unparsable items are skipped, giving a shorter or empty history.
     */
    fun parse(s: String?): List<Long> =
        (s ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }

    fun format(h: List<Long>): String = h.joinToString(",")

    /**
     * 当前核心模式是否该跟着权益翻：tier 为 paid 或 trial 时应为 paidMode，
     * 与 paidModeNow 不一致即需切换。
     */
    fun needsCoreSwitch(paidModeNow: Boolean, tier: String): Boolean =
        paidModeNow != (tier == "paid" || tier == "trial")

    /** tier 或 vdl 是否相对上次发生了变化。 */
    fun changed(tierBefore: String, vdlBefore: Boolean, tierAfter: String, vdlAfter: Boolean): Boolean =
        tierBefore != tierAfter || vdlBefore != vdlAfter
}
