/*
 * Builds signed trial requests. fingerprint collects hashed device identifiers. build puts that
 * fingerprint and the app name into a JSON body, signs a newline-joined canonical string with
 * HMAC-SHA256, and returns the body text together with the X-YC headers. signBrowser applies the
 * same signing to a body the caller supplies, under the second key id. Both signers unscramble
 * their key through key on every call, and no state is shared between calls.
 */
package com.velvavio.app

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 试用请求签名：body 带指纹 {fp, app}，并生成 HMAC 签名头 X-YC-{Kid,Ts,Nonce,Sign}。
 */
object TrialSigner {

    // 密钥解混淆（掩码字节为占位值，需填入实际密钥材料）
    private val maskedKeyA = ByteArray(32)
    private val keyMaskA = ByteArray(32)
    /**
     * Gives the destination indices for key: byte i of the unmasked table is written to
     * out[keyPermA[i]], so this array must stay a permutation of 0..31.
     */
    private val keyPermA = intArrayOf(19, 8, 28, 13, 26, 16, 27, 25, 10, 5, 3, 9, 2, 30, 31, 24, 1, 4, 7, 6, 14, 18, 20, 11, 0, 15, 23, 12, 17, 22, 21, 29)
    private val maskedKeyB = ByteArray(32)
    private val keyMaskB = ByteArray(32)
    private val keyPermB = intArrayOf(8, 24, 10, 14, 15, 2, 16, 27, 22, 11, 30, 20, 21, 3, 6, 12, 17, 7, 4, 9, 25, 26, 28, 0, 19, 29, 18, 5, 23, 13, 1, 31)

    private const val KID = "k1"
    const val KID_BROWSER = "k2"
    private const val PREFIX = "velvavio-fp-v1:"

    /**
     * Any kid other than KID_BROWSER selects table set A, so an unknown kid signs with the first
     * key.
     */
    private fun key(kid: String = KID): ByteArray {
        val permB = (kid == KID_BROWSER)
        val masked = if (permB) maskedKeyB else maskedKeyA
        val kmask = if (permB) keyMaskB else keyMaskA
        val perm = if (permB) keyPermB else keyPermA
        val out = ByteArray(32)
        // XOR removes the mask and the permutation scatters each byte; for example, i=0 in set A
        // writes out[19].
        for (i in 0 until 32) out[perm[i]] = (masked[i].toInt() xor kmask[i].toInt()).toByte()
        return out
    }

    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    private fun sha256(s: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    private fun androidId(ctx: Context): String? {
        return try {
            val v = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            // Returns null for a blank value, for one specific constant, and for strings made only
            // of zeros, so fingerprint sends an empty "a" field in those cases.
            if (v.isNullOrBlank() || v == "9774d56d682e549c" || v.trim('0').isEmpty()) null else v
        } catch (_: Throwable) { null }
    }

    private fun widevineId(): String? {
        val uuid = UUID(-1301668207276963122L, -6645017420763422227L)
        var drm: MediaDrm? = null
        // Any failure while creating MediaDrm or reading the property yields null, and the finally
        // block releases the object only if it was created.
        return try {
            drm = MediaDrm(uuid)
            val id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            if (id == null || id.isEmpty()) null else hex(id)
        } catch (_: Throwable) {
            null
        } finally {
            try {
                drm?.release()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Each raw identifier is prefixed with PREFIX and a source label before hashing, so equal raw
     * values from different sources produce different hashes; a missing identifier becomes an
     * empty string, while "b" is always filled.
     */
    fun fingerprint(ctx: Context): JSONObject {
        val a = androidId(ctx)
        val w = widevineId()
        return JSONObject()
            .put("v", 1)
            .put("p", "android")
            .put("a", if (a != null) sha256("${PREFIX}android_id:$a") else "")
            .put("w", if (w != null) sha256("${PREFIX}widevine:$w") else "")
            .put("b", sha256("${PREFIX}build:${Build.FINGERPRINT}|${Build.MODEL}"))
    }

    /** 构造带指纹 + HMAC 头的请求参数（body 与 headers）。extra 中除 fp/app 外的键并入 body。 */
    fun build(ctx: Context, method: String, path: String, auth: String, app: String,
              extra: JSONObject? = null): JSONObject {
        val body = JSONObject()
        body.put("fp", fingerprint(ctx))
        body.put("app", app)
        extra?.let {
            // Caller keys named fp or app are skipped, so the fingerprint and app name cannot be
            // overridden.
            for (k in it.keys()) if (k != "fp" && k != "app") body.put(k, it.get(k))
        }
        // The returned body is this exact string, so it must be sent unchanged or its hash inside
        // the signature will not match.
        val bodyStr = body.toString()
        // Whole seconds: 1234567 ms becomes "1234".
        val ts = (System.currentTimeMillis() / 1000L).toString()
        val nonceBytes = ByteArray(16)
        SecureRandom().nextBytes(nonceBytes)
        val nonce = hex(nonceBytes)

        // Seven lines joined by "\n": a fixed tag, the uppercased method, path, ts, nonce, and hex
        // SHA-256 digests of auth and the body; changing the order or any field changes the
        // signature.
        val canonical = listOf(
            "YC1", method.uppercase(), path, ts, nonce,
            sha256(auth), sha256(bodyStr)
        ).joinToString("\n")

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key(KID), "HmacSHA256"))
        val sign = hex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))

        val headers = JSONObject()
            .put("X-YC-Kid", KID)
            .put("X-YC-Ts", ts)
            .put("X-YC-Nonce", nonce)
            .put("X-YC-Sign", sign)
        // The body goes out as a string rather than a nested object, so its bytes stay identical
        // to the ones that were hashed.
        return JSONObject().put("body", bodyStr).put("headers", headers)
    }

    /**
     * 用 k2 生成签名头。算法与 k1 相同，仅 kid/key 不同。
     * body 传空串 "" 表示无 body。
     */
    fun signBrowser(method: String, path: String, auth: String, body: String,
                    nowSec: Long = System.currentTimeMillis() / 1000): JSONObject {
        // nowSec lets the caller fix the timestamp, but the nonce is still random, so a fixed
        // nowSec does not fix the signature.
        val ts = nowSec.toString()
        val nonceBytes = ByteArray(16)
        SecureRandom().nextBytes(nonceBytes)
        val nonce = hex(nonceBytes)
        val canonical = listOf(
            "YC1", method.uppercase(), path, ts, nonce,
            sha256(auth), sha256(body)
        ).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key(KID_BROWSER), "HmacSHA256"))
        val sign = hex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
        // Only headers are returned, because the caller already holds the body it passed in.
        return JSONObject()
            .put("X-YC-Kid", KID_BROWSER)
            .put("X-YC-Ts", ts)
            .put("X-YC-Nonce", nonce)
            .put("X-YC-Sign", sign)
    }
}
