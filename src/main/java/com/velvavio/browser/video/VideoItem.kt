/*
 * Wraps one download task's JSONObject so that every property reads or writes m directly. Setters
 * change the shared object, and reading tracks inserts an empty array when none exists.
 */
package com.velvavio.browser.video

import org.json.JSONArray
import org.json.JSONObject

/** 1 个下载任务对象包装，字段直接读写 JSON */
class VideoItem(val id: String, val m: JSONObject) {
    var title: String
        get() = m.optString("title");             set(v) { m.put("title", v) }
    val site: String        get() = m.optString("site")
    val page: String        get() = m.optString("page")
    val kind: String        get() = m.optString("kind")
    var state: String       get() = m.optString("state", "queued"); set(v) { m.put("state", v) }
    var error: String       get() = m.optString("error"); set(v) { m.put("error", v) }
    var done: Long          get() = m.optLong("done");    set(v) { m.put("done", v) }
    /**
     * Defaults to -1 when the field is absent, which marks an unknown size that pct reports as -1.
     */
    var total: Long         get() = m.optLong("total", -1); set(v) { m.put("total", v) }
    val created: Long       get() = m.optLong("created")
    val quality: String     get() = m.optString("q")
    /** 没有时建一个空数组写回 */
    val tracks: JSONArray   get() = m.optJSONArray("tracks") ?: JSONArray().also { m.put("tracks", it) }
    val play: JSONObject?   get() = m.optJSONObject("play")

    val finished get() = state == "done"
    val active   get() = state == "queued" || state == "running"
    /** 进度百分比 0-100；未知总大小返 -1 */
    val pct get() = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else -1
}
