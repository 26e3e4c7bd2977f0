package com.velvavio.browser

import android.content.Context
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Beta token：对版本与调用方 [fp] 字段做 HMAC-SHA256 签名。
 * [on] = ver 为非空串；ver 为空时永远关闭。
 */
object Beta {
    val ver: String = ""

    val on: Boolean get() = ver.isNotEmpty()

    /** 开启时读取 assets 中的 beta 端点 JSON；关闭或读取失败返回 null。 */
    fun endpointsRaw(ctx: Context): String? {
        if (!on) return null
        return try { ctx.assets.open("browser/beta_endpoints.json").bufferedReader().use { it.readText() } }
        catch (_: Exception) { null }
    }

    fun token(fp: JSONObject): JSONObject? {
        if (!on) return null
        return token("", ver, fp)
    }

    /** 纯签名：key 为 64 位十六进制串，HMAC-SHA256 对各段以 \0 分隔串联计算。 */
    fun token(keyHex: String, v: String, fp: JSONObject): JSONObject {
        val key = ByteArray(32) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // 各段用 \x00 串联（防串位）
        listOf("", v, fp.optString(""), fp.optString(""), fp.optString("")).forEachIndexed { i, s ->
            if (i > 0) mac.update(0x00)
            mac.update(s.toByteArray(Charsets.UTF_8))
        }
        return JSONObject().put("", v).put("", mac.doFinal().joinToString("") { "".format(it) })
    }
}
