/*
 * Holds one tab's WebView together with its page state, injected scripts, error-page flags and
 * thumbnail.
 */
package com.velvavio.browser

import android.graphics.Bitmap
import android.webkit.WebView
import androidx.webkit.ScriptHandler

/** 一个标签页。*/
class Tab(val id: Int, val web: WebView, val incognito: Boolean) {
    @Volatile var isNewtab = false
    @Volatile var url: String = ""
    var title: String = ""
    var progress: Int = 0
    var desktop = false
    var script: ScriptHandler? = null      // 页间保持的 WebViewCompat document-start 脚本（退订用）
    // 额外注册的 document-start 脚本
    val extraScripts = ArrayList<ScriptHandler>()
    var errorPagePending = false           // 待渲染错误页
    var errorShown = false                 // 当前展示的是错误页
    var bannerMutedUntil = 0L              // 横幅静音截止时间
    // 标签打开时间
    val openedAt = System.currentTimeMillis()
    var thumb: Bitmap? = null              // 标签缩略图
}
