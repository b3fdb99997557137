package com.privarix.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privarix.app.ui.Ui
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the app as the launcher does (the
 * Application first, then the activity), lets it settle, prints the text on the screen and writes a
 * PNG of it under target/. System properties choose another entry point: start.component (activity
 * class), start.action, start.data (URI), start.extras (k=v,k=v).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val cls = System.getProperty("start.component")?.takeIf { it.isNotBlank() } ?: MainActivity::class.java.name
        val intent = Intent(System.getProperty("start.action")?.takeIf { it.isNotBlank() } ?: Intent.ACTION_MAIN)
        intent.component = ComponentName(BuildConfig.APPLICATION_ID, cls)
        System.getProperty("start.data")?.takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val ui = Ui()
        Ui.freshCompose()
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup().get()
        ui.idle()
        println("== ${activity.javaClass.name}" + if (activity.isFinishing) " (finished)" else "")
        (ui.texts() + viewTexts(activity.window.decorView)).forEach { println(it) }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target", "start-${activity.javaClass.simpleName}.png")
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }

    /** Text of plain views, for the activities that are not drawn with Compose. */
    private fun viewTexts(v: View): List<String> = when {
        v is TextView && v.isShown && v.text.isNotEmpty() -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
