/*
 * Returns the 32-byte master key. It reads the key from the no-backup directory, or creates it
 * under a file lock, and caches it in memory until destroy clears both copies.
 */
package com.velvavio.browser.video

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom

/**
 * 保险库主密钥：首次使用时随机生成，存于应用私有目录；各进程读同一文件，
 * 文件锁保证只生成一次。
 */
object VaultKeys {
    @Volatile private var cached: ByteArray? = null

    private fun file(ctx: Context) = File(ctx.noBackupFilesDir, "vault.key")

    @Synchronized
    fun master(ctx: Context): ByteArray {
        cached?.let { return it }
        val f = file(ctx)
        val key = RandomAccessFile(File(f.path + ".lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use {
                // A file of any length other than 32 bytes, including a missing file, makes a new
                // key.
                if (f.length() == 32L) f.readBytes()
                else ByteArray(32).also { k ->
                    SecureRandom().nextBytes(k)
                    // The new key is written to a temporary file first and then renamed into
                    // place.
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(k)
                    tmp.renameTo(f)
                }
            }
        }
        cached = key
        return key
    }

    /** 清空保险库时销毁密钥，下次 master() 生成新的。 */
    @Synchronized
    fun destroy(ctx: Context) {
        cached = null
        file(ctx).delete()
    }
}
