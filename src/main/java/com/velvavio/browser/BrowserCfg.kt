/*
 * Holds the browser's dynamic configuration, which open builds by verifying the signed envelope
 * with the B1 keys and checking kind, version, expiry and sequence, then reading each field with a
 * fallback for missing ones. fallback supplies a zero-sequence default when no configuration can
 * be used, and slot gives callers a non-null object for each named slot.
 */
package com.velvavio.browser

import com.velvavio.browser.crypto.Signed
import org.json.JSONArray
import org.json.JSONObject

// 浏览器动态配置（B1 密钥签名）
class BrowserCfg(
    val seq: Long,
    val cnDirect: Boolean,
    val tiles: JSONArray,
    val tilesAdSlots: Int,
    val upsell: JSONObject,
    val slots: JSONObject,
    val prefs: JSONArray,       // [{key:"adult",label:"隐藏成人广告"}, ...]
    val blocklistVer: String,
    val checkin: JSONObject? = null,
    val dataSaver: JSONObject? = null,
    val bookmarkSync: JSONObject? = null,
    val adultTiles: JSONArray = JSONArray(),
    val videoDl: JSONObject? = null,
) {
    companion object {
        // 验签后校验类型、有效期与版本号（seq 不得回滚）
        fun open(signed: JSONObject, nowSec: Long, maxSeq: Long): BrowserCfg {
            val c = Signed.open(signed, BrowserConst.B1_KEYS).payload
            if (c.optInt("v") != 1 || c.optString("kind") != "browser_config") {
                throw SecurityException("设置类型不符")
            }
            // An expires equal to nowSec already counts as expired; a missing expires reads as 0
            // and is rejected for any non-negative nowSec.
            if (c.optLong("expires") <= nowSec) throw SecurityException("设置已过期")
            // An equal seq passes, so re-applying the same config works; e.g. with maxSeq 5, seq 5
            // or 6 is accepted and 4 is rejected.
            if (c.optLong("seq") < maxSeq) throw SecurityException("设置版本回滚")
            val prefs = c.optJSONArray("prefs") ?: defaultPrefs()
            return BrowserCfg(
                c.optLong("seq"),
                c.optBoolean("cn_direct", true),
                c.optJSONArray("tiles") ?: JSONArray(),
                c.optInt("tiles_ad_slots", 3),
                c.optJSONObject("upsell") ?: JSONObject(),
                c.optJSONObject("slots") ?: JSONObject(),
                prefs,
                c.optString("blocklist_ver"),
                checkin = c.optJSONObject("checkin"),
                dataSaver = c.optJSONObject("data_saver"),
                bookmarkSync = c.optJSONObject("bookmark_sync"),
                adultTiles = c.optJSONArray("adult_tiles") ?: JSONArray(),
                videoDl = c.optJSONObject("video_dl"),
            )
        }

        fun defaultPrefs(): JSONArray = JSONArray()
            .put(JSONObject().put("key", "adult").put("label", "隐藏成人广告"))
            .put(JSONObject().put("key", "gambling").put("label", "隐藏博彩广告"))

        // 无可用配置时的默认值
        fun fallback(): BrowserCfg = BrowserCfg(
            0, true, JSONArray(), 3, JSONObject(), JSONObject(),
            defaultPrefs(),
            "",
        )
    }

    /**
     * A missing slot yields a fresh empty object, so callers can read keys without null checks.
     */
    fun slot(name: String): JSONObject = slots.optJSONObject(name) ?: JSONObject()
}
