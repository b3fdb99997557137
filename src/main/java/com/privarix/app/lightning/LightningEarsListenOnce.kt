package com.privarix.app.lightning

import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import com.privarix.app.roles.assist.AssistLog
import com.privarix.app.roles.assist.AssistMediaHold
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Single listen attempt. Optionally opens our own microphone, arms a
 * fresh recogniser and returns what it heard.
 *
 * Gives up after 25 s with [SpeechRecognizer.ERROR_SPEECH_TIMEOUT].
 */
internal suspend fun LightningEars.listenOnce(
  own: Boolean,
  lang: String?,
  forceCn: ComponentName?,
  onDevice: Boolean,
  onPartial: (String) -> Unit,
): LightningEars.Heard = withContext(Dispatchers.Main) {
  // On the system mic, let a cue that is still playing end first.
  if (!own) LtMicCue.awaitEnd()
  // Previous listen's resources.
  cancelRec()

  // Own stream first; if it fails to open, the listen goes on without it.
  val src = if (own) {
    try {
      LtMicPipe(c).also { it.start() }
    } catch (e: Exception) {
      LtUsage.add("stt", "own mic: ${e.javaClass.simpleName}")
      null
    }
  } else null
  pipe = src

  // Release any previous recogniser from a listen that exited without
  // reaching a terminal callback.
  LightningEars.current?.let { prev ->
    try { prev.cancel(); prev.destroy() } catch (_: Exception) {}
    LightningEars.current = null
  }

  lastReady = false
  // A null lang counts as not Arabic; the check ignores case, so "AR-eg" matches.
  val wantArabic = lang?.startsWith("ar", ignoreCase = true) == true
  val r = try {
    when {
      forceCn != null -> SpeechRecognizer.createSpeechRecognizer(c, forceCn)
      // Arabic stays off the on-device recogniser.
      onDevice && !wantArabic &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
        SpeechRecognizer.createOnDeviceSpeechRecognizer(c)
      else -> {
        val real = realRecognizer(lang)
        if (real != null) {
          // Falls back to the default recogniser if the named one cannot be created.
          SpeechRecognizer.createSpeechRecognizer(c, real)
            ?: SpeechRecognizer.createSpeechRecognizer(c)
        } else SpeechRecognizer.createSpeechRecognizer(c)
      }
    }
  } catch (e: Throwable) {
    // Creation failed, so there is no recogniser to store or release.
    src?.close()
    if (pipe === src) pipe = null
    return@withContext LightningEars.Heard.Error(SpeechRecognizer.ERROR_CLIENT)
  }
  rec = r
  LightningEars.current = r

  // Record which recogniser this listen uses; a failure here never fails the listen.
  try {
    // forceCn takes precedence; "default" is recorded when neither it nor a real recogniser is
    // found.
    AssistLog.recognizerPkg = (forceCn ?: realRecognizer(lang))?.flattenToString() ?: "default"
  } catch (_: Exception) {}

  val best = Ref.ObjectRef<String>()
  // An empty best means that with no usable partial, finish returns the error unchanged.
  best.element = ""
  lastHadPartial = false
  lastSilenced = false
  withTimeoutOrNull(25000L) {
    suspendCancellableCoroutine<LightningEars.Heard> { cont ->
      val heardVoice = Ref.BooleanRef()
      val quiet = Handler(Looper.getMainLooper())
      val run = quietRunnable(heardVoice, cont, this@listenOnce, best, src, r)
      r.setRecognitionListener(recognitionListener(this@listenOnce, quiet, run, src, heardVoice, best, cont, r, onPartial))
      // On the system mic, mute media until the recogniser closes.
      if (src == null) {
        try {
          LtMute.begin(c, LtGames.running || AssistMediaHold.holding)
        } catch (_: Exception) {}
      }
      try {
        val i = LightningEars.intent(
          c, lang, bias, false,
          forceCn?.packageName == "com.google.android.googlequicksearchbox",
        )
        src?.extras(i)
        // The first start of the recogniser is the latency clock's origin.
        if (startedAt == 0L) {
          startedAt = LightningEars.clock()
          LtLat.mark("rec_start")
        }
        r.startListening(i)
        // With no sign of voice within the pre-speech window, the quiet runnable ends the listen.
        quiet.postDelayed(run, winMs)
      } catch (e: Exception) {
        cancelQuiet(quiet, run)
        // A start failure ends the listen right away with ERROR_CLIENT.
        finish(best, src, this@listenOnce, cont, r, LightningEars.Heard.Error(SpeechRecognizer.ERROR_CLIENT))
      }
      // Runs on timeout or cancellation: no more callbacks will resume the listen.
      cont.invokeOnCancellation {
        cancelQuiet(quiet, run)
        src?.close()
        // The recogniser may already have been destroyed by finish, so errors here are swallowed.
        try { r.destroy() } catch (_: Exception) {}
        if (src == null) LtMute.end()
        // Clears rec only if no newer listen has replaced it.
        if (rec === r) rec = null
      }
    }
  } ?: run {
    // Timeout: the recogniser never reached a terminal callback.
    if (src == null) LtMute.end()
    src?.close()
    try {
      r.cancel()
      r.destroy()
    } catch (_: Exception) {}
    if (rec === r) rec = null
    // This branch returns a speech timeout whether or not a partial was heard.
    LightningEars.Heard.Error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
  }
}

