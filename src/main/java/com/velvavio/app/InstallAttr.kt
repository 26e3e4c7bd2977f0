package com.velvavio.app

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 安装归因：下载页把邀请/渠道信息写进剪贴板，装好后首次打开从剪贴板读出（须在 UI 线程读）。 */
object InstallAttr {
    /** 返回 {"text": 剪贴板文字}；读不到时 text 为空。 */
    fun clip(act: Activity): String {
        var text = ""
        val read = {
            text = try {
                val cm = act.getSystemService(ClipboardManager::class.java)
                cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(act)?.toString() ?: ""
            } catch (_: Exception) { "" }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) read()
        else {
            val l = CountDownLatch(1)
            act.runOnUiThread { read(); l.countDown() }
            l.await(3, TimeUnit.SECONDS)
        }
        return JSONObject().put("text", text).toString()
    }
}
