/*
 * Picks one usable VLESS node from a JSON list and builds a proxy outbound object from it. pick
 * drops entries without a host or a positive port, then uses an explicit key if one is given.
 * Failing that it takes the lowest positive delay, then the last node, then the first entry. It
 * hands the node to outbound and attaches a _yc record of the choice. outbound maps the node's
 * transport and security fields onto stream settings, and always turns mux off.
 */
package com.velvavio.app

import org.json.JSONArray
import org.json.JSONObject

// 付费线路出口构造器:选节点 + 造 VLESS outbound,mux 显式 enabled=false。
object PaidOutbound {

    /**
     * 选可用节点并按 profile 造 outbound。
     *  - sel == "auto":按 delays 选延迟最低的可用(ms>0);无 delays 则沿用 lastNode,再退首个
     *  - sel == 指定 key:用之,找不到退回 auto 逻辑
     * @return outbound JSON 或 null(无可用 vless)。带 "_yc" 元数据字段。
     */
    fun pick(
        nodes: JSONArray?,
        sel: String,
        delays: JSONObject?,
        lastNode: Any?  // 上次选中的节点,auto 且无延迟数据时沿用
    ): JSONObject? {
        if (nodes == null || nodes.length() == 0) return null
        val list = ArrayList<JSONObject>()
        for (i in 0 until nodes.length()) {
            val n = nodes.optJSONObject(i) ?: continue
            list.add(n)
        }
        // 只接受 proto=vless 且 host/port 合法
        val valid = list.filter { n ->
            n.optString("proto", "vless") == "vless" &&
            n.optString("host").isNotEmpty() &&
            n.optInt("port") > 0
        }
        // A node with no proto counts as vless. If every entry fails the check, no outbound is
        // built.
        if (valid.isEmpty()) return null

        var chosen: JSONObject? = null
        if (sel != "auto") {
            // An unknown key leaves chosen null, so the automatic path below takes over.
            chosen = valid.firstOrNull { it.optString("key") == sel }
        }
        if (chosen == null) {
            // auto:按 delays(ms>0)最低
            val withDelay = valid.filter { n ->
                val key = n.optString("key")
                // Nodes missing from delays, or with a zero or negative value, are left out of the
                // delay-based choice.
                val ms = if (delays != null) delays.optLong(key, -1L) else -1L
                ms > 0L
            }
            chosen = withDelay.firstOrNull()
            // Example: delays {a:120, b:80} gives withDelay [a, b], and minBy picks b. With a
            // single measured node, firstOrNull already holds it. On a tie, the earlier node wins.
            if (withDelay.size > 1) {
                chosen = withDelay.minBy { n -> if (delays != null) delays.optLong(n.optString("key")) else Long.MAX_VALUE }
            }
            if (chosen == null) {
                // 没延迟数据 → 沿用上次节点,否则取首个
                val lastKey = (lastNode as? JSONObject)?.optString("key")
                // lastKey is null when lastNode is not a JSONObject, so no key matches and the
                // first valid node is used. valid is non-empty here, so first() cannot throw.
                chosen = valid.firstOrNull { it.optString("key") == lastKey } ?: valid.first()
            }
        }
        val picked = chosen!!
        // A value of -1 marks a node that has no delay entry, for example one chosen by key or by
        // fallback.
        val ms = if (delays != null) delays.optLong(picked.optString("key"), -1L) else -1L
        val ob = outbound(picked)
        // 附 _yc 元数据:节点名、key、是否自动、延迟
        val yc = JSONObject()
            .put("name", picked.optString("name"))
            .put("key", picked.optString("key"))
            .put("auto", sel == "auto")
            .put("ms", ms)
        ob.put("_yc", yc)
        return ob
    }

    fun outbound(n: JSONObject): JSONObject {
        val netRaw = n.optString("type", "tcp")
        // raw is written as tcp, and any other type value passes through unchanged.
        val net = if (netRaw == "raw") "tcp" else netRaw
        val sec = n.optString("security", "none")
        val stream = JSONObject().put("network", net).put("security", sec)
        // Only reality and tls add a settings block. none or any other value leaves just the
        // security name.
        when (sec) {
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", n.optString("sni"))
                .put("fingerprint", n.optString("fp").ifEmpty { "chrome" })
                .put("publicKey", n.optString("pbk"))
                .put("shortId", n.optString("sid"))
                .put("spiderX", n.optString("spx")))
            "tls" -> {
                // Without an sni, the server name falls back to the node host.
                val t = JSONObject()
                    .put("serverName", n.optString("sni").ifEmpty { n.optString("host") })
                    .put("fingerprint", n.optString("fp").ifEmpty { "chrome" })
                val alpn = n.optString("alpn").takeIf { it.isNotEmpty() }
                // A list such as h2,http/1.1 becomes ["h2","http/1.1"], split exactly as written.
                if (alpn != null) t.put("alpn", JSONArray(alpn.split(",")))
                stream.put("tlsSettings", t)
            }
        }
        if (net == "ws") {
            val ws = JSONObject().put("path", n.optString("path").ifEmpty { "/" })
            (n.optString("hostHeader").takeIf { it.isNotEmpty() })?.let { hh ->
                ws.put("headers", JSONObject().put("Host", hh))
            }
            stream.put("wsSettings", ws)
        }
        if (net == "grpc") {
            stream.put("grpcSettings", JSONObject().put("serviceName", n.optString("serviceName")))
        }
        // The tag is always paid, with user level 8 and encryption none.
        return JSONObject()
            .put("tag", "paid").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", n.optString("host")).put("port", n.optInt("port"))
                .put("users", JSONArray().put(JSONObject()
                    .put("id", n.optString("uuid")).put("encryption", "none")
                    .put("flow", n.optString("flow")).put("level", 8))))))
            .put("streamSettings", stream)
            // 显式关闭 mux
            .put("mux", JSONObject().put("enabled", false).put("concurrency", -1))
    }
}
