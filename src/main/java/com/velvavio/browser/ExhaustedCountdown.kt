/*
 * Updates the quota-exhausted text with the time left until reset and reposts itself every second
 * until the reset passes, then refreshes the quota on the io executor.
 */
package com.velvavio.browser

import android.widget.TextView
import java.util.Locale

// 额度用尽时的倒计时，每秒刷新一次
internal class ExhaustedCountdown(
    private val q: Quota?, private val activity: BrowserActivity, private val tv: TextView,
) : Runnable {
    override fun run() {
        // Seconds; e.g. 3725 shows 01:02:05.
        val left = (q?.resetAt ?: 0) - activity.now()
        tv.text = if (left > 0) {
            "明天 00:00 自动恢复 · 还剩 %02d:%02d:%02d".format(Locale.ROOT, left / 3600, left / 60 % 60, left % 60)
        } else {
            "明天 00:00 自动恢复"
        }
        if (left <= 0 && q != null && q.resetAt > 0) {
            activity.io.execute { activity.refreshQuota() }  // 倒计时到零后重新拉取额度，不再继续计时
        } else {
            activity.main.postDelayed(this, 1000)
        }
    }
}
