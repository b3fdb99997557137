package com.privarix.app.roles.browser

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import android.app.Application
import org.robolectric.annotation.Config
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.web.LocalWebServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowserDownloadsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun apkDownloadCompletesWithItsNotification() {
        val dir = tmp.newFolder()
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        File(dir, "tool.apk").writeBytes(bytes)
        val c = RuntimeEnvironment.getApplication() as Context
        var ready: File? = null
        val ui = object : BrowserDownloads.Ui {
            override fun say(text: String) {}
            override fun installReady(file: File) { ready = file }
            override fun onProgress(pct: Int, indeterminate: Boolean) {}
            override fun onDownloadUiStart(fileName: String) {}
            override fun onDownloadUiEnd(ok: Boolean) {}
        }
        LocalWebServer(dir).use { web ->
            BrowserDownloads.downloadApk(c, web.base + "/tool.apk", null, null, null, ui)
            val until = System.currentTimeMillis() + 10_000
            while (ready == null && System.currentTimeMillis() < until) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        }
        assertTrue(ready!!.readBytes().contentEquals(bytes))
        assertTrue(BrowserDownloads.list(c).single().done)
        val n = shadowOf(c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("tool.apk downloaded", shadowOf(n).contentText)
    }
}
