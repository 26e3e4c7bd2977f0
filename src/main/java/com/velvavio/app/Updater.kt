package com.velvavio.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import okhttp3.Call
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * 自更新：按签名清单从 tries 的基址（可带固定 ip）下载 APK，校验大小、sha256 和签名证书，
 * 再用 PackageInstaller 会话安装，结果由 UpdateReceiver 回报。状态记在 last，UpdateHub.status() 读它。
 */
object Updater {
    @Volatile var last: JSONObject? = null
    /** 校验通过的安装包；没有则为 null。 */
    @Volatile var ready: File? = null
    @Volatile var busy = false
    /** 已打开安装权限设置页，回到界面后继续安装。 */
    @Volatile var awaitingPerm = false
    @Volatile private var cancelled = false
    @Volatile private var call: Call? = null

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true).build()
    }

    fun primaryAbi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    fun note(o: JSONObject): JSONObject { last = o; return o }

    fun installedVersionCode(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    private fun dir(ctx: Context) = File(ctx.cacheDir, "update").apply { mkdirs() }

    /** 验签清单后下载（阻塞）；失败记 error 状态并抛出。 */
    fun start(ctx: Context, manifest: String, tries: JSONArray, cb: (JSONObject) -> Unit = {}): String {
        synchronized(this) {
            if (busy) throw IllegalStateException("正在下载更新")
            busy = true; cancelled = false
        }
        try {
            val info = UpdateManifest.parse(manifest, primaryAbi(), System.currentTimeMillis() / 1000)
            if (info.pkg != ctx.packageName) throw SecurityException("更新包名不符")
            return download(ctx, info, tries, cb).toString()
        } catch (e: Exception) {
            // 取消后回到空闲，其余失败记 error
            if (cancelled) last = null else note(JSONObject().put("state", "error").put("message", e.message ?: "下载失败"))
            last?.let(cb)
            throw e
        } finally { busy = false; call = null }
    }

    /** 依次试各基址，下载到 .part，校验通过后改名为正式文件并记 ready。 */
    internal fun download(ctx: Context, info: UpdateManifest.Info, tries: JSONArray, cb: (JSONObject) -> Unit): JSONObject {
        val a = info.apk
        val f = File(dir(ctx), a.name)
        val part = File(f.path + ".part")
        var err: Exception = IOException("没有可用的下载地址")
        for (i in 0 until tries.length()) {
            if (cancelled) break
            val t = tries.optJSONObject(i) ?: continue
            val ip = t.optString("ip")
            val c = if (ip.isEmpty()) client else client.newBuilder().dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> = listOf(InetAddress.getByName(ip))
            }).build()
            try {
                val req = Request.Builder().url(t.getString("base").trimEnd('/') + "/download/" + a.name)
                    .header("User-Agent", "VelvaVio/1.4.11 (Android; update)").build()
                val md = MessageDigest.getInstance("SHA-256")
                c.newCall(req).also { call = it }.execute().use { r ->
                    if (r.code != 200) throw IOException("HTTP " + r.code)
                    val ins = r.body!!.byteStream()
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L; var lastAt = 0L
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            done += n
                            if (done > a.size) throw IOException("安装包大小不符")
                            out.write(buf, 0, n); md.update(buf, 0, n)
                            val now = System.currentTimeMillis()
                            if (now - lastAt > 300) {
                                lastAt = now
                                cb(note(JSONObject().put("state", "downloading").put("done", done).put("total", a.size)
                                    .put("version", info.version)))
                            }
                        }
                    }
                }
                cb(note(JSONObject().put("state", "verifying").put("version", info.version)))
                if (part.length() != a.size) throw IOException("安装包大小不符")
                if (md.digest().joinToString("") { "%02x".format(it) } != a.sha256) throw SecurityException("安装包校验失败")
                if (info.certSha256 !in ApkCert.signerCertSha256(part)) throw SecurityException("安装包签名不符")
                f.delete(); part.renameTo(f)
                ready = f
                return note(JSONObject().put("state", "ready").put("version", info.version).put("size", a.size)).also(cb)
            } catch (e: Exception) { err = e; part.delete() }
        }
        throw if (cancelled) IOException("已取消") else err
    }

    /** 需要权限时返回 {"need":"permission"}；否则提交安装会话，返回 {"via":"session"}。 */
    fun install(ctx: Context, mode: String): String {
        val f = ready?.takeIf { it.exists() } ?: throw IllegalStateException("安装包不存在，请重新下载")
        if (!canInstall(ctx)) { awaitingPerm = true; return JSONObject().put("need", "permission").toString() }
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        params.setSize(f.length())
        val id = pi.createSession(params)
        pi.openSession(id).use { s ->
            s.openWrite("base.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out) }
                s.fsync(out)
            }
            // 状态广播显式发给 UpdateReceiver；系统要往里填结果，须 MUTABLE。
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val status = PendingIntent.getBroadcast(ctx, id,
                Intent(ctx, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION_STATUS), flags)
            s.commit(status.intentSender)
        }
        return JSONObject().put("via", "session").put("mode", mode).put("session", id).toString()
    }

    fun cancel(): String {
        cancelled = true
        call?.cancel()
        if (last?.optString("state") in listOf("starting", "downloading", "verifying")) last = null
        return JSONObject().put("cancelled", busy).toString()
    }

    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    fun openPermSettings(ctx: Context): String {
        awaitingPerm = true
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "true"
    }

    /** 删掉下载目录（下载中不删）。 */
    fun cleanup(ctx: Context): String {
        if (busy) return JSONObject().put("deleted", 0).toString()
        val files = dir(ctx).listFiles() ?: emptyArray()
        files.forEach { it.delete() }
        ready = null
        if (last?.optString("state") == "ready") last = null
        return JSONObject().put("deleted", files.size).toString()
    }
}
