/*
 * Builds a clickable address-bar strip with a shield icon centred over a small spinner, followed
 * by a bold one-line label, and restyles every part from one connection state. The constructor
 * lays out the views, then calls set with OFF so the widget never shows half-configured. After
 * that, callers drive it only through set. The dark flag, fixed at construction, picks one of two
 * palettes.
 */
package com.velvavio.browser

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Address-bar VPN indicator: the state sets icon, text and rounded background together in one call.
 */
class VpnShieldView(ctx: Context, private val dark: Boolean, private val dp: (Float) -> Int) {

    val GREEN  = Color.parseColor("#1A9A4B")
    val GREEN2 = Color.parseColor("#43C46A")
    private val GREY   = Color.parseColor("#8A9199")
    private val ORANGE = Color.parseColor("#F29900")

    val view = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6f), 0, dp(9f), 0)
        isClickable = true; isLongClickable = true
    }
    private val icon = ImageView(ctx)
    private val ring = ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall).apply {
        isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(ORANGE); visibility = View.GONE
    }
    private val label = TextView(ctx).apply {
        textSize = 12f; typeface = Typeface.DEFAULT_BOLD; isSingleLine = true; includeFontPadding = false
    }
    /**
     * Readable from outside, but changed only through set, so it always matches what is drawn.
     */
    var state: VpnShieldText.St = VpnShieldText.St.OFF; private set

    init {
        view.addView(FrameLayout(ctx).apply {
            // The spinner and the container are both 24dp, and the 17dp icon is centred inside
            // them, so the spinner ring surrounds the icon.
            addView(ring, FrameLayout.LayoutParams(dp(24f), dp(24f), Gravity.CENTER))
            addView(icon, FrameLayout.LayoutParams(dp(17f), dp(17f), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(24f), dp(24f)))
        view.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(3f) })
        set(VpnShieldText.St.OFF, "", false)
    }

    /**
     * Every branch assigns both col and bg, so adding a value to St will not compile until this
     * when gains a branch for it.
     */
    fun set(st: VpnShieldText.St, name: String, disguised: Boolean) {
        state = st
        label.text = VpnShieldText.label(st, name)
        view.contentDescription = VpnShieldText.desc(st, disguised)
        val col: Int; val bg: Int
        when (st) {
            VpnShieldText.St.ON -> {
                // The icon view is reused across states, so the tint left by CONNECTING or OFF
                // must be cleared, or the ON drawable would keep it.
                icon.setImageResource(R.drawable.ycb_ic_shield_on); icon.clearColorFilter()
                bg = if (dark) Color.parseColor("#1E3A28") else Color.parseColor("#E3F4E9")
                col = if (dark) Color.parseColor("#9FE3B8") else GREEN
            }
            VpnShieldText.St.CONNECTING -> {
                icon.setImageResource(R.drawable.ycb_ic_shield_off); icon.setColorFilter(ORANGE)
                bg = if (dark) Color.parseColor("#3A2E14") else Color.parseColor("#FFF4E0")
                col = if (dark) Color.parseColor("#FFC766") else Color.parseColor("#B26A00")
            }
            VpnShieldText.St.OFF -> {
                icon.setImageResource(R.drawable.ycb_ic_shield_off); icon.setColorFilter(GREY)
                bg = if (dark) Color.parseColor("#3A3B40") else Color.parseColor("#E9ECEE")
                col = if (dark) Color.parseColor("#B8BDC2") else Color.parseColor("#6B737A")
            }
        }
        ring.visibility = if (st == VpnShieldText.St.CONNECTING) View.VISIBLE else View.GONE
        label.setTextColor(col)
        // A new drawable is built on each call, so no background state carries over from the
        // previous state.
        view.background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(15f).toFloat() }
    }
}
