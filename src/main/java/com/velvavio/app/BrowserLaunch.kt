/*
 * Launcher activity that shows nothing: it syncs the icon brand, starts guest boot and prefetch
 * work, and opens BrowserActivity by class name. If that start throws, it opens the browser tab of
 * MainActivity instead, then finishes at once.
 */
package com.velvavio.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 启动器入口：打开 BrowserActivity，失败时回落到 MainActivity 的浏览器页，然后 finish。
 */
class BrowserLaunch : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try { IconDisguise.syncBrand(this, intent?.component?.className) } catch (_: Throwable) {}
        val app = applicationContext
        GuestBoot.ensureAsync(app)
        BrowserHostService.prefetchAssert(app)
        try {
            startActivity(Intent().setClassName(this, "com.velvavio.browser.BrowserActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("entry", "launcher"))
        } catch (_: Exception) {
            startActivity(Intent(this, MainActivity::class.java)
                .putExtra("open", "tab:browser")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
        // Zero animations let this pass-through activity close without a visible transition.
        @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }
}
