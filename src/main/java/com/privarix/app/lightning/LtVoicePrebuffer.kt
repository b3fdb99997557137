package com.privarix.app.lightning

/** LocalTalk — the pre-buffer length in milliseconds. */
object LtVoicePrebuffer {
    const val MS = 200
}
