/*
 * Resumes a suspended speaker when the last queued utterance finishes or fails, or when any
 * utterance is stopped; a failure also clears the shared ok flag.
 */
package com.privarix.app.lightning

import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class SpeakQueuedListener internal constructor(
    private val lastId: String,
    private val cont: CancellableContinuation<Unit>,
    private val ok: Ref.BooleanRef,
) : UtteranceProgressListener() {
    override fun onStart(u: String?) {
    }

    override fun onDone(u: String?) {
        // Completions of earlier utterances are ignored, and the isActive check prevents a second
        // resume.
        if (u == lastId && cont.isActive) cont.resume(Unit)
    }

    @Deprecated("old api")
    override fun onError(u: String?) {
        // Cleared for any failing utterance, not only the last one.
        ok.element = false
        if (u == lastId && cont.isActive) cont.resume(Unit)
    }

    override fun onStop(u: String?, interrupted: Boolean) {
        // Resumes regardless of the id, unlike onDone and onError.
        if (cont.isActive) cont.resume(Unit)
    }
}
