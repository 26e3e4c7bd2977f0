/*
 * Pads a view by the window insets each time they are dispatched. This overwrites any padding it
 * already had. The listener returns the insets unconsumed.
 */
package com.velvavio.browser

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * 用 WindowInsetsListener 把 systemBars（+刘海）的 inset 写进 padding；
 * ime=true 时底部 padding 取 max(systemBars, ime)，不被键盘盖。API 30 以下用旧的 systemWindowInset。
 */
object EdgeInsets {
    fun pad(v: View, ime: Boolean = false) {
        v.setOnApplyWindowInsetsListener { view, ins ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val s = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                // With a 48 px nav bar and a 300 px keyboard, bottom is 300. With the keyboard
                // hidden, bottom is 48.
                val bottom = if (ime) maxOf(s.bottom, ins.getInsets(WindowInsets.Type.ime()).bottom) else s.bottom
                view.setPadding(s.left, s.top, s.right, bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
            }
            ins
        }
        // Insets reach only attached views. A detached view waits for attachment, then removes
        // this one-shot listener before requesting insets.
        if (v.isAttachedToWindow) v.requestApplyInsets()
        else v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) { view.removeOnAttachStateChangeListener(this); view.requestApplyInsets() }
            override fun onViewDetachedFromWindow(view: View) {}
        })
    }
}
