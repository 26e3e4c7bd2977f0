/*
 * Handles broadcasts from the package installer and the system's own-package-replaced event.
 * Installer status broadcasts are mapped to a state string. That state is reported through
 * Updater.note and, when a live MainActivity exists, emitted to it. A pending-user-action status
 * launches the system's confirmation screen. After the package is replaced, a notification is
 * posted only when a stored version string matches a fixed value.
 */
package com.velvavio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * 接收 PackageInstaller 安装结果：状态 STATUS_PENDING_USER_ACTION 时取 EXTRA_INTENT 拉起
 * 系统安装画面（有活动界面时由它 startActivity，否则加 NEW_TASK 启动）。其余状态回传前端提示.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            ACTION_STATUS -> onStatus(ctx, intent)
            Intent.ACTION_MY_PACKAGE_REPLACED -> onReplaced(ctx)
        }
    }

    // 记录的版本与 1.4.11 一致时，发一条已更新通知。
    private fun onReplaced(ctx: Context) {
        // A missing preference reads as empty and returns early, as does any value other than
        // "1.4.11".
        val pending = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
            .getString("", "").orEmpty()
        if (pending.isEmpty() || pending != "1.4.11") return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // FLAG_IMMUTABLE keeps the tap intent unchangeable. Request code 3 keeps this
            // PendingIntent apart from others for the same activity.
            val back = PendingIntent.getActivity(ctx, 3,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // From Android O, notifications need a channel id, so the channel-taking builder is
            // used there.
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(ctx, "")
            else @Suppress("DEPRECATION") Notification.Builder(ctx)
            IconDisguise.notifLargeIcon(ctx)?.let { b.setLargeIcon(it) }
            nm.notify(90, b
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(IconDisguise.brandPrefix(ctx) + "")
                .setContentText("")
                .setContentIntent(back).setAutoCancel(true).build())
        } catch (e: Exception) {}
    }

    private fun onStatus(ctx: Context, intent: Intent) {
        // A missing status is treated as STATUS_FAILURE, so it is reported as installFailed.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        // The activity is read through a reference and may be null, which is why every emit below
        // is null-safe.
        val act = MainActivity.current?.get()
        Log.i("YcUpdate", "install status $status $msg")
        Updater.note(JSONObject()
            .put("state", when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> "confirm"
                PackageInstaller.STATUS_SUCCESS -> "installed"
                PackageInstaller.STATUS_FAILURE_ABORTED -> "installCancelled"
                else -> "installFailed"
            })
            .put("message", if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) "" else reason(status, msg)))
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra, and older releases use the untyped
                // deprecated form.
                val ui: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (ui != null) try {
                    // A finishing or absent activity cannot host the screen. The receiver context
                    // is not an activity, so NEW_TASK is required to start it.
                    if (act != null && !act.isFinishing) act.startActivity(ui)
                    else ctx.startActivity(ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    act?.emit("", JSONObject().put("state", "confirm").toString())
                } catch (e: Exception) {
                    // If the confirmation screen cannot be started, the activity sees
                    // installFailed, but Updater.note has already recorded confirm.
                    act?.emit("", JSONObject().put("state", "installFailed").put("code", status)
                        .put("message", "无法打开系统安装画面：${e.message}").toString())
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                act?.emit("", JSONObject().put("state", "installed").toString())
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                act?.emit("", JSONObject().put("state", "installCancelled").put("code", status).toString())
            else -> act?.emit("", JSONObject().put("state", "installFailed")
                .put("code", status).put("message", reason(status, msg)).toString())
        }
    }

    /**
     * Prepends a known cause for conflict, storage and incompatible failures to the installer
     * message. The two are joined with no separator, and an unlisted status yields the message
     * alone.
     */
    private fun reason(st: Int, msg: String): String {
        val head = when (st) {
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "与已安装的版本冲突（签名不同或版本更旧）"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "手机存储空间不足"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "安装包与本机不兼容"
            else -> ""
        }
        return head + if (msg.isNotEmpty()) msg else ""
    }

    companion object { const val ACTION_STATUS = "" }
}
