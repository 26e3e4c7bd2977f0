/*
 * Holds process-wide VPN state in a singleton. emit applies a state string to the flags and then
 * hands the outcome once to every queued waiter and to the listener. markConnecting opens a
 * connecting window that isConnecting treats as expired after 45 seconds.
 */
package com.velvavio.app

/** VPN 连接状态与当前线路 */
object VpnState {
    @Volatile var connecting = false
    @Volatile var connected = false
    @Volatile var lastError: String? = null
    @Volatile var since = 0L
    @Volatile var nodeName = ""
    var listener: ((String, String?) -> Unit)? = null
    @Volatile var connectingAt = 0L

    fun markConnecting() { connecting = true; connectingAt = System.currentTimeMillis() }
    /** 连接中状态超过 45s 即视为失效，允许重新发起连接 */
    fun isConnecting(): Boolean =
        connecting && System.currentTimeMillis() - connectingAt < 45_000

    private val waiters = mutableListOf<(Boolean, String?) -> Unit>()

    @Synchronized
    fun addWaiter(w: (Boolean, String?) -> Unit) {
        waiters.add(w)
    }

    fun emit(state: String, message: String? = null) {
        // Only these three terminal states end the connecting window; any other state string
        // leaves the connecting flag as it is.
        if (state == "disconnected" || state == "connected" || state == "error") {
            connecting = false
        }
        when (state) {
            "connected" -> {
                connected = true
                since = System.currentTimeMillis()
                lastError = null
            }
            "disconnected" -> connected = false
            "error" -> {
                connected = false
                lastError = message
            }
        }
        // Waiters are copied and cleared under the lock, then called outside it, so each fires
        // once, with true only for "connected".
        val ws = synchronized(this) { waiters.toList().also { waiters.clear() } }
        ws.forEach { it(state == "connected", message) }
        listener?.invoke(state, message)
    }
}
