package com.velvavio.browser

import android.content.Context
import android.graphics.Color

/**
 * Light / Dark / System theme mode, read from the "theme" key of the "ycb_ui" preferences,
 * plus the colour palette for each theme.
 */
object UiTheme {
  const val SYSTEM = "system"
  const val LIGHT = "light"
  const val DARK = "dark"

  /** Visible labels, in display order. */
  val LABELS: LinkedHashMap<String, String> = linkedMapOf(
    SYSTEM to "跟随系统",
    LIGHT to "浅色",
    DARK to "深色",
  )

  /** Normalise any stored value; anything not in {system, light, dark} falls back to "system". */
  fun normalize(raw: Any?): String {
    // Null or non-String values give "system"; trimming and lowercasing accept input such as "
    // Dark ".
    val s = (raw as? String)?.trim()?.lowercase() ?: return SYSTEM
    return if (s == SYSTEM || s == LIGHT || s == DARK) s else SYSTEM
  }

  /** The user's chosen mode (defaults to "system"). Never throws. */
  fun mode(ctx: Context): String {
    return try {
      // Reads through the all map rather than getString, so a non-String value stored under
      // "theme" reaches normalize instead of throwing ClassCastException.
      normalize(ctx.getSharedPreferences("ycb_ui", Context.MODE_PRIVATE).all["theme"])
    } catch (_: Throwable) {
      SYSTEM
    }
  }

  /** Effective dark decision: dark | light -> forced; system -> follows the given OS night flag. */
  fun resolveDark(mode: String, systemNight: Boolean): Boolean {
    // Normalising again means an unknown mode string follows the OS flag, as "system" does.
    return when (normalize(mode)) {
      DARK -> true
      LIGHT -> false
      else -> systemNight
    }
  }

  /** Reads the OS night flag from the context's configuration. Never throws. */
  fun systemNight(ctx: Context): Boolean {
    // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
    // both yield light.
    return try {
      (ctx.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
        android.content.res.Configuration.UI_MODE_NIGHT_YES
    } catch (_: Throwable) {
      false
    }
  }

  /** Effective dark decision for a Context (combines the stored mode + the OS night flag). */
  fun isDark(ctx: Context): Boolean = resolveDark(mode(ctx), systemNight(ctx))

  /** All colour tokens for one theme. */
  class Pal(val dark: Boolean) {
    val bg: Int = if (dark) Color.parseColor("#202124") else Color.WHITE
    val surface: Int = Color.parseColor(if (dark) "#303134" else "#F1F3F4")
    val bar: Int = Color.parseColor(if (dark) "#292A2D" else "#FAFAFA")
    val text: Int = if (dark) Color.parseColor("#E8EAED") else Color.parseColor("#1D2328")
    val sub: Int = Color.parseColor(if (dark) "#9AA0A6" else "#5F6B74")
    val hint: Int = Color.parseColor(if (dark) "#80868B" else "#8A949C")
    val icon: Int = Color.parseColor(if (dark) "#E8EAED" else "#333333")
    val green: Int = Color.parseColor(if (dark) "#3DBE6E" else "#1A9A4B")
    val pillBg: Int = Color.parseColor(if (dark) "#1E3A28" else "#E9F6EE")
    val noticeBg: Int = Color.parseColor(if (dark) "#3D3420" else "#FFF6E0")
    val noticeText: Int = Color.parseColor(if (dark) "#F2D58A" else "#7A5A00")
  }
}
