/*
 * Starts one HTTPS server per port on a shared daemon thread pool and wraps each exchange in a
 * Req. It routes by path prefix to Panel, BrowserApi, AdsApi or Site, and turns a null result into
 * 404 and any exception into 500.
 */
package com.velvavio.standin

// 替身服务器（只在测试 JVM 里跑，不进 app）：代替代码里内置的全部 https://*.example 服务器——
// 面板/登录（Panel.kt）、浏览器 API（BrowserApi.kt）、广告 API 与素材 CDN（AdsApi.kt）、
// 官网下载文档与埋点收集（Site.kt）。本文件是 HTTPS 外壳：按路径分发、请求签名头检查、
// 自有 Ed25519 签名（app 内置公钥不认它，签名文档照样被拒）。
// 监听 127.0.0.1:443 与 :2053（代码里的地址只用这两个端口）；名字由测试 JVM 的
// jdk.net.hosts.file 指到本机，证书由 build/android.sh 在构建时生成（target/standin/）。

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val json: JSONObject? by lazy { try { JSONObject(body) } catch (_: Exception) { null } }
    fun header(n: String): String? = ex.requestHeaders.getFirst(n)
}

class Res(val status: Int, val body: ByteArray, val type: String = "application/json")

object StandIn {
    private val servers = ArrayList<HttpServer>()
    private val rnd = SecureRandom()
    /** 已用过的签名 nonce → 时间（秒），防重放。 */
    private val nonces = HashMap<String, Long>()
    /** 替身自己的签名密钥：每次启动新生成，app 内置的公钥不认它。 */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    var res: File = File("src/main/res")
        private set

    fun now(): Long = System.currentTimeMillis() / 1000
    /** 日键与重置时刻：按 UTC+8 的自然日（与 AdManager.dayKey 一致）。 */
    fun day(t: Long = now()): Long = (t + 28800) / 86400
    fun nextReset(t: Long = now()): Long = (day(t) + 1) * 86400 - 28800
    fun hex(n: Int): String = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun ok(j: JSONObject) = Res(200, j.toString().toByteArray())
    fun err(status: Int, code: String, msg: String) =
        Res(status, JSONObject().put("error", JSONObject().put("code", code).put("msg", msg)).toString().toByteArray())

    /** 签名信封 {kid, payload, sig}（与 app 的 Signed 同格式），用替身自己的密钥签。 */
    fun signed(kid: String, payload: JSONObject): JSONObject {
        val p = payload.toString().toByteArray()
        val s = Signature.getInstance("Ed25519").run { initSign(keys.private); update(p); sign() }
        val b = Base64.getEncoder()
        return JSONObject().put("kid", kid).put("payload", b.encodeToString(p)).put("sig", b.encodeToString(s))
    }

    /** 打开自己签发的信封；签名不对返回 null。 */
    fun opened(env: JSONObject?): JSONObject? = try {
        val d = Base64.getDecoder()
        val p = d.decode(env!!.getString("payload"))
        val okSig = Signature.getInstance("Ed25519").run { initVerify(keys.public); update(p); verify(d.decode(env.getString("sig"))) }
        if (okSig) JSONObject(String(p)) else null
    } catch (_: Exception) { null }

    /**
     * 请求签名头 X-YC-Kid/Ts/Nonce/Sign：检查 kid、时间窗（±300 秒）、nonce 不重用、签名格式。
     * HMAC 本身不验：app 里的签名密钥字节是遮掉的，替身也不持有任何密钥。
     */
    @Synchronized
    fun signCheck(r: Req, kid: String): Res? {
        val ts = r.header("X-YC-Ts")?.toLongOrNull()
        val nonce = r.header("X-YC-Nonce") ?: ""
        if (r.header("X-YC-Kid") != kid || ts == null || r.header("X-YC-Sign")?.matches(Regex("^[0-9a-f]{64}$")) != true)
            return err(401, "bad_sign", "签名头缺失或格式不对")
        if (Math.abs(now() - ts) > 300) return err(401, "bad_ts", "时间偏差过大")
        if (!nonce.matches(Regex("^[0-9a-f]{32}$"))) return err(401, "bad_nonce", "nonce 格式不对")
        nonces.values.removeIf { now() - it > 600 }
        if (nonces.put("$kid:$nonce", now()) != null) return err(401, "replay", "nonce 已用过")
        return null
    }

    private fun route(r: Req): Res {
        val p = r.path
        return when {
            p.startsWith("/api/v1/") -> Panel.handle(r)
            p.startsWith("/b/v1/") -> BrowserApi.handle(r)
            p.startsWith("/ads/v1/") || p.startsWith("/c/") || p.startsWith("/t/") || p.startsWith("/h/") -> AdsApi.handle(r)
            else -> Site.handle(r)
        } ?: err(404, "not_found", "没有这个路径")
    }

    @Synchronized
    fun start() {
        if (servers.isNotEmpty()) return
        val dir = File(System.getProperty("standin.dir") ?: "target/standin")
        res = File(System.getProperty("standin.res") ?: "src/main/res")
        val pass = "standin".toCharArray()   // 构建时生成的自签证书，口令不是秘密
        val ks = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, pass) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("PKIX").apply { init(ks, pass) }.keyManagers, null, null)
        // 先建一个 SSLEngine：JSSE 的静态表要在 Robolectric 把 Conscrypt 装成首位 provider 之前初始化，
        // 否则 NamedGroup 初始化时 Conscrypt 不认 F2m 曲线，握手线程直接崩。
        ssl.createSSLEngine()
        val pool = Executors.newCachedThreadPool { Thread(it, "standin").apply { isDaemon = true } }
        for (port in listOf(443, 2053)) {
            val s = bind(port)
            s.httpsConfigurator = HttpsConfigurator(ssl)
            s.executor = pool
            s.createContext("/") { ex ->
                val out = try { route(Req(ex)) } catch (e: Exception) { err(500, "internal", e.toString()) }
                println("standin: ${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")}${ex.requestURI} -> ${out.status}")
                ex.responseHeaders.add("Content-Type", out.type)
                ex.sendResponseHeaders(out.status, if (out.body.isEmpty()) -1 else out.body.size.toLong())
                ex.responseBody.use { it.write(out.body) }
            }
            s.start(); servers.add(s)
        }
        println("standin: listening on 127.0.0.1:443 and :2053")
    }

    /** 端口被本机另一次测试运行的替身占着时，等它跑完（至多 5 分钟）：两份替身的证书不同，不能共用。 */
    private fun bind(port: Int): HttpsServer {
        for (i in 0 until 300) try {
            return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (e: java.net.BindException) {
            if (i == 0) println("standin: 127.0.0.1:$port is busy (another test run?), waiting for it")
            Thread.sleep(1000)
        }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    }

    @Synchronized
    fun stop() { servers.forEach { it.stop(0) }; servers.clear() }
}

/** Surefire 的 JUnit 监听器（pom.xml）：任何测试（含启动命令 AppStart）之前先起替身。 */
class StandInListener : RunListener() {
    override fun testRunStarted(description: Description?) = StandIn.start()
    override fun testRunFinished(result: Result?) = StandIn.stop()
}
