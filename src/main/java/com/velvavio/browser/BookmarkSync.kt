package com.velvavio.browser

/**
 * 书签云同步的纯逻辑（无 Android 依赖）。
 * 以书签 URL 为键的三方(本地/服务器/上次同步基线)合并：
 *
 *   新增并集 —— 任一端新增（含双方都新增）都保留，同 URL 以本地为准；
 *   删除不复活 —— base 有而某一端现在没有 → 该端在基线后删过，结果中不再保留；
 *   结果按 ts 从新到旧排序，最多取 max 条。
 */
object BookmarkSync {
    /** 可同步的书签地址：http(s) + ≤2048 + 无空白。 */
    fun syncable(u: String): Boolean {
        return u.length <= 2048 &&
            (u.startsWith("https://") || u.startsWith("http://")) &&
            u.none { it == ' ' || it == '\n' || it == '\r' || it == '\t' }
    }

    data class Bm(val u: String, val t: String, val ts: Long)

    fun merge(
        local: List<Bm>, server: List<Bm>, base: Set<String>, max: Int = 2000,
    ): List<Bm> {
        val localByUrl = local.associateBy { it.u }
        val serverByUrl = server.associateBy { it.u }
        // 删除方向：base 有而对端现在没有 → 那端在基线后删过，删除不复活
        val localDeleted = base.filter { it !in localByUrl }.toSet()
        val serverDeleted = base.filter { it !in serverByUrl }.toSet()
        val m = LinkedHashMap<String, Bm>()
        for ((url, b) in serverByUrl) {       // 服务器侧先写
            if (url !in localDeleted && url !in serverDeleted) m[url] = b
        }
        /**
         * Runs after the server pass, so for the same URL the local title and ts overwrite the
         * server copy.
         */
        for ((url, b) in localByUrl) {        // 本地侧后写，同 URL 以本地为准
            if (url !in serverDeleted && url !in localDeleted) m[url] = b
        }
        /**
         * Sorting comes before take, so the max newest entries survive; a max of zero yields an
         * empty list.
         */
        return m.values.sortedByDescending { it.ts }.take(max)
    }
}
