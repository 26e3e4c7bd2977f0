/*
 * Identifies the ":browser" process by its name and gives that process's WebView a separate data
 * directory.
 */
package com.velvavio.browser

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.WebView
import java.io.File

/**
 * 进程隔离：浏览器运行在独立的 ":browser" 进程里，网络走自己的 BrowserNet。
 * [init] 给本进程的 WebView 设置独立的数据目录后缀。
 */
object BrowserProcess {
    const val SUFFIX = ":browser"

    fun isBrowserProcess(app: Application): Boolean =
        processName(app).endsWith(SUFFIX)

    fun processName(app: Application): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        // Below API 28, the name is read from cmdline with its trailing NUL padding trimmed. Any
        // read failure yields an empty name, so isBrowserProcess returns false.
        return try { File("/proc/self/cmdline").readText().trim(Char(0), ' ') } catch (_: Exception) { "" }
    }

    /** 只应在浏览器进程里、首次使用 WebView 前调用。 */
    fun init(app: Application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This throws if WebView was already used in this process. The exception is caught and
            // only logged.
            try { WebView.setDataDirectorySuffix("browser") } catch (e: Exception) {
                Log.w("YcBrowser", "suffix", e)
            }
        }
    }
}
