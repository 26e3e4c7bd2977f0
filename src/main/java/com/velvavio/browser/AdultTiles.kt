package com.velvavio.browser

import org.json.JSONArray
import org.json.JSONObject

object AdultTiles {
    val ICONS = setOf("pornhub","xvideos","xhamster","","youporn","eporner","stripchat","chaturbate","bongacams","livejasmin")

    /** 磁贴可显示 iff: 在 hide 之外 + 明确已过年龄闸 + 非隐身.
     *  ① hide 优先于闸; ② ageOk==false 关; ③ ageOk==null 默认关(未确认不放图); ④ 隐身关. */
    fun visible(ageOk: Boolean?, hide: Collection<String>, incognito: Boolean): Boolean =
        ageOk == true && "adult" !in hide && !incognito

    /** 最多 16 项，仅 https 且有标题；内置图标带 img，其余非 "/" 开头的图标只带 icon 名. */
    fun build(arr: JSONArray, ageOk: Boolean?, hide: Collection<String>, incognito: Boolean): JSONArray {
        val out = JSONArray()
        if (!visible(ageOk, hide, incognito)) return out
        val n = minOf(arr.length(), 16)
        for (i in 0 until n) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url"); val title = o.optString("title")
            if (!url.startsWith("https://") || title.isEmpty()) continue
            val item = JSONObject().put("title", title).put("url", url)
            val ic = o.optString("icon")
            when {
                ic in ICONS -> item.put("img", "$ic.png").put("icon", ic)
                ic.isNotEmpty() && !ic.startsWith("/") -> item.put("icon", ic)
            }
            out.put(item)
        }
        return out
    }
}
