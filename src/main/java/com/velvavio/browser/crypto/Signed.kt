/*
 * Opens signed JSON envelopes. It picks the public key named by the envelope's kid and checks the
 * signature over the decoded payload bytes with Ed25519.verify. Only after that check does it
 * parse the payload as JSON. The checked payload and the re-serialized envelope are returned
 * together in a Doc, and openOrNull turns every failure into null.
 */
package com.velvavio.browser.crypto

import java.security.NoSuchAlgorithmException
import org.json.JSONObject

/** 签名信封：{ kid, payload(base64), sig(base64) }，sig = Ed25519 签 payload 字节。 */
object Signed {

    /** 校验通过后返回 Doc（含解析好的 JSON），否则抛 SecurityException */
    @Throws(NoSuchAlgorithmException::class)
    fun open(text: String, keys: Map<String, String>): Doc {
        val env = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw SecurityException("签名物件格式错误")
        }
        return open(env, keys)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun open(d: JSONObject, keys: Map<String, String>): Doc {
        val kid = d.optString("kid")
        // An unknown or absent kid fails here, before any decoding.
        val pubB64 = keys[kid] ?: throw SecurityException("未知签名密钥 $kid")
        val payload = B64.decode(d.optString("payload"))
        val sig = B64.decode(d.optString("sig"))
        // The signature covers the raw payload bytes, not the parsed JSON.
        if (!Ed25519.verify(B64.decode(pubB64), payload, sig))
            throw SecurityException("签名校验失败")
        val json = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (e: Exception) {
            throw SecurityException("签名内容格式错误")
        }
        // The raw field holds the envelope as JSONObject re-serializes it, which may not match the
        // input text byte for byte.
        return Doc(kid, json, d.toString())
    }

    /** 宽松版：失败返回 null */
    fun openOrNull(text: String?, keys: Map<String, String>): Doc? {
        if (text.isNullOrBlank()) return null
        // Catching Exception also swallows NoSuchAlgorithmException, so callers cannot tell a
        // missing algorithm from a bad signature.
        return try { open(text, keys) } catch (e: Exception) { null }
    }

    class Doc(val kid: String, val payload: JSONObject, val raw: String)
}
