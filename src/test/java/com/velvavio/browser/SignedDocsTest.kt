/*
 * Exercises signed JSON envelopes. Each test signs payloads with a fresh Ed25519 key pair under
 * kid t1 and opens them through Signed, Endpoints, NodeList or BrowserCfg. Each parser must reject
 * tampering, unknown kids, expiry, a wrong app or device, and rollback. When the test key map is
 * not passed, the built-in keys are used and reject these documents.
 */
package com.velvavio.browser

import com.velvavio.browser.crypto.B64
import com.velvavio.browser.crypto.Signed
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed documents: envelopes verified with a key pair made here, and the built-in keys refusing it. */
@RunWith(RobolectricTestRunner::class)
class SignedDocsTest {
    /**
     * Each test instance gets its own key pair, so signatures never carry over between runs.
     */
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * An X.509-encoded Ed25519 public key ends with the 32 raw key bytes, which are taken here and
     * base64-encoded under kid t1.
     */
    private val keys = mapOf("t1" to B64.encode(pair.public.encoded.takeLast(32).toByteArray()))
    private val now = 1_700_000_000L

    /**
     * The signature covers the exact bytes of the payload string, and the envelope carries those
     * same bytes base64-encoded beside the kid.
     */
    private fun sign(payload: JSONObject, kid: String = "t1"): JSONObject {
        val bytes = payload.toString().toByteArray()
        val sig = Signature.getInstance("Ed25519").run { initSign(pair.private); update(bytes); sign() }
        return JSONObject().put("kid", kid).put("payload", B64.encode(bytes)).put("sig", B64.encode(sig))
    }

    @Test fun envelopeOpensOnlyWithItsKeyAndUntouchedPayload() {
        val doc = sign(JSONObject().put("a", 1))
        assertEquals(1, Signed.open(doc, keys).payload.getInt("a"))
        // Swapping in a different payload while keeping the old signature must fail verification.
        val tampered = JSONObject(doc.toString()).put("payload", B64.encode("{\"a\":2}".toByteArray()))
        assertThrows(SecurityException::class.java) { Signed.open(tampered, keys) }
        // A kid that is missing from the key map is refused even though the signature itself is
        // valid.
        assertThrows(SecurityException::class.java) { Signed.open(sign(JSONObject(), "zz"), keys) }
        // Unlike open, openOrNull returns null for input that is not JSON instead of throwing.
        assertNull(Signed.openOrNull("not json", keys))
    }

    /**
     * The API list mixes an https host, a plain-http host, a loopback http host and a duplicate of
     * the first, with a rollout of 150.
     */
    private fun endpoints(expires: Long = now + 60, app: String = "velvavio") = JSONObject()
        .put("v", 1).put("app", app).put("seq", 4).put("expires", expires)
        .put("browser_api", JSONArray().put("https://api.one.example").put("http://plain.example")
            .put("http://127.0.0.1:8080").put("https://api.one.example"))
        .put("browser_rollout_pct", 150)

    @Test fun endpointsKeepHttpsHostsAndRefuseExpiredForeignOrBuiltInKeyDocs() {
        val ep = Endpoints.parse(sign(endpoints()).toString(), now, keys)!!
        // Only https hosts survive, with duplicates removed, and 150 percent is clamped to 100.
        assertEquals(listOf("https://api.one.example"), ep.browserApi)
        assertEquals(100, ep.rolloutPct)
        // With allowDev, the loopback http host is also kept, while the public plain-http host is
        // still dropped.
        assertEquals(listOf("https://api.one.example", "http://127.0.0.1:8080"),
            Endpoints.parse(sign(endpoints()).toString(), now, keys, allowDev = true)!!.browserApi)
        // An expiry equal to now already counts as expired.
        assertNull(Endpoints.parse(sign(endpoints(expires = now)).toString(), now, keys))
        // A document signed for another app is refused.
        assertNull(Endpoints.parse(sign(endpoints(app = "other")).toString(), now, keys))
        // Callers pass null for the built-in keys, which never accept a document signed here.
        assertNull(Endpoints.parse(sign(endpoints()).toString(), now, null, false))
    }

    private fun node(tag: String, host: String = "n.example", port: Int = 443) =
        JSONObject().put("id", 1).put("tag", tag).put("host", host).put("port", port).put("pbk", "k")

    @Test fun nodeListBindsDeviceRefusesRollbackAndDropsBadNodes() {
        // Five nodes: a duplicate free-a, an empty host, port 70000, and a tag containing a space.
        val p = JSONObject().put("v", 1).put("kind", "nodes").put("did_h", "dev").put("seq", 5)
            .put("expires", now + 60).put("nodes", JSONArray().put(node("free-a")).put(node("free-a"))
                .put(node("free-b", host = "")).put(node("free-c", port = 70000)).put(node("bad tag")))
        val list = NodeList.open(sign(p), "dev", now, 5, keys)
        // Only two nodes come back, tagged free-a and free-1, so three of the five entries are
        // dropped and one survivor is retagged.
        assertEquals(listOf("free-a", "free-1"), list.nodes.map { it.tag })
        // The did_h in the payload must match the device passed in.
        assertThrows(SecurityException::class.java) { NodeList.open(sign(p), "other", now, 0, keys) }
        // Seq 5 opens when 5 was last seen (line above) but fails when 6 was, which refuses a
        // rollback.
        assertThrows(SecurityException::class.java) { NodeList.open(sign(p), "dev", now, 6, keys) }
        // Without the keys argument the built-in keys apply, and they refuse a document signed
        // here.
        assertThrows(SecurityException::class.java) { NodeList.open(sign(p), "dev", now, 0) }
    }

    @Test fun browserConfigOnlyOpensWithTheBuiltInKey() {
        val p = JSONObject().put("v", 1).put("kind", "browser_config").put("seq", 1).put("expires", now + 60)
        // BrowserCfg.open takes no key map, so a test-signed config can never open.
        assertThrows(SecurityException::class.java) { BrowserCfg.open(sign(p), now, 0) }
    }
}
