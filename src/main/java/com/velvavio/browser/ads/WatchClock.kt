/*
 * Counts visible viewing time toward minViewMs. Time comes either from caller-supplied elapsed
 * time or from forward moves of the video position. Those moves are measured against lastPos,
 * which rebase resets and onVideoCompleted reads.
 */
package com.velvavio.browser.ads

/** 可见播放秒表：只在可见时计时。 */
class WatchClock(private val minViewMs: Long) {
    var watchedMs = 0L; private set
    private var lastPos = -1L
    val done: Boolean get() = watchedMs >= minViewMs

    fun addVisible(elapsedMs: Long) { if (elapsedMs > 0) watchedMs += elapsedMs }

    fun onVideoPos(pos: Long, elapsedMs: Long, visible: Boolean) {
        if (pos < 0) return
        // 相对上一位置的位移：正向、不超过 elapsed+1.5s 容差且可见 → 计入
        val d = pos - lastPos
        // The first position only sets a baseline. For example, lastPos 10000, pos 11000 and
        // elapsed 1000 add 1000, but a 30000 jump is skipped.
        if (visible && lastPos >= 0 && d > 0 && d <= elapsedMs + 1500) watchedMs += d
        lastPos = pos
    }

    /** 只重置基线，不计位移。 */
    fun rebase(pos: Long) { lastPos = pos }

    /** 播完：末位接近 duration 且已看接近全长 → 记满。 */
    fun onVideoCompleted(durationMs: Long) {
        if (durationMs <= 0) return
        if (lastPos >= durationMs - 1500 && watchedMs >= durationMs - 3000) watchedMs = maxOf(watchedMs, minViewMs)
    }

    /**
     * Rounds up: minViewMs 30000 with watched 28500 gives 2.
     */
    fun leftSeconds(): Int = (((minViewMs - watchedMs) + 999) / 1000).toInt().coerceAtLeast(0)
}
