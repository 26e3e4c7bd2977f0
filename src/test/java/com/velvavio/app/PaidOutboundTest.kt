/*
 * Checks the two steps of PaidOutbound. pick chooses one node from a JSON list of servers and tags
 * it with a "_yc" object holding its key and delay. outbound turns one node into an outbound
 * object with stream settings and mux. n builds nodes with key, upper-case name, host, port 443
 * and protocol vless unless overridden.
 */
package com.velvavio.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaidOutboundTest {
    private fun n(key: String, host: String = "$key.example", port: Int = 443, proto: String = "vless") =
        JSONObject().put("key", key).put("name", key.uppercase()).put("host", host).put("port", port).put("proto", proto)
    /**
     * Three usable vless nodes, one with an empty host and one trojan node.
     */
    private val nodes = JSONArray().put(n("a")).put(n("b")).put(n("c")).put(n("bad", host = "")).put(n("t", proto = "trojan"))

    @Test fun picksByKeyThenLowestDelayThenLastThenFirst() {
        // A key that names a node picks that node directly.
        assertEquals("c", PaidOutbound.pick(nodes, "c", null, null)!!.getJSONObject("_yc").getString("key"))
        // With "auto" the lowest non-negative delay wins. Here a=120, b=80 and c=-1, so b is
        // picked even though -1 is smaller, and its 80 ms is copied into "_yc".
        val fast = PaidOutbound.pick(nodes, "auto", JSONObject().put("a", 120).put("b", 80).put("c", -1), null)!!
        assertEquals("b", fast.getJSONObject("_yc").getString("key"))
        assertEquals(80, fast.getJSONObject("_yc").getLong("ms"))
        // A key matching no node falls back to the last node given.
        assertEquals("c", PaidOutbound.pick(nodes, "missing", null, n("c"))!!.getJSONObject("_yc").getString("key"))
        // With no delays and a last value that is a string rather than a node, the first node, a,
        // is picked.
        assertEquals("a", PaidOutbound.pick(nodes, "auto", null, "x")!!.getJSONObject("_yc").getString("key"))
        // A list holding only a zero-port node and a trojan node yields null.
        assertNull(PaidOutbound.pick(JSONArray().put(n("bad", port = 0)).put(n("t", proto = "trojan")), "auto", null, null))
    }

    @Test fun outboundMapsTransportAndSecurityWithMuxOff() {
        // Type "raw" maps to network "tcp". TLS takes its server name from the host and splits the
        // alpn text at commas into two entries. Mux is always off.
        val ob = PaidOutbound.outbound(n("a").put("type", "raw").put("security", "tls").put("alpn", "h2,http/1.1"))
        val s = ob.getJSONObject("streamSettings")
        assertEquals("tcp", s.getString("network"))
        assertEquals("a.example", s.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals(2, s.getJSONObject("tlsSettings").getJSONArray("alpn").length())
        assertEquals(false, ob.getJSONObject("mux").getBoolean("enabled"))
        // A ws node without a path gets "/", and hostHeader becomes the Host header.
        val ws = PaidOutbound.outbound(n("w").put("type", "ws").put("hostHeader", "h")).getJSONObject("streamSettings")
        assertEquals("/", ws.getJSONObject("wsSettings").getString("path"))
        assertEquals("h", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
    }
}
