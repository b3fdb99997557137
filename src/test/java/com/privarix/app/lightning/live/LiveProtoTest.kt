package com.privarix.app.lightning.live

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privarix.app.lightning.Lt
import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtTools
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Live wire rules: what the server's messages turn into, and the messages the app builds. */
@RunWith(RobolectricTestRunner::class)
class LiveProtoTest {

    @Test
    fun parsesServerMessagesInOrder() {
        val pcm = byteArrayOf(1, 2, 3, 4)
        val ev = LiveProto.parse("""{"serverContent":{"modelTurn":{"parts":[{"inlineData":{"mimeType":"audio/pcm;rate=24000","data":"${Base64.getEncoder().encodeToString(pcm)}"}},{"inlineData":{"mimeType":"image/png","data":"AA=="}}]},
            "inputTranscription":{"text":"hi"},"outputTranscription":{"text":"  "},"interrupted":true,"turnComplete":true},
            "toolCall":{"functionCalls":[{"name":"get_battery","id":"c1"},{"name":"open_app","args":{"app_name":"Notes"}}]},
            "sessionResumptionUpdate":{"newHandle":"h2","resumable":true},"goAway":{}}""")
        assertEquals(listOf("Audio", "Heard", "Interrupted", "TurnComplete", "Tools", "Resume", "GoAway"), ev.map { it.javaClass.simpleName })
        assertTrue((ev[0] as LiveProto.Ev.Audio).pcm.contentEquals(pcm))
        val calls = (ev[4] as LiveProto.Ev.Tools).calls
        assertEquals("c1", calls[0].id); assertEquals(JsonObject(), calls[0].args)
        assertNull(calls[1].id); assertEquals("Notes", calls[1].str("app_name"))
        assertEquals("", (ev[6] as LiveProto.Ev.GoAway).left)
        // A handle the server marks as not resumable is not kept; broken text is one error.
        assertTrue(LiveProto.parse("""{"sessionResumptionUpdate":{"newHandle":"h3","resumable":false}}""").isEmpty())
        assertEquals(listOf(LiveProto.Ev.Error("bad json")), LiveProto.parse("not json"))
        assertEquals(listOf(LiveProto.Ev.VoiceStart), LiveProto.parse("""{"serverContent":{"voiceActivity":{"type":"ACTIVITY_START"}}}"""))
    }

    @Test
    fun buildsSetupAudioAndToolResponses() {
        val base = LtTools.functions()
        val sms = base.first { it.get("name").asString == LtTools.SMS }.toString()
        val tools = LiveProto.tools(base)
        // Sensitive tools get an optional "confirmed" flag on a copy; the catalog stays as it was.
        val smsLive = tools.first { it.get("name").asString == LtTools.SMS }.getAsJsonObject("parameters")
        assertTrue(smsLive.getAsJsonObject("properties").has("confirmed"))
        assertFalse(smsLive.getAsJsonArray("required").toString().contains("confirmed"))
        assertEquals(sms, base.first { it.get("name").asString == LtTools.SMS }.toString())
        assertTrue(tools.any { it.get("name").asString == LiveProto.STOP_LIVE })

        val setup = JsonParser.parseString(LiveProto.setup("m1", "sys", tools, "Puck", "h1", affective = true, search = false))
            .asJsonObject.getAsJsonObject("setup")
        assertEquals("models/m1", setup.get("model").asString)
        assertEquals("Puck", setup.getAsJsonObject("generationConfig").getAsJsonObject("speechConfig")
            .getAsJsonObject("voiceConfig").getAsJsonObject("prebuiltVoiceConfig").get("voiceName").asString)
        assertEquals("h1", setup.getAsJsonObject("sessionResumption").get("handle").asString)
        assertEquals(1, setup.getAsJsonArray("tools").size())
        val noVoice = JsonParser.parseString(LiveProto.setup("m1", "sys", tools, "", null)).asJsonObject.getAsJsonObject("setup")
        assertFalse(noVoice.getAsJsonObject("generationConfig").has("speechConfig"))
        assertEquals(2, noVoice.getAsJsonArray("tools").size())

        val audio = JsonParser.parseString(LiveProto.audio(byteArrayOf(9, 8, 7, 6), 2)).asJsonObject
            .getAsJsonObject("realtimeInput").getAsJsonObject("audio")
        assertTrue(Base64.getDecoder().decode(audio.get("data").asString).contentEquals(byteArrayOf(9, 8)))

        val resp = JsonParser.parseString(LiveProto.toolResponse(listOf(
            LtCall("get_battery", JsonObject(), "c1") to Lt.ok("50%"), LtCall("go_home", JsonObject()) to Lt.fail("no")))).asJsonObject
            .getAsJsonObject("toolResponse").getAsJsonArray("functionResponses")
        assertEquals("c1", resp[0].asJsonObject.get("id").asString)
        assertFalse(resp[1].asJsonObject.has("id"))
        assertEquals("go_home", resp[1].asJsonObject.get("name").asString)
    }
}
