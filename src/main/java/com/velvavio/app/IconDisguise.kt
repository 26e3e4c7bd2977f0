package com.velvavio.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velvavio.browser.Brand
import org.json.JSONArray
import org.json.JSONObject

/**
 * 图标伪装：启用 <包名>.icon.* 里的一个别名（Brand 读它们），默认入口别名 .icon.Default 同时停用；
 * "default" 恢复原图标。伪装时通知用别名的大图标、标题不带品牌名。
 */
object IconDisguise {
    private class Alias(val id: String, val suffix: String, val label: Int, val icon: Int)
    private val ALIASES = listOf(
        Alias("calc", ".icon.Calc", R.string.icon_calc, R.mipmap.ic_launcher_calc),
        Alias("weather", ".icon.Weather", R.string.icon_weather, R.mipmap.ic_launcher_weather),
        Alias("notes", ".icon.Notes", R.string.icon_notes, R.mipmap.ic_launcher_notes),
    )

    private fun cn(ctx: Context, a: Alias) = ComponentName(ctx, ctx.packageName + a.suffix)

    private fun current(ctx: Context): Alias? = ALIASES.firstOrNull {
        ctx.packageManager.getComponentEnabledSetting(cn(ctx, it)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    fun disguised(ctx: Context): Boolean = Brand.disguised(ctx)

    /** [{id,label,on}]，首项为默认图标。 */
    fun list(ctx: Context): JSONArray {
        val cur = current(ctx)
        val out = JSONArray().put(JSONObject().put("id", "default").put("label", Brand.PRODUCT).put("on", cur == null))
        ALIASES.forEach { out.put(JSONObject().put("id", it.id).put("label", ctx.getString(it.label)).put("on", it == cur)) }
        return out
    }

    fun set(ctx: Context, id: String) {
        val sel = ALIASES.firstOrNull { it.id == id }
        require(sel != null || id == "default") { "unknown icon $id" }
        val pm = ctx.packageManager
        // 先启用新入口再停用旧的，桌面上不会一时没有图标
        sel?.let { pm.setComponentEnabledSetting(cn(ctx, it), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP) }
        pm.setComponentEnabledSetting(ComponentName(ctx, ctx.packageName + ".icon.Default"),
            if (sel == null) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP)
        ALIASES.filter { it != sel }.forEach {
            pm.setComponentEnabledSetting(cn(ctx, it), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        }
        ctx.getSharedPreferences("yc", Context.MODE_PRIVATE).edit().putString("icon", id).apply()
    }

    /** 启动时对齐：从别名启动而别名状态与记录的选择不符（如更新后被重置），按记录重设。 */
    fun syncBrand(ctx: Context, launchedClassName: String?) {
        val want = ctx.getSharedPreferences("yc", Context.MODE_PRIVATE).getString("icon", null) ?: return
        val launched = ALIASES.firstOrNull { launchedClassName == ctx.packageName + it.suffix }?.id ?: "default"
        if (launched != want || (current(ctx)?.id ?: "default") != want) set(ctx, want)
    }

    fun notifLargeIcon(ctx: Context): Bitmap? =
        current(ctx)?.let { BitmapFactory.decodeResource(ctx.resources, it.icon) }

    /** 通知标题前缀：伪装时为空。 */
    fun brandPrefix(ctx: Context): String = if (disguised(ctx)) "" else Brand.PRODUCT + " "
}
