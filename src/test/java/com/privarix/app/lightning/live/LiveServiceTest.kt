package com.privarix.app.lightning.live

import android.Manifest
import android.content.Intent
import com.privarix.app.interop.ReaderLink
import org.robolectric.RuntimeEnvironment
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.TestKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import stubs.lightning.LightningStandIn

@RunWith(RobolectricTestRunner::class)
class LiveServiceTest {

    /** A Live session started by the toggle broadcast against the stand-in: setup, mic audio up, the model's audio and a tool call
     *  down, the tool run on the phone and answered, the turn's transcript on the Live screen. */
    @Test
    fun liveSessionRunsAToolCallOfTheModel() {
        TestKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, "com.futuremagic.permission.LINK")
        // The mic hears a steady tone, one 20 ms block at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until n / 2) { val v = if (i % 16 < 8) 3000 else -3000; b[off + 2 * i] = v.toByte(); b[off + 2 * i + 1] = (v shr 8).toByte() }
                return n
            }
        })
        LightningStandIn("live-key", liveTool = "get_battery").use { si ->
            LightningSettings(app).setKey(LtProviders.P.GEMINI, "live-key")
            app.getSharedPreferences("fmd_live", 0).edit().putString("live_url", si.liveUrl).commit()
            app.sendBroadcast(Intent(ReaderLink.ACTION_TOGGLE_LIVE).setPackage(app.packageName))
            ShadowLooper.idleMainLooper()
            val started = shadowOf(app).nextStartedService
            assertEquals(LiveService::class.java.name, started.component!!.className)
            val svc = Robolectric.buildService(LiveService::class.java, started).create().startCommand(0, 1).get()
            val end = System.currentTimeMillis() + 20_000
            while (LiveService.status.value.lines.none { !it.first } && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(); Thread.sleep(20)
            }
            assertEquals("models/" + LiveProto.MODELS.first(), si.liveIn.first().getAsJsonObject("setup").get("model").asString)
            assertTrue(si.liveIn.any { it.has("realtimeInput") })
            val answer = si.liveIn.first { it.has("toolResponse") }.getAsJsonObject("toolResponse")
                .getAsJsonArray("functionResponses")[0].asJsonObject
            assertEquals("fc_1", answer.get("id").asString)
            assertTrue(answer.getAsJsonObject("response").get("ok").asBoolean)
            val lines = LiveService.status.value.lines
            assertTrue(lines.first { it.first }.second.endsWith("ms of audio"))
            assertTrue(lines.first { !it.first }.second.contains("Done:"))
            svc.onDestroy()
            assertEquals(LiveService.Phase.OFF, LiveService.status.value.phase)
        }
        ShadowAudioRecord.clearSource()
    }
}
