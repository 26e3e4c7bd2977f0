/*
 * Serves download documents whose every pool points back at the requesting host, and keeps
 * analytics counts (a uuid set and a relay counter) only in process memory.
 */
package com.velvavio.standin

// 替身：官网下载站（BrowserNet.SITE_BASES、UpdateHub.SITE_BASES、LegalLinks.DEFAULT_BASE）与埋点收集
// （Ana.DEFAULT_PH_HOSTS）。
//   GET  /download/endpoints.json  签名端点文档（kid e1）：各池都指向发问的这台主机；替身自己的密钥签，app 不认
//   GET  /download/update.json     签名更新清单：当前版本、无新包；同样是替身的签名，app 不认
//   GET  /download/app.json        站点信息：legal 三个相对路径（不签名，LegalLinks 只收 https 同源或相对路径）
//   POST {host}/k/batch/           批量事件：按 uuid 去重计数；没有 batch 数组回 400
//   POST {host}/g/c                GA 转发：收 client_id + events，回 204

import org.json.JSONArray
import org.json.JSONObject

object Site {
    private val seen = HashSet<String>()
    private var relayed = 0

    @Synchronized
    fun handle(r: Req): Res? {
        val base = "https://" + (r.header("Host") ?: "").removeSuffix(":443")
        return when ("${r.method} ${r.path}") {
            "GET /download/endpoints.json" -> StandIn.ok(StandIn.signed("e1", JSONObject().put("v", 1).put("app", "velvavio")
                .put("seq", 1).put("expires", StandIn.now() + 7 * 86400).put("browser_rollout_pct", 100)
                .put("browser_api", JSONArray().put(base)).put("ads_api", JSONArray().put(base))
                .put("ads_cdn", JSONArray().put(base)).put("site", JSONArray().put(base)).put("api", JSONArray().put(base))))
            "GET /download/update.json" -> StandIn.ok(StandIn.signed("u1", JSONObject().put("seq", 1)
                .put("expires", StandIn.now() + 86400).put("android", JSONObject().put("version", "1.4.11")
                    .put("min_version", "1.4.11").put("version_code", 1920).put("changelog", ""))))
            "GET /download/app.json" -> StandIn.ok(JSONObject().put("legal", JSONObject()
                .put("terms", "/terms/").put("privacy", "/privacy/").put("ad_policy", "/ad-policy/")))
            "POST /k/batch/" -> {
                val b = r.json?.optJSONArray("batch") ?: return StandIn.err(400, "bad_batch", "缺 batch")
                var n = 0
                for (i in 0 until b.length()) if (seen.add(b.optJSONObject(i)?.optString("uuid").orEmpty())) n++
                StandIn.ok(JSONObject().put("status", 1).put("accepted", n))
            }
            "POST /g/c" -> {
                val j = r.json
                if (j?.optString("client_id").isNullOrEmpty() || j?.optJSONArray("events") == null)
                    StandIn.err(400, "bad_body", "缺 client_id 或 events")
                else { relayed += j.getJSONArray("events").length(); Res(204, ByteArray(0)) }
            }
            else -> null
        }
    }
}
