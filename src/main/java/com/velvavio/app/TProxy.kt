/*
 * Loads the native tunnel library on the first availability check and caches success or failure.
 * It exposes JNI calls to start on a config path and descriptor, stop, read stats and check
 * whether it is running.
 */
package com.velvavio.app

object TProxy {
    @Volatile private var loaded: Boolean? = null
    /** 按需加载 native 库,结果缓存。 */
    fun available(): Boolean {
        if (loaded == null) {
            loaded = try { System.loadLibrary("hev-socks5-tunnel"); true }
                     catch (t: Throwable) { false }
        }
        return loaded == true
    }
    @JvmStatic external fun TProxyStartService(configPath: String, fd: Int): Boolean
    @JvmStatic external fun TProxyStopService(): Boolean
    @JvmStatic external fun TProxyGetStats(): LongArray
    @JvmStatic external fun TProxyIsRunning(): Boolean
}
