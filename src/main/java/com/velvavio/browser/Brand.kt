/*
 * Picks the displayed product name: the branded name normally, or a generic browser name once any
 * disguise alias component is enabled.
 */
package com.velvavio.browser

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * 产品名 —— 默认「野草VPN浏览器」；启用任一伪装别名组件时改用通用名。
 */
object Brand {
    const val PRODUCT = "野草VPN浏览器"

    // 伪装用的别名组件（包名 + 后缀）
    private val DISGUISE = listOf(".icon.Calc", ".icon.Weather", ".icon.Notes")

    /** 任一伪装别名组件已启用即视为伪装；查询失败按未伪装处理 */
    fun disguised(ctx: Context): Boolean = try {
        val pm = ctx.packageManager
        DISGUISE.any {
            // Only an explicitly ENABLED state counts; the manifest-default state does not.
            pm.getComponentEnabledSetting(ComponentName(ctx, ctx.packageName + it)) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
    } catch (_: Exception) {
        false
    }

    fun name(ctx: Context): String {
        return if (disguised(ctx)) "浏览器" else PRODUCT
    }
}
