/*
 * Orders exit records by ascending timestamp, so the oldest exit comes first.
 */
package com.velvavio.browser

import android.app.ApplicationExitInfo

// 按退出时间从早到晚排序
internal class ExitInfoTimeComparator : Comparator<ApplicationExitInfo> {
    override fun compare(a: ApplicationExitInfo, b: ApplicationExitInfo): Int =
        compareValues(a.timestamp, b.timestamp)
}
