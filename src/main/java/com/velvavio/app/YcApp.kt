/*
 * Sets up each process of the app. The browser, ads sandbox and direct processes run only their
 * own init and return early. The main process creates three notification channels on Android O and
 * later, and installs a crash handler that saves a scrubbed summary before passing the crash on.
 * initCore copies the geo assets to private storage once per asset version and hands that
 * directory to Libv2ray, at most once per process.
 */
package com.velvavio.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.velvavio.browser.DirectProcess
import com.velvavio.browser.ads.sandbox.AdsProcess
import go.Seq
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.Libv2ray

class YcApp : Application() {
    companion object {
        const val CHANNEL = "yc_vpn"
        const val CHANNEL_MSG = "yc_msg"
        const val CHANNEL_UPD = "yc_upd"
        // 标记核心已初始化；initCore 同步执行，只初始化一次。
        private val inited = AtomicBoolean(false)

        /**
         * 把必需的 geo 资源释出到内部存储目录 getDir("xray_assets")，
         * 该目录的绝对路径随后交给 Libv2ray.initCoreEnv。
         * 版本化复制：.ver 标记当前资产版本，版本变化才重复复制。
         */
        @Synchronized
        fun copyCoreAssets(ctx: Context): java.io.File {
            val dir = ctx.getDir("xray_assets", Context.MODE_PRIVATE)
            val version = 1920  // 升版本才会重复复制
            val marker = java.io.File(dir, ".ver")
            // A missing marker, or one whose text differs from version, recopies both files; a
            // marker holding "1919" with version 1920 copies again.
            val needCopy = !marker.exists() || marker.readText() != version.toString()
            if (needCopy) {
                listOf("geoip.dat", "geosite.dat").forEach { name ->
                    val tmp = java.io.File(dir, "$name.tmp")
                    // Each file is written to a .tmp sibling and then renamed, so the real name
                    // does not point at a half-written copy.
                    ctx.assets.open(name).use { ins ->
                        java.io.FileOutputStream(tmp).use { out -> ins.copyTo(out) }
                    }
                    tmp.renameTo(java.io.File(dir, name))
                }
                // The marker is written only after both files are copied, so an exception mid-copy
                // leaves the old marker and the next call copies again.
                marker.writeText(version.toString())
            }
            return dir
        }

        @Synchronized
        fun initCore(ctx: Context) {
            // inited is set only after initCoreEnv returns, so a setup that throws is tried again
            // on the next call.
            if (inited.get()) return
            val d = copyCoreAssets(ctx)
            Seq.setContext(ctx.applicationContext)
            Libv2ray.initCoreEnv(d.absolutePath, "")
            inited.set(true)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // 浏览器、广告沙箱、直连子进程只做各自的初始化，随即返回。
        if (com.velvavio.browser.BrowserProcess.isBrowserProcess(this)) {
            com.velvavio.browser.BrowserProcess.init(this)
            return
        }
        if (AdsProcess.isAdsProcess(this)) {
            AdsProcess.init(this)
            return
        }
        if (DirectProcess.isDirectProcess(this)) {
            DirectProcess.init(this)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_MSG, "客服消息", NotificationManager.IMPORTANCE_DEFAULT))
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_UPD, "应用更新", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // 崩溃时把脱敏后的摘要写入 ana_crash.json，再交给原默认处理器。
        val defHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // URLs become <url> and runs of four or more digits become <n>, then the text is
                // cut to 200 chars; "port 10808" becomes "port <n>".
                val msg = (e.message ?: "")
                    .replace(Regex("https?://\\S+"), "<url>")
                    .replace(Regex("\\d{4,}"), "<n>")
                    .take(200)
                val frames = org.json.JSONArray()
                // Keeps at most eight frames from com.velvavio classes, as file:line strings.
                e.stackTrace.filter { it.className.startsWith("com.velvavio") }
                    .take(8).forEach { frames.put("${it.fileName}:${it.lineNumber}") }
                java.io.File(filesDir, "ana_crash.json").writeText(
                    org.json.JSONObject()
                        .put("type", e.javaClass.simpleName)
                        .put("msg", msg)
                        .put("frames", frames)
                        .put("model", android.os.Build.MODEL)
                        .put("ts", System.currentTimeMillis())
                        .toString())
            } catch (_: Throwable) {}
            // Failures while writing are swallowed so the previous handler still runs; if none was
            // set, the crash goes no further.
            defHandler?.uncaughtException(t, e)
        }
    }
}
