/*
 * grant changes nothing on the SurfaceView and returns a fixed string.
 */
package com.velvavio.browser.ads

import android.view.SurfaceView

object EmbeddedFocus {

    /** 焦点交接已停用，恒返回 "disabled"。 */
    fun grant(sv: SurfaceView, allowRefocus: Boolean = true): String {
        return "disabled"
    }
}
