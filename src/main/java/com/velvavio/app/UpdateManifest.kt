/*
 * Checks a signed update manifest and turns it into an Info record. parse reads the outer JSON and
 * picks the public key whose name it carries from the key map. It decodes the payload and
 * signature with b64 and verifies the signature over the raw payload bytes before reading any
 * field inside them. The payload must then match the expected format, app and type, must not have
 * expired by the caller's clock, and must offer an APK entry for this device's ABI or the
 * universal one. cmpVer, used separately, orders version strings.
 */
package com.velvavio.app

import java.io.ByteArrayOutputStream
import org.json.JSONObject
import com.velvavio.browser.crypto.Ed25519

/**
 * 更新清单：ed25519 签名。本文件里只放公钥和校验代码，
 * 负责验签并检查过期时间、版本号和安装包字段.
 */
object UpdateManifest {
    // Base64 编码的 Ed25519 公钥，按签名包里的键名查找.
    val KEYS = mapOf("" to "")

    // 该 App 接受的 payload.app 标识
    private const val APP_ID = ""

    // 安卓支持的安装包 ABI。其余架构回退到 universal 安装包。
    val ABIS = listOf("", "armeabi-v7a")

    private val NAME_RE = Regex("")
    private val VER_RE = Regex("")
    private val HEX_RE = Regex("")
    /**
     * Sizes must fall in (0, 314572800] bytes, which is 300 MiB.
     */
    private const val MAX_SIZE = 300L * 1024 * 1024  // APK 大小上限

    /**
     * abi holds the files key that was actually chosen, so it reads "universal" when the device
     * ABI fell back.
     */
    class Apk(val abi: String, val name: String, val size: Long, val sha256: String, val versionCode: Long)
    class Info(
        val version: String, val versionCode: Long, val minVersion: String, val changelog: String,
        val pkg: String, val certSha256: String, val apk: Apk, val seq: Long, val expires: Long,
        val changelogPlain: String = ""    // payload.android.changelog_plain：纯文本备份（可选）.
    )

    /**
     * Decodes standard-alphabet Base64 with no library, throwing SecurityException on empty input
     * or any character outside the alphabet. A length of 1 mod 4 after padding is stripped is
     * rejected, because a single 6-bit group cannot fill a byte.
     */
    fun b64(s: String): ByteArray {
        val trimmed = s.trim()
        val clean = trimmed.trimEnd('=')
        if (clean.isEmpty() || clean.length % 4 == 1)
            throw SecurityException("")
        val alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val value = alpha.indexOf(c)
            if (value < 0) throw SecurityException("")
            // Only the low bits of buffer are ever read, so bits shifted past the top of the Int
            // do not affect the output.
            buffer = buffer shl 6 or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Emits a byte once 8 bits are pending. Four characters give 24 bits and 3 bytes;
                // two characters give 12 bits, one byte, and 4 leftover bits that are dropped.
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    fun parse(text: String, primaryAbi: String, nowSec: Long, keys: Map<String, String> = KEYS): Info {
        val root = try { JSONObject(text) } catch (e: Exception) { throw SecurityException("") }
        val keyB64 = keys[root.optString("")] ?: throw SecurityException("")
        val payloadBytes = b64(root.optString("payload"))
        val sigBytes = b64(root.optString(""))
        // The signature is checked against the exact decoded payload bytes, so the payload is
        // parsed only after it has been verified.
        if (!Ed25519.verify(b64(keyB64), payloadBytes, sigBytes))
            throw SecurityException("")
        val p = JSONObject(String(payloadBytes, Charsets.UTF_8))
        if (p.optInt("") != 1 || p.optString("app") != APP_ID || p.optString("type") != "update")
            throw SecurityException("更新清单类型不符")
        // 过期拒绝
        val expires = p.optLong("expires")
        if (expires <= nowSec) throw SecurityException("更新清单已过期")

        val a = p.optJSONObject("android") ?: throw SecurityException("更新清单没有安卓版本")
        val version = a.optString("version")
        if (!VER_RE.matches(version)) throw SecurityException("")
        val files = a.optJSONObject("files") ?: throw SecurityException("更新清单没有安装包")
        // The device ABI is used only if it is listed in ABIS and present in files. Otherwise the
        // code asks for "universal", so an ABI such as "x86_64" lands on the universal entry.
        val usedAbi = if (primaryAbi in ABIS && files.has(primaryAbi)) primaryAbi else "universal"
        val entry = files.optJSONObject(usedAbi)
            ?: throw SecurityException("更新清单没有适合本机（$primaryAbi")
        val name = entry.optString("name")
        val sha = entry.optString("sha256").lowercase()
        val size = entry.optLong("size")
        val entryVc = entry.optLong("versionCode")
        // The file name must embed the manifest version between dashes; for version 1.5.0 it must
        // contain "-1.5.0-".
        if (!NAME_RE.matches(name) || !name.contains("-$version-"))
            throw SecurityException("")
        if (!HEX_RE.matches(sha) || size <= 0 || size > MAX_SIZE || entryVc <= 0)
            throw SecurityException("")

        // min_version falls back to "1.0.0" when absent. changelog_plain is cut to its first 500
        // characters.
        return Info(
            version = version,
            versionCode = a.optLong("versionCode"),
            minVersion = a.optString("min_version", "1.0.0"),
            changelog = a.optString("changelog", ""),
            pkg = a.optString("package"),
            certSha256 = a.optString("cert_sha256").lowercase(),
            apk = Apk(usedAbi, name, size, sha, entryVc),
            seq = p.optLong("seq"),
            expires = expires,
            changelogPlain = a.optString("changelog_plain", "").take(500)
        )
    }

    /** 版本比较：先比 '-' 之前的数字部分，相同时正式版高于带 '-' 的测试版。 */
    fun cmpVer(a: String, b: String): Int {
        val aPre = a.contains('-')
        val bPre = b.contains('-')
        // Anything before the first '-' is compared. Parts that do not parse as integers count as
        // 0.
        val ap = a.substringBefore('-').split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val bp = b.substringBefore('-').split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with 0, and the first differing part decides the result.
        for (i in 0 until maxOf(ap.size, bp.size)) {
            val d = ap.getOrElse(i) { 0 }.compareTo(bp.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        // 版本号相同：发布版大于测试版。
        return if (aPre == bPre) 0 else if (aPre) -1 else 1
    }
}
