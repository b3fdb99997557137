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
import com.privarix.app.ai.AiPresets
import com.privarix.app.ui.Ui
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubs.ai.AiStandIn
import stubs.lightning.LightningStandIn
import stubs.lightning.SoundStandIn
import stubs.lightning.StandInRouter
import stubs.lightning.VoiceStandIn
import stubs.shizuku.ShizukuStandIn
import stubs.web.LocalWebServer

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
        fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }
        val cls = prop("start.component") ?: MainActivity::class.java.name
        val intent = Intent(prop("start.action") ?: Intent.ACTION_MAIN)
        intent.component = ComponentName(BuildConfig.APPLICATION_ID, cls)
        prop("start.data")?.let { intent.data = Uri.parse(it) }
        prop("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        // What stubs/ holds, started for the app and reached through its own settings: Shizuku, the AI
        // and voice services (they take the key start.key, default "start", once it is entered in the
        // app; one router stands at base_gemini and base_groq and hands each call to the stand-in that
        // answers it), the sound libraries (holding no recordings, so only the bundled effects are
        // found) and the web (the ad-block lists are fetched from target/start-web).
        val app = RuntimeEnvironment.getApplication()
        fun prefs(name: String) = app.getSharedPreferences(name, 0).edit()
        val key = prop("start.key") ?: "start"
        ShizukuStandIn.install()
        val lightning = LightningStandIn(key)
        val voice = VoiceStandIn(key)
        val sounds = SoundStandIn()
        val ai = AiStandIn(key, (AiPresets.GEMINI_MODELS + AiPresets.OPENAI_MODELS + AiPresets.GROQ_MODELS).map { it.id })
        val web = LocalWebServer(File("target", "start-web").apply { mkdirs() })
        val router = StandInRouter { path, body ->
            when {
                path.startsWith("/groq/audio/") -> voice.groqBase + path.removePrefix("/groq")
                path.startsWith("/groq/") -> lightning.base + path.removePrefix("/groq")
                "\"AUDIO\"" in body || "\"inline_data\"" in body -> voice.geminiBase + path.removePrefix("/gemini")
                else -> lightning.geminiBase + path.removePrefix("/gemini")
            }
        }
        prefs("fmd_lightning").putString("base_openai", lightning.base).putString("base_gemini", router.base + "/gemini")
            .putString("base_search", lightning.searchBase)
            .putString("base_cartesia", voice.base).putString("base_eleven", voice.base).putString("base_groq", router.base + "/groq")
            .putString("base_nasa", sounds.base).putString("base_commons", sounds.base).putString("base_archive", sounds.base).apply()
        prefs("fmd_live").putString("live_url", lightning.liveUrl).apply()
        prefs("fmd_ai").putString("base_url", ai.base).apply()
        prefs("fmd_adblock").putString("lists_base", web.base).apply()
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
        lightning.close(); ai.close(); web.close(); router.close()
    }

    /** Text of plain views, for the activities that are not drawn with Compose. */
    private fun viewTexts(v: View): List<String> = when {
        v is TextView && v.isShown && v.text.isNotEmpty() -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
