/*
 * Keeps video downloads running in a foreground service. It registers a listener on VideoDl that
 * refreshes the notification's task count on each change. The service stops itself once no task is
 * active. onStartCommand enters the foreground before the first update, and that update may stop
 * the service at once.
 */
package com.velvavio.browser.video

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.velvavio.browser.R

/** 下载进行中保持前台；没有活动任务时自行结束。 */
class VideoDlService : Service() {
    /**
     * Kept as a single instance so that the same reference can be removed in onDestroy.
     */
    private val listener: () -> Unit = { update() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "视频下载", NotificationManager.IMPORTANCE_LOW))
        VideoDl.listeners.add(listener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification(VideoDl.activeCount())
        // From API 29 the foreground type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(ID, n)
        update()
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY
    }

    private fun update() {
        val count = VideoDl.activeCount()
        // Zero active tasks stop the service instead of posting a notification.
        if (count == 0) { stopSelf(); return }
        getSystemService(NotificationManager::class.java).notify(ID, notification(count))
    }

    @Suppress("DEPRECATION")
    private fun notification(count: Int): Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("正在下载视频")
            .setContentText("$count 个任务进行中")
            .setOngoing(true)
            .build()

    override fun onDestroy() {
        VideoDl.listeners.remove(listener)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "yc_dl"
        const val ID = 7
    }
}
