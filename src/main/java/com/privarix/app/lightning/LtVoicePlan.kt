package com.privarix.app.lightning

/** LocalTalk — Lightning voice plan: which engine speaks, and in what
 *  ORDER to try the fallbacks.
 *
 *  Pure and Android-free — resolve/steps/why are decided before a byte moves. */
object LtVoicePlan {

    const val PHONE = "phone"
    const val ESPEAK = "espeak"
    const val AUTO = "auto"
    const val READER = "reader"
    const val CLOUD_BUDGET_MS = 9000L
    const val CLOUD_FIRST_AUDIO_MS = 6500

    const val PHONE_SLOW_MIN_MS = 4000L

    val CLOUD_ORDER = listOf("cartesia", "eleven", "gemini")

    /** The engine a choice resolves to. Only AUTO (or empty) branches:
     *
     *    local → espeak, otherwise eleven when it has a key, else phone.
     *    Any other choice is used as given. */
    fun resolve(choice: String, edition: LtEdition, hasEleven: Boolean): String =
        if (choice == AUTO || choice.isEmpty())
            if (edition == LtEdition.LOCAL) ESPEAK
            else if (hasEleven) "eleven" else PHONE
        else choice

    /** The ORDER to try for one utterance.
     *
     *  The resolved engine goes FIRST (preceded by the reader when the phone
     *  voice was routed through it), then [slowSwitch] when it is a different
     *  cloud engine, then the other [keyedCloud] engines for a cloud choice,
     *  and finally the phone and espeak floors. Duplicates are removed. */
    fun steps(
        resolved: String,
        readerOn: Boolean,
        viaReader: Boolean,
        slowSwitch: String = "",
        keyedCloud: List<String> = emptyList(),
    ): List<String> {
        val head = if (resolved == PHONE && readerOn && viaReader) listOf(READER, PHONE)
                   else listOf(resolved)
        val returning = if (slowSwitch.isBlank() || slowSwitch == resolved || slowSwitch in setOf(
                PHONE, ESPEAK, READER)) listOf() else listOf(slowSwitch)
        val cloud = when (resolved) {
            PHONE, ESPEAK, READER -> listOf()
            else -> keyedCloud.filter { it != resolved }
        }
        return (head + returning + cloud + PHONE + ESPEAK).distinct()
    }

    /** Whether the reader is silenced: it is on and is not the first step. */
    fun silenceReader(steps: List<String>, readerOn: Boolean): Boolean =
        readerOn && steps.first() != READER

    /** Whether another engine spoke than the resolved one (phone via reader doesn't count). */
    fun fellBack(resolved: String, spokeWith: String): Boolean =
        if (spokeWith == resolved) false
        else !(resolved == PHONE && spokeWith == READER)

    /** Why a line fell back: "quota", "key", "slow", "net" or "other".
     *
     *  Besides the QUOTA kind, a 429, RESOURCE_EXHAUSTED or "quota" in the
     *  detail also counts as quota. */
    fun why(e: LtError): String =
        if (e.kind == LtError.Kind.QUOTA
            || Regex("\\b429\\b|RESOURCE_EXHAUSTED|quota", RegexOption.IGNORE_CASE)
                .containsMatchIn(e.detail)) "quota"
        else if (e.kind == LtError.Kind.KEY) "key"
        else if (e.kind == LtError.Kind.NET && e.detail.startsWith("slow")) "slow"
        else if (e.kind == LtError.Kind.NET) "net"
        else "other"
}
