package com.privarix.app.lightning

import android.content.ComponentName

/**
 * The part of hearing a sentence that is a decision, not a framework call.
 */

object LtHeard {

  /**
   * The transcript for one finished utterance: the final text, else the best partial.
   */
  fun resolve(finalText: String?, bestPartial: String?): String? {
    val f = finalText?.trim()?.takeIf { it.isNotEmpty() }
    if (f != null) return f
    val p = bestPartial?.trim()?.takeIf { it.isNotEmpty() }
    return p
  }

  /**
   * Within one utterance, keep the best of the hypotheses
   * the recognizer offers.
   */
  fun better(old: String, new: String): String {
    val n = new.trim()
    if (n.isEmpty()) return old
    // Example: old "turn on the lig", new "turn on the" keeps old; new "turn on the light"
    // replaces it.
    if (n.length < old.length && old.startsWith(n)) return old   // truncation, not correction
    return n
  }

  /**
   * Whether a recognizer error is worth a retry; never once a partial arrived.
   */
  fun retryable(code: Int, gotPartial: Boolean): Boolean =
    !gotPartial && code in RETRYABLE

  /**
   * The given language, plain "ar" for an Arabic variant, "ar-AE" and "ar"
   * when none is given, then null for the recognizer default.
   */
  fun langChain(lang: String?): List<String?> {
    val l = lang?.trim() ?: ""
    val out = mutableListOf<String?>()
    if (l.isNotEmpty()) out += l
    // Example: "ar-SA" gives ["ar-SA", "ar", null]; "ar" gives ["ar", null] after distinct.
    if (l.startsWith("ar") && l != "ar") out += "ar"
    if (l.isEmpty()) {
      out += "ar-AE"; out += "ar"
    }
    out += null
    return out.distinct()
  }

  /**
   * Order installed recognizers, best score first. Our own package is
   * dropped, and for Arabic so is com.google.android.as.
   */
  fun rankRecognizers(own: String, services: List<ComponentName>, arabic: Boolean = true): List<ComponentName> =
    services.filter { it.packageName != own }
      .filterNot { arabic && it.packageName == "com.google.android.as" }
      .sortedByDescending { scoreRecognizer(it, arabic) }

  /**
   * Services that merely forward recognition to another app.
   */
  fun isTrampoline(cn: ComponentName): Boolean {
    val p = cn.packageName.lowercase()
    val c = cn.className.lowercase()
    return c.contains("trampoline") || c.contains("proxy") ||
      p.contains("macrodroid") || p.contains("tasker") || p.contains("automate") ||
      c.contains("interceptor")
  }

  fun scoreRecognizer(cn: ComponentName, arabic: Boolean = true): Int {
    // Trampolines rank below every other service, including the -1 case.
    if (isTrampoline(cn)) return -100
    val pkg = cn.packageName
    return when {
      // Exact names come before the contains() checks, since these packages also contain "google".
      pkg == "com.google.android.googlequicksearchbox" -> 100
      pkg == "com.google.android.tts" -> 90
      pkg.contains("hihonor") || pkg.contains("huawei") -> 80
      pkg.contains("samsung") && pkg.contains("voice") -> 60
      // rankRecognizers already drops this package for Arabic; the -1 matters only for direct
      // calls.
      pkg == "com.google.android.as" -> if (arabic) -1 else 30
      pkg.contains("google") -> 40
      else -> 20
    }
  }

  /** The best-ranked recognizer, or null. */
  fun pickRecognizer(own: String, services: List<ComponentName>, arabic: Boolean = true): ComponentName? =
    rankRecognizers(own, services, arabic).firstOrNull()

  // ERROR_LANGUAGE_* — 12 (unsupported) and 13 (unavailable).
  fun isLangUnsupported(code: Int): Boolean = code == 12 || code == 13

  fun isRetryableStt(code: Int): Boolean = code in STT_RETRYABLE

  const val SPEECH_TIMEOUT = 6
  const val NO_MATCH = 7

  private val RETRYABLE = setOf(NO_MATCH, SPEECH_TIMEOUT, 3 /*AUDIO*/, 5 /*CLIENT*/, 8 /*BUSY*/, 11)

  /**
   * Unlike RETRYABLE, this includes the language errors 12 and 13.
   */
  private val STT_RETRYABLE = setOf(5, 8, 11, 12, 13)

  /**
   * Detects a microphone that delivers only zero bytes.
   */
  class SilenceProbe(private val minFrames: Int = 40) {
    @Volatile var anySignal = false
      private set
    @Volatile var frames = 0
      private set

    /** Feed the bytes of one read(). A single non-zero sample is true signal. */
    fun feed(buf: ByteArray, n: Int) {
      if (anySignal) return // already verdicted alive: cheap no-op forever after
      var i = 0
      // Bytes are read in pairs as 16-bit samples; an odd trailing byte is ignored.
      while (i + 1 < n) {
        if (buf[i] != 0.toByte() || buf[i + 1] != 0.toByte()) { anySignal = true; return }
        i += 2
      }
      // Counts only reads with no non-zero pair, so a read with n below 2 counts as silent.
      frames++
    }

    /** Silenced once minFrames reads held only zero bytes. */
    val silenced: Boolean get() = !anySignal && frames >= minFrames
  }
}
