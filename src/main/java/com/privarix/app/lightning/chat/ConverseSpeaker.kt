package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtReact
import com.privarix.app.lightning.LtText
import com.privarix.app.roles.assist.AssistLog
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/** The conversation speaker: takes the queued pieces of the reply and speaks them one by one.
 *  Stops as soon as the user aborts or a newer reply starts. */
internal class ConverseSpeaker(private val q: Channel<String>, private val replyGen: Int, private val userFx: String?,
                               private val chatService: VoiceChatService, private val spoken: Ref.IntRef,
                               private val firstViaPhone: Boolean, private val phoneDone: Ref.BooleanRef) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    suspend fun sayIt(x: String) {
      // Checked before every piece so an abort or a newer reply generation silences this reply at
      // once.
      if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) return
      // the first non-blank piece may be spoken through the phone only
      if (firstViaPhone && !phoneDone.element && x.isNotBlank()) {
        // Set before trying, so the phone path is tried at most once, even if it fails.
        phoneDone.element = true
        val first = !VoiceChatService.speaking
        VoiceChatService.speaking = true
        if (first) AssistLog.mark("tts_start gen=$replyGen")
        val ok = try {
          // Phone playback is not cut off by cancellation; the abort and generation check is
          // repeated in case they changed meanwhile.
          withContext(NonCancellable) {
            if (!VoiceChatService.userAbort && replyGen == VoiceChatService.loopGen) chatService.voice.phoneOnly(x) else false
          }
        } catch (e: CancellationException) { false } catch (e: Exception) { false }
        if (ok) {
          // E.g. speak_first at 1000 and lastFirstAudioMs 250 mark first_audio at 1250; a negative
          // delay counts as 0.
          LtLat.markAt("first_audio", (LtLat.of("speak_first") ?: 0L) + chatService.voice.lastFirstAudioMs.coerceAtLeast(0L))
          return
        }
        // phone playback failed: fall back to the normal voice
        chatService.say(x, replyGen)
        return
      }
      chatService.say(x, replyGen)
      if (spoken.element == 0)
        LtLat.markAt("first_audio", (LtLat.of("speak_first") ?: 0L) + chatService.voice.lastFirstAudioMs.coerceAtLeast(0L))
    }
    for (raw in q) {
      if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) break
      // speak the speakable form of the piece, or the raw piece when nothing is left
      val t = LtText.speakable(raw).ifBlank { raw }.also {
        // keep the reply so far
        LtReact.noteReply((LtReact.turnReply + " " + raw).trim())
        if (spoken.element == 0) { chatService.replied = true
          // the first piece ends the LLM stage
          if (AssistLog.llmMs < 0) AssistLog.llmMs += System.currentTimeMillis()
          AssistLog.llmOk = true; AssistLog.mark("llm_response")
          LtReact.onModel(it, 0, false); LtLat.mark("speak_first") }
      }
      // Sound effects OFF: say the words and drop every sound cue.
      if (!chatService.s.sfx) {
        // With cues but no words nothing is said, so cue text is never read aloud; with no cues
        // the whole text is said.
        val words = LtSfx.split(t).first.ifBlank { if (LtSfx.split(t).second.isNotEmpty()) "" else t }
        sayIt(words)
      } else {
        // on the first piece, leave out the effect the user asked for
        val segs = LtSfx.segments(t).let { if (spoken.element == 0) LtSfx.without(it, userFx) else it }
        LtSfx.perform(segs, emptyList(), ::sayIt, { k, more ->
          try { chatService.sfx.playOne(k, if (more) 1800L else 4000L) } catch (e: CancellationException) { throw e } catch (e: Exception) { }
        })
      }
      // Counts every piece, even one that said nothing, so first-piece handling happens once.
      if (spoken.element == 0) LtLat.mark("first_spoken"); spoken.element++
    }
  }
}
