/*
 * Handles the system back key: decide picks going back in the page, closing the tab, or arming
 * exit, and press turns two back presses within windowMs into an exit. press and reset share
 * armedAt.
 */
package com.velvavio.browser

import android.os.SystemClock

/** 系统返回键两段退出。
 *  决策顺序：canGoBack → 返回页面；onHome && tabCount<=1 → 退出两段；否则关当前标签。
 *  退出两段：首次返回仅 arm，WINDOW_MS 内再按才判定为退出。 */
class BackExit(private val windowMs: Long = WINDOW_MS, private val clock: () -> Long = { SystemClock.uptimeMillis() }) {
    enum class Action { GO_BACK, CLOSE_TAB, EXIT_ARM }

    // Long.MIN_VALUE marks "not armed".
    private var armedAt = Long.MIN_VALUE

    /** 返回键 → 是否应真正退出。首次按返回 arm 并返回 false，窗口内再按返回 true。 */
    fun press(): Boolean {
        val now = clock()
        // With the default 2000 ms window, a press armed at 1000 exits at 2500 but re-arms at
        // 3100. A clock that went backwards gives a negative gap, so it re-arms too.
        if (armedAt != Long.MIN_VALUE && now - armedAt in 0..windowMs) {
            // Clearing the arm means a third quick press starts a new arm instead of exiting
            // again.
            armedAt = Long.MIN_VALUE
            return true
        }
        armedAt = now
        return false
    }

    /** 解除两段退出 arm，下一次返回键必为首次。 */
    fun reset() { armedAt = Long.MIN_VALUE }

    companion object {
        const val WINDOW_MS = 2000L
        const val HINT = "再按一次退出"

        /** 无法后退时，新标签页、空地址或 about:blank 视为主页。 */
        fun onHome(isNewtab: Boolean, url: String?, canGoBack: Boolean): Boolean {
            if (canGoBack) return false
            return isNewtab || url == BrowserConst.NEWTAB_URL || url.isNullOrEmpty() || url == "about:blank"
        }

        fun decide(canGoBack: Boolean, onHome: Boolean, tabCount: Int) = when {
            canGoBack -> Action.GO_BACK
            onHome && tabCount <= 1 -> Action.EXIT_ARM
            else -> Action.CLOSE_TAB
        }
    }
}
