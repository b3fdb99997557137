package com.privarix.app.lightning

/** LocalTalk — test seams for the voice path. */
object LtVoiceTest {
    /** A heard line supplied by a test; null in production. */
    @Volatile var fakeHeard: String? = null

    /** PCM audio supplied by a test; null in production. */
    @Volatile var feedPcm: ByteArray? = null
    /** How long the voice runs in a test, in milliseconds. */
    @Volatile var speechMs: Long = 0L
}
