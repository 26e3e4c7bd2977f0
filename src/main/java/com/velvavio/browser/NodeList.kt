/*
 * Turns a signed JSON envelope into a node list bound to one device. Signed.open, given the keys,
 * yields the payload. That payload must be version 1 of kind nodes, carry this device's did_h, be
 * unexpired and have a seq no lower than maxSeq; otherwise a SecurityException is thrown.
 */
package com.velvavio.browser

import com.velvavio.browser.crypto.Signed
import org.json.JSONArray
import org.json.JSONObject
import java.security.NoSuchAlgorithmException

/**
 * 已签名【节点清单】：用 keys 验签；绑 did_h 防他机重放；拒过期与 seq 回滚；
 * 按 tag 去重后取前 8。
 */
class NodeList(val seq: Long, val expires: Long, val cnDirect: Boolean, val nodes: List<FreeNode>) {
    companion object {
        @Throws(NoSuchAlgorithmException::class)
        fun open(
            signed: JSONObject,
            did: String,
            nowSec: Long,
            maxSeq: Long,
            keys: Map<String, String> = BrowserConst.B1_KEYS,
        ): NodeList {
            val p = Signed.open(signed, keys).payload
            if (p.optInt("v") != 1 || p.optString("kind") != "nodes") throw SecurityException("节点清单类型不符")
            if (p.optString("did_h") != did) throw SecurityException("节点清单不属于本设备")  // 防重放
            if (p.optLong("expires") <= nowSec) throw SecurityException("节点清单已过期")
            val seq = p.optLong("seq")
            // An equal seq passes, so the same list can be opened again; only a strictly lower seq
            // is refused.
            if (seq < maxSeq) throw SecurityException("节点清单版本回滚")
            val arr = p.optJSONArray("nodes") ?: JSONArray()
            val out = ArrayList<FreeNode>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val host = o.optString("host")
                val port = o.optInt("port")
                // Entries with an empty host or pbk, or a port outside 1..65535, are skipped
                // rather than failing the whole list.
                if (host.isEmpty() || port !in 1..65535 || o.optString("pbk").isEmpty()) continue  // 缺键跳过（不爆炸）
                val id = o.optInt("id")
                // A tag not matching free- plus 1 to 32 letters, digits, underscores or hyphens is
                // replaced, so id 3 becomes free-3.
                val tag = o.optString("tag").takeIf { it.matches(Regex("^free-[A-Za-z0-9_-]{1,32}$")) } ?: "free-$id"
                out += FreeNode(
                    id, tag, host, port,
                    o.optString("sni"), o.optString("pbk"), o.optString("sid"),
                    o.optString("flow", "xtls-rprx-vision"),
                    o.optString("fp", "chrome").ifEmpty { "chrome" },
                    o.optString("region"),
                )
            }
            // For duplicate tags the first occurrence is kept, then at most 8 nodes remain;
            // cn_direct defaults to true when absent.
            return NodeList(seq, p.optLong("expires"), p.optBoolean("cn_direct", true), out.distinctBy { it.tag }.take(8))
        }
    }
}
