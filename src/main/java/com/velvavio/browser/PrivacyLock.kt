/*
 * Holds the app-lock state for one activity. Settings live in the ycb_lock preferences. onResume
 * decides whether to lock using the time that onPause recorded, and applySecure mirrors the on and
 * secure flags into FLAG_SECURE on the window. The PIN is stored only as a salted PBKDF2 hash that
 * checkPin recomputes, and promptBio offers biometric unlock instead. The host activity must call
 * onPause and onResume from its own lifecycle for the timeout to work.
 */
package com.velvavio.browser

import android.content.Context
import android.os.Build
import android.util.Base64
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 隐私与安全：PIN 锁 + 生物识别 + FLAG_SECURE 防截屏/录屏。
 * PIN：PBKDF2-SHA256（12 万轮、16 字节随机盐）本机哈希；生物识别走系统认证。
 */
class PrivacyLock(private val act: AppCompatActivity) {
    private val sp = act.getSharedPreferences("ycb_lock", Context.MODE_PRIVATE)
    var locked = false
        private set
    /**
     * Zero means no pause has been recorded yet, and onResume treats that as requiring a lock.
     */
    private var leftAt = 0L

    val on get() = sp.getBoolean("on", false)
    val bio get() = sp.getBoolean("bio", false)
    val secure get() = sp.getBoolean("secure", true)   // 默认开：防截屏/录屏/隐私缩略
    val timeoutMin get() = sp.getInt("timeout", 1)      // 分钟：0 立即锁 / <0 不按超时锁
    val clearOnLock get() = sp.getBoolean("clear_lock", false)  // 锁定时清标签
    val clearOnExit get() = sp.getBoolean("clear_exit", false)  // 退出时清标签
    val defaultIncognito get() = sp.getBoolean("incog", false)  // 默认开无痕标签

    fun applySecure() {
        if (on && secure) act.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else act.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun onResume(show: (Boolean) -> Unit) {
        val elapsed = System.currentTimeMillis() - leftAt
        if (!on) { locked = false; show(false); return }
        // timeoutMin<0 时 resume 不按超时自动锁
        val need = locked || (timeoutMin >= 0 && (leftAt == 0L || elapsed >= timeoutMin * 60_000L))
        if (need) { locked = true; show(true) } else show(false)
        applySecure()
    }

    fun onPause() { leftAt = System.currentTimeMillis() }
    /**
     * Stamping leftAt at unlock means a resume shortly after unlocking falls inside the timeout.
     */
    fun unlock() { locked = false; leftAt = System.currentTimeMillis() }
    /** 立即锁（下次 onResume 强制锁屏）。 */
    fun forceLock() { locked = true }

    /**
     * Disabling the lock clears any pending lock and removes FLAG_SECURE, because applySecure
     * requires on.
     */
    fun setEnabled(v: Boolean) { sp.edit().putBoolean("on", v).apply(); if (!v) locked = false; applySecure() }
    fun setBio(v: Boolean) { sp.edit().putBoolean("bio", v).apply() }
    fun setSecure(v: Boolean) { sp.edit().putBoolean("secure", v).apply(); applySecure() }
    fun setTimeout(m: Int) { sp.edit().putInt("timeout", m).apply() }
    fun setClearOnLock(v: Boolean) { sp.edit().putBoolean("clear_lock", v).apply() }
    fun setClearOnExit(v: Boolean) { sp.edit().putBoolean("clear_exit", v).apply() }
    fun setDefaultIncog(v: Boolean) { sp.edit().putBoolean("incog", v).apply() }

    fun hasPin() = sp.contains("hash")

    fun setPin(pin: String) {
        require(pin.length in 4..6 && pin.all { it.isDigit() }) { "PIN 须为 4–6 位数字" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf(pin, salt)
        sp.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", Base64.encodeToString(hash, Base64.NO_WRAP)).apply()
    }

    fun checkPin(pin: String): Boolean {
        // If either the salt or the hash is missing, no PIN is set and every check returns false.
        val salt = Base64.decode(sp.getString("salt", null) ?: return false, Base64.NO_WRAP)
        val want = Base64.decode(sp.getString("hash", null) ?: return false, Base64.NO_WRAP)
        return Arrays.equals(pbkdf(pin, salt), want)
    }

    fun clearPin() {
        // Removing the PIN also turns off the lock and biometric unlock, so the lock is not left
        // enabled without a PIN.
        sp.edit().remove("salt").remove("hash").putBoolean("on", false).putBoolean("bio", false).apply()
        locked = false
    }

    fun bioAvailable(): Boolean {
        // Below API 28, biometrics are reported unavailable without asking BiometricManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return BiometricManager.from(act).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    fun promptBio(onOk: () -> Unit, onFail: (String) -> Unit) {
        if (!bioAvailable()) { onFail("此设备不支持生物识别"); return }
        val exec = ContextCompat.getMainExecutor(act)
        val bp = BiometricPrompt(act, exec, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onOk()
            override fun onAuthenticationError(code: Int, err: CharSequence) {
                // If the user cancels or taps the Use PIN button, neither callback runs, so
                // falling back to the PIN is up to the caller.
                if (code != BiometricPrompt.ERROR_USER_CANCELED && code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) onFail(err.toString())
            }
            // A single failed match is ignored; only errors reach onFail.
            override fun onAuthenticationFailed() {}
        })
        val info = BiometricPrompt.PromptInfo.Builder().setTitle("解锁${Brand.name(act)}").setSubtitle("验证指纹或面容")
            .setNegativeButtonText("使用 PIN").build()
        bp.authenticate(info)
    }

    /**
     * Uses 120000 iterations and a 256-bit output. checkPin only matches if these stay the same as
     * when setPin stored the hash.
     */
    private fun pbkdf(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).encoded
}