private fun cancelQuiet(quiet: Handler, quietRun: Runnable) {
  quiet.removeCallbacks(quietRun)
}

// The first sign of speech disarms the quiet timer, once per listen.
private fun noteVoice(heardVoice: Ref.BooleanRef, quiet: Handler, quietRun: Runnable) {
  if (!heardVoice.element) {
    heardVoice.element = true
    cancelQuiet(quiet, quietRun)
  }
}

private fun quietRunnable(heardVoice: Ref.BooleanRef, c: CancellableContinuation<LightningEars.Heard>, ears: LightningEars, best: Ref.ObjectRef<String>, src: LtMicPipe?, r: SpeechRecognizer) =
  Runnable {
    // No voice heard: end the listen as a speech timeout.
    if (!heardVoice.element) {
      finish(best, src, ears, c, r, LightningEars.Heard.Error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
    }
  }

private fun recognitionListener(ears: LightningEars, quiet: Handler, quietRun: Runnable, src: LtMicPipe?, heardVoice: Ref.BooleanRef, best: Ref.ObjectRef<String>, c: CancellableContinuation<LightningEars.Heard>, r: SpeechRecognizer, onPartial: (String) -> Unit) =
  object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
      ears.lastReady = true
    }

    override fun onBeginningOfSpeech() {
      noteVoice(heardVoice, quiet, quietRun)
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {}

    override fun onPartialResults(partialResults: Bundle?) {
      val txt = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
      // Blank partials are skipped so they cannot overwrite an earlier good partial.
      if (!txt.isNullOrBlank()) {
        noteVoice(heardVoice, quiet, quietRun) // a partial is voice
        best.element = txt
        ears.lastHadPartial = true
        onPartial(txt)
      }
    }

    override fun onResults(results: Bundle?) {
      cancelQuiet(quiet, quietRun)
      // Whitespace-only results become ERROR_NO_MATCH, which finish may still turn into the best
      // partial.
      val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
      if (text.isNotEmpty()) {
        finish(best, src, ears, c, r, LightningEars.Heard.Text(text))
      } else {
        finish(best, src, ears, c, r, LightningEars.Heard.Error(SpeechRecognizer.ERROR_NO_MATCH))
      }
    }

    override fun onError(error: Int) {
      cancelQuiet(quiet, quietRun)
      finish(best, src, ears, c, r, LightningEars.Heard.Error(error))
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
  }

private fun finish(best: Ref.ObjectRef<String>, src: LtMicPipe?, ears: LightningEars, c: CancellableContinuation<LightningEars.Heard>, r: SpeechRecognizer, h0: LightningEars.Heard) {
    // Codes 7 and 6 are SpeechRecognizer's ERROR_NO_MATCH and ERROR_SPEECH_TIMEOUT. For example, a
    // partial "turn on" followed by error 7 returns Text("turn on").
    val h =
        if (h0 is LightningEars.Heard.Error && setOf(7, 6).contains(h0.code) && best.element.isNotBlank()) {
            // No match or speech timeout after a partial: keep the best partial as the text.
            LightningEars.Heard.Text(best.element.trim())
        } else {
            h0
        }
    // lastSilenced is reset at the start of each listen and only ever set true here.
    if (src != null && src.probe.silenced) ears.lastSilenced = true
    if (src == null) LtMute.end()
    src?.close()
    // Identity checks leave the pipe and recogniser of a newer listen in place.
    if (ears.pipe === src) ears.pipe = null
    // finish can be reached more than once for one listen (the quiet runnable, onError,
    // onResults), but a continuation may be resumed only once, so later calls skip the resume.
    if (c.isActive) c.resume(h)
    try { r.destroy() } catch (_: Exception) {}
    if (ears.rec === r) ears.rec = null
  }
