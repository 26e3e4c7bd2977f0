package com.velvavio.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (`mvn test -Dtest=AppStart`): starts the app as Android does, with
 * Robolectric as the host. It launches the manifest's MAIN/LAUNCHER activity, follows the
 * activities each one starts, prints the screen that is up with a dump of its views and saves a
 * screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric binds no service by itself: the host service answers its binder as Android would.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BrowserHostService::class.java),
            Robolectric.setupService(BrowserHostService::class.java).onBind(Intent()))
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        var hops = 0
        while (intent != null && hops++ < 5) {
            // A launcher alias names its target activity.
            val name = app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.let { it.targetActivity ?: it.name } ?: intent.component?.className ?: break
            println("start: launching $name")
            val cls = try {
                Class.forName(name).asSubclass(Activity::class.java)
            } catch (e: Throwable) {
                println("start: $name is not in the build ($e)"); break
            }
            val act = try {
                Robolectric.buildActivity(cls, intent).setup().get()
            } catch (e: Throwable) {
                println("start: $name failed: $e"); e.printStackTrace(); break
            }
            ShadowLooper.idleMainLooper()
            if (!act.isFinishing) screen = act
            intent = shadowOf(act).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
        val up = screen ?: run { println("start: no screen is up"); return }
        // Gives the screen's background work (session, quota) a few seconds to come back.
        repeat(40) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        println("start: screen up: ${up.javaClass.name}")
        val root = up.window.decorView
        dump(root, 0, intArrayOf(0))
        val w = root.width.takeIf { it > 0 } ?: 1080
        val h = root.height.takeIf { it > 0 } ?: 1920
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start-${up.javaClass.simpleName}.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot ${out.absolutePath}")
    }

    private fun dump(v: View, depth: Int, count: IntArray) {
        if (count[0]++ > 60 || v.visibility == View.GONE) return
        val id = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (_: Exception) { "#${v.id}" } else ""
        val text = (v as? TextView)?.text?.toString()?.take(40)?.let { " \"$it\"" }
            ?: (v as? android.webkit.WebView)?.url?.let { " <$it>" } ?: ""
        println("start: " + "  ".repeat(depth) + v.javaClass.simpleName + (if (id.isNotEmpty()) " @$id" else "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, count)
    }
}
