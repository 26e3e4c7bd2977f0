/*
 * Groups fixed browser constants: signature public keys by key id, server address patterns,
 * connectivity probe endpoints and the built-in new-tab page address.
 */
package com.velvavio.browser

// 浏览器常量：验签公钥、地址格式、探测地址、内置页
object BrowserConst {
    // 验签公钥：kid → base64 公钥
    val EP_KEYS: Map<String, String> = mapOf("e1" to "4QuGL5f4FbIW6XPGoHzyu3hFt/QXm4BBq7SC7Uv3G5U=")

    // B1 动态配置验签公钥（BrowserCfg.open 使用）
    val B1_KEYS: Map<String, String> = mapOf("b1" to "32wnqeI1glGJYZ13baxmoqACSzaCMifXQEyGrAOwoBY=")

    // 服务器地址格式：生产只允许 https；DEV_HOST_RE 放行模拟器/本机环回
    val HOST_RE = Regex("""^https://[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+(:\d{2,5})?$""")
    val DEV_HOST_RE = Regex("""^http://(10\.0\.2\.2|127\.0\.0\.1|localhost)(:\d{2,5})?$""")

    const val PROBE_URL = "https://www.gstatic.com/generate_204"
    const val HEALTH_URL = "https://www.google.com/generate_204"
    const val PROBE_MS = 4_000L
    const val ASSET_HOST = "appassets.androidplatform.net"
    // 新标签页内置页
    const val NEWTAB_URL = "https://$ASSET_HOST/browser/newtab.html"
}
