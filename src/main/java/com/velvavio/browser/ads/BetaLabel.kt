/*
 * Decides once whether the installed versionName contains "beta", ignoring case, and only then
 * builds a small label that add pins inside a FrameLayout. on caches the answer in a volatile
 * field; view returns null for non-beta builds or empty text, and add then adds nothing.
 */
package com.velvavio.browser.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Beta 标识：仅在 versionName 含 "beta" 的构建显示。
 * 正式版不显示。
 */
object BetaLabel {

    @Volatile private var cached: Boolean? = null

    fun on(ctx: Context): Boolean = cached ?: run {
        val v = try {
            val pm = ctx.packageManager
            pm.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) { "" }
        val r = v.contains("beta", ignoreCase = true)
        // The answer is cached for the rest of the process, so later calls skip the package
        // lookup.
        cached = r
        r
    }

    /** 返回角标 TextView；非 beta 或 text 为空时返回 null（调用方 addView 前判空）。 */
    fun view(ctx: Context, text: String): TextView? {
        if (!on(ctx) || text.isEmpty()) return null
        return TextView(ctx).apply {
            setText(text)
            textSize = 9f
            setTextColor(Color.BLACK)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#E6FFD54F"))
                cornerRadius = NativeAdRenderer.dp(ctx, 3f).toFloat()
            }
            setPadding(NativeAdRenderer.dp(ctx, 3f), 0, NativeAdRenderer.dp(ctx, 3f), 0)
            // The label never takes clicks or focus, so touches reach the ad beneath it.
            isClickable = false
            isFocusable = false
        }
    }

    /** 把角标贴到容器左下角（默认 BOTTOM|START）。 */
    fun add(parent: FrameLayout, text: String, gravity: Int = Gravity.BOTTOM or Gravity.START) {
        val ctx = parent.context
        val tv = view(ctx, text) ?: return
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity
        ).apply { val m = NativeAdRenderer.dp(ctx, 2f); setMargins(m, m, m, m) }
        parent.addView(tv, lp)
    }
}
