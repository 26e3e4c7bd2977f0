/*
 * Keeps a per-account test switch that makes the app treat the user as paid. init() supplies the
 * context for the stored flag, and user is the last synced login. on() requires both the stored
 * flag and a match between user and target.
 */
package com.velvavio.browser

import android.content.Context
import android.content.SharedPreferences

/** 「测试：付费VIP」开关。仅当登录邮箱与目标账号匹配时显示；开启后账号按付费用户处理。
 *  其它账号此开关隐藏且恒关；目标账号为空时开关对所有用户隐藏。*/
object TestVip {
    const val LABEL = "测试：付费VIP"

    @Volatile internal var testTarget: String? = null

    /** 测试目标账号；未设置时为空字符串。*/
    val target: String get() = testTarget ?: ""

    @Volatile var user: String? = null // 最近一次同步到的登录邮箱

    /** 这个登录邮箱是不是测试目标（取 @ 前的账号部分，大小写不敏感比较）。*/
    fun matches(u: String?, t: String = target): Boolean {
        if (t.isEmpty() || u.isNullOrBlank()) return false
        // Compares only the trimmed part before '@', ignoring case. A blank login or an empty
        // target never matches.
        return u.trim().substringBefore('@').equals(t, ignoreCase = true)
    }

    val visible: Boolean get() = matches(user)

    @Volatile private var ctx: Context? = null

    fun init(c: Context) { ctx = c.applicationContext }
    private fun prefs(): SharedPreferences? = ctx?.getSharedPreferences("yc_test_vip", Context.MODE_PRIVATE)

    /** 开关是否生效：既开着、账号又对上。*/
    fun on(): Boolean = visible && (prefs()?.getBoolean("on", false) ?: false)
    /**
     * Writes only the stored flag, so set(true) has no effect while the user does not match.
     * Before init() it does nothing.
     */
    fun set(v: Boolean) { prefs()?.edit()?.putBoolean("on", v)?.apply() }

    /** 付费语义折叠点：开关开时强制按付费处理。*/
    fun tier(real: String): String = if (on()) "paid" else real
    fun paid(real: Boolean): Boolean = on() || real
}
