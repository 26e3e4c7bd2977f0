/*
 * Wraps an ExecutorService so that tasks submitted after shutdown are logged and dropped instead
 * of throwing on the caller's thread.
 */
package com.velvavio.browser

import android.util.Log
import com.velvavio.browser.RemoteBrowserHost.Companion.TAG
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

/** 尽力而为的任务投递：shutdown 后的 RejectedExecutionException 不抛到调用线程，只记录。*/
class SafeExecutor(private val ex: ExecutorService, private val tag: String) {
    fun execute(r: Runnable) {
        if (ex.isShutdown) { Log.w(TAG, "$tag: dropped task after shutdown"); return }
        try {
            ex.execute(r)
        } catch (e: RejectedExecutionException) {
            // 判 isShutdown 与 execute 之间的竞态：记录后丢弃
            Log.w(TAG, "$tag: rejected", e)
        }
    }

    /**
     * After this, execute() only logs and discards new tasks.
     */
    fun shutdown() = ex.shutdown()
    val isShutdown get() = ex.isShutdown
}
